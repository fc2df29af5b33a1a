// Stand-in for the service-desk platform's NodeDiscoveryAction: the network/domain discovery action; scanning itself cannot run here.
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.form.NodeDiscoveryForm;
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
        }
        return mapping.findForward("discoveryPage");
    }

    /** The credentials a scan may use. */
    protected SelectQuery getCredentialQuery(String devTypeId, HttpServletRequest request) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Credentials"));
        sq.addSelectColumn(Column.getColumn("Credentials", "CREDENTIALID", "CREDENTIALID"));
        return sq;
    }

    /** A scan would reach the network, which cannot be done here: nothing is scanned. */
    protected Long handleScan(NodeDiscoveryForm form, HttpServletRequest request, DiscoveryObject disObj) throws Exception {
        return null;
    }
}
