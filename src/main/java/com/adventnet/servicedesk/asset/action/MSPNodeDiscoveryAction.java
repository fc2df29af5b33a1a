/*
 * Adds account scoping to node discovery on top of NodeDiscoveryAction. execute lets the parent
 * build the page first. It then picks the account from the request or the session and publishes
 * either that account's networks or its domains as the DomainsList attribute. getCredentialQuery
 * narrows the parent's credential query to credentials mapped to the current account, taken from a
 * cookie or from the thread-local account, or matched by the null-account criterion. handleScan
 * places the requested site in the thread local before the parent scan runs, so the scan works
 * under that site.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.asset.discovery.DiscoveryObject;
import com.adventnet.servicedesk.asset.form.NodeDiscoveryForm;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPNodeDiscoveryAction extends NodeDiscoveryAction {

    private static Logger logger = Logger.getLogger(MSPNodeDiscoveryAction.class.getName());
    /**
     * The parent's forward is returned unchanged, and this override only adds the DomainsList
     * request attribute after the parent has run. The persistentAccountId request parameter takes
     * precedence over the session attribute of the same name. A non-numeric value makes the Long
     * constructor throw NumberFormatException.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward resForward = super.execute(mapping, form, request, response);
        NodeDiscoveryForm userForm = (NodeDiscoveryForm) form;
        ArrayList list = null;
        Long accIDL = null;
        String accIDStr = request.getParameter("persistentAccountId");
        if(accIDStr == null){
            accIDStr = (String)request.getSession().getAttribute("persistentAccountId");
        }
        if(accIDStr == null){
            list = new ArrayList();
        }else{
            accIDL = new Long(accIDStr);
        }
        // A Domain_network value other than null or "0" selects the network list, while null or
        // "0" selects the domain list.
        if (userForm.getDomain_network() != null && !(userForm.getDomain_network().equals("0"))) {
            list = MSPAssetUtil.getInstance().getNetwork(accIDL);
        }
        else {
            list = MSPAssetUtil.getInstance().getDomains(accIDL);
        }
        request.setAttribute("DomainsList", list);
        return resForward;
    }
 
    /**
     * Reads the account from the ACCOUNTID cookie and falls back to MSPThreadLocal. With no
     * account at all, the parent's query is returned untouched, and a non-numeric cookie value
     * makes Long.valueOf throw NumberFormatException.
     */
    @Override
    protected SelectQuery getCredentialQuery(String devTypeId, HttpServletRequest request) throws Exception {
        SelectQuery sel = super.getCredentialQuery(devTypeId, request);
        String accountId = new RememberMeUtil().getCookieValue(request, "ACCOUNTID");
        Long accID = null;
        if(accountId != null){
            accID = Long.valueOf(accountId);
        } else{
            accID = MSPThreadLocal.getAccountId();  
        }
        if(accID != null){
            String[] baseTableColumns = {"CREDENTIALID"};
            String[] referencedTableColumns = {"CREDENTIALID"};
            // The mapping table is joined on CREDENTIALID so each credential row carries its
            // MAPPINGID and the account filter below can be applied to it.
            Join j1 = new Join("Credentials","CredentialsAccountMapping",baseTableColumns,referencedTableColumns,2);
            sel.addJoin(j1);
            sel.addSelectColumn(Column.getColumn("CredentialsAccountMapping","MAPPINGID", "MAPPINGID"));
            Criteria accCri = null;//account id criteria
            Criteria nullCri = new Criteria(Column.getColumn("CredentialsAccountMapping","ACCOUNTID"),null,0);
            // A non-zero account matches credentials of that account or those meeting the
            // null-account criterion. Account zero under restricted access matches the user's
            // accounts or the null-account criterion. Account zero otherwise adds no filter.
            if (accID.longValue()!=0l) {   
                accCri =  new Criteria(Column.getColumn("CredentialsAccountMapping","ACCOUNTID"),accID,0);
                accCri = accCri.or(nullCri);
            }
            else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                Object[] accountIds = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray();
                accCri = nullCri.or( new Criteria(Column.getColumn("CredentialsAccountMapping","ACCOUNTID"),accountIds,8));
            }
            if(accCri != null){
                // The account filter is ANDed with any criteria the parent already set, so it only
                // ever narrows the parent's result.
                if (sel.getCriteria() != null){
                    sel.setCriteria(sel.getCriteria().and(accCri));
                }
                else{
                    sel.setCriteria(accCri);
                }
            }

        }
        return sel;
    }
    /**
     * When present, the site parameter must be numeric, or Long.parseLong throws
     * NumberFormatException before any scan starts.
     */
    @Override
    protected Long handleScan(NodeDiscoveryForm form, HttpServletRequest request, DiscoveryObject disObj) throws Exception {
        String siteIdStr = request.getParameter("site");
        logger.log(Level.INFO, "siteIdStr: {0}", siteIdStr);
        if (siteIdStr != null) {
            MSPDeskUtil.getInstance().setThreadLocal(Long.parseLong(siteIdStr));
        }
        return super.handleScan(form, request, disObj);
    }
}
