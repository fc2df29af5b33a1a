// Stand-in for the service-desk platform's NodeDiscoveryAction: the network/domain discovery action; mode=add adds a network (its address "name") of the chosen account; a scan starts the discovery thread, which reaches no network here.
package com.adventnet.servicedesk.asset.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.discovery.NetworkDiscoveryThread;
import com.adventnet.servicedesk.asset.discovery.ScanCountUpdater;
import com.adventnet.servicedesk.asset.form.NodeDiscoveryForm;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NodeDiscoveryAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("credentials".equals(request.getParameter("mode"))) {
            request.setAttribute("credentialQuery", getCredentialQuery(request.getParameter("devTypeId"), request).toString());
        } else if (request.getParameter("scan") != null) {
            request.setAttribute("scanId", handleScan((NodeDiscoveryForm) form, request, null));
        } else if ("add".equals(request.getParameter("mode")) && request.getParameter("name") != null) {
            String accountId = request.getParameter("persistentAccountId");
            Row network = new Row("NetworkInfo");
            network.set("NETWORKID", RelationalAPI.getInstance().nextId("NetworkInfo", "NETWORKID"));
            network.set("NETWORKADDRESS", request.getParameter("name"));
            network.set("ACCOUNTID", accountId == null ? null : Long.valueOf(accountId));
            request.setAttribute("networkId", DataAccess.add(network).get("NETWORKID"));
        }
        return mapping.findForward("discoveryPage");
    }

    /** The credentials a scan may use. */
    protected SelectQuery getCredentialQuery(String devTypeId, HttpServletRequest request) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Credentials"));
        sq.addSelectColumn(Column.getColumn("Credentials", "CREDENTIALID", "CREDENTIALID"));
        return sq;
    }

    /**
     * Starts the edition's discovery thread (util-classes.properties NETWORK_DISCOVERY_THREAD) on the addresses of the
     * chosen network (NetworkInfo, request parameter networkId) and the chosen site; answers the network id. The thread
     * reaches no network here.
     */
    protected Long handleScan(NodeDiscoveryForm form, HttpServletRequest request, DiscoveryObject disObj) throws Exception {
        Long networkId = Long.valueOf(request.getParameter("networkId"));
        String[] addresses = SDQueryUtil.column("SELECT NETWORKADDRESS FROM NetworkInfo WHERE NETWORKID = ?", networkId).toArray(new String[0]);
        Object[] args = {addresses, new ScanCountUpdater(), null, request.getParameter("site"), networkId, ServiceDeskUtil.getInstance().getUserId(),
                AuthUtil.getUserCredential()};
        ((NetworkDiscoveryThread) ServiceDeskUtil.getUtilClassInstance("NETWORK_DISCOVERY_THREAD", args)).start();
        return networkId;
    }
}
