/*
 * Runs the inherited work order handling first, then for the "jobSheetPrintWO" mode replaces its
 * forward with a printable job sheet. That sheet covers one work order or a comma-separated list.
 * Each work order is loaded, checked against the job sheet print permission, and either rendered
 * into the preview or listed as not closed. The private helpers fill request attributes and form
 * fields with site lists, the contract-details flag and the requester's account.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPWorkOrderAction extends WorkOrderAction {
    private static Logger logger = Logger.getLogger(MSPWorkOrderAction.class.getName());

    public MSPWorkOrderAction() {}

    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    {
        logger.log(Level.INFO, "Inside MSPWorkOrderAction");

        WorkOrderForm workOrderForm = (WorkOrderForm)form;
        // woID is only parsed here; an unparsable value is printed and leaves woId null, which
        // sends the print branch to woIDJS.
        String woMode = request.getParameter("woMode");
        String woIdStr = request.getParameter("woID");
        Long woId = null;
        if(woIdStr != null){
            try{
                woId = Long.valueOf(woIdStr);

            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else{
            woIdStr = workOrderForm.getWorkOrderID();
        }



        // The parent action always runs, in every mode, before the job sheet branch; its forward
        // is returned only outside that mode.
        ActionForward actionForward = super.execute(mapping, form, request, response);

        if(woMode != null && woMode.equals("jobSheetPrintWO")){
            String descr = "";
            String descrTemp = "";
            String notClosedReq = "";
            String jobSheetId = request.getParameter("jId");
            Long jobsheetIdL = null;
            // The literal text "null" is treated like a missing jId, so the default job sheet is
            // used.
            if(jobSheetId != null && !jobSheetId.equals("null") && !jobSheetId.equals("")){
                jobsheetIdL = Long.parseLong(jobSheetId);
            }else{
                jobsheetIdL = JobSheetUtil.getInstance().getDefaultJobSheetId();
            }
            DataObject dobj = null;
            // One template is fetched per job sheet and reused for every work order.
            descrTemp = JobSheetUtil.getInstance().getJobSheetDescription(jobsheetIdL);
            String[] woIds = new String[1];
            // With no usable woID, the request must carry woIDJS, for example "101,102", which
            // gives two ids to process in order.
            if(woId == null){
                String woIdStrJS = request.getParameter("woIDJS");
                woIds = woIdStrJS.split(",");
            }else{
                woIds[0] = woId+"";
            }
            for(int i=0;i<woIds.length;i++){
                woId = Long.valueOf(woIds[i]);

                SelectQuery selectQuery = NotificationFactory.getInstance().getSelectQuery("Request",woId);
                dobj = DataAccessUtil.getInstance().get(selectQuery);
                dobj.getRow("WorkOrderAccountMapping");

                // The site comes from the WorkOrder row whose id equals the current work order;
                // queue, owner and status are read from the first matching row without a filter.
                Long siteID = (Long)dobj.getValue("WorkOrder","SITEID",new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
                Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woId);
                MSPBillingUtil.getInstance().getContractId(woId);
                Long queueID = (Long)dobj.getValue("QueueDefinition","QUEUEID",(Criteria)null);
                Long techID = (Long)dobj.getValue("WorkOrderStates","OWNERID",(Criteria)null);
                Long statusID = (Long)dobj.getValue("WorkOrderStates","STATUSID",(Criteria)null);
                Boolean isUserPermitted = JobSheetUtil.getInstance().isUserPermittedForJobSheetPrintWO(siteID, accountID, queueID, techID);
                // A single denied work order stops the whole print: the response is redirected and
                // null is returned, so any preview built so far is discarded.
                if(!isUserPermitted){
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return null;
                }
                // Pending work orders are skipped unless the "jobsheet" / "allow_anystatus"
                // setting is true. Skipped ids are collected, space-separated, into notClosedReq,
                // for example "101 103 ".
                if(HdServiceDeskUtil.getInstance().getIsPending(statusID) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("jobsheet", "allow_anystatus")){
                    notClosedReq += woId+" ";
                }else{
                    // The page-break prefix depends only on the position in the id list, so every
                    // id after the first that is printed starts on a new page.
                    if(i > 0){
                        descr += "<p style='page-break-before: always;'>"+descrTemp;
                    }else{
                        descr = descrTemp;
                    }

                    // The whole accumulated text, not just the newly appended copy, is passed for
                    // variable replacement with the current work order's data.
                    descr = JobSheetUtil.getInstance().replaceVariablesForJobSheet(descr,dobj,woId,jobsheetIdL,request);
                }
            }
            request.setAttribute("notClosedReq", notClosedReq);
            request.setAttribute("PrintPreview", descr);
            return mapping.findForward("printPreviewPage");
        }

        return actionForward;
    }

    /**
     * Builds a one-entry site map for a requester when sites are enabled. A missing site or -1
     * maps key 0 to the localized organization-default label. A known site maps to its name, and
     * an unknown site name leaves the map empty. The map is then passed on under "siteArrayList"
     * with default key 0.
     */
    private void setSitesListForRequester(HttpServletRequest request, Long userId) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            return;
        }

        Long site = HdServiceDeskUtil.getInstance().getRequesterSite(userId);
        Map sites = new Hashtable(1);
        if ((site == null) || (site.equals(Long.valueOf(-1)))) {
            ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
            sites.put(Long.valueOf(0L), bundle.getString("sdp.admin.org.technician.organizationdefault"));
        } else {
            String siteName = (String)HdServiceDeskUtil.getInstance().getAllSite().get(site);
            if (siteName != null) {
                sites.put(site, siteName);
            }
        }
        HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", Long.valueOf(0L));
    }

    private void setSitesListInRequest(HttpServletRequest request, Long woAccountId, Long woId) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            return;
        }
        Map sitesList = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // With no account, the sites for account 0 are requested with the extra flag set;
        // otherwise only the account's own sites are fetched for this user.
        if (woAccountId == null) {
            sitesList = AccountUtil.getInstance().getSitesForAccount(Long.valueOf(0L), userId, true);
        } else {
            sitesList = AccountUtil.getInstance().getSitesForAccount(woAccountId, userId);
        }
        // The work order's current site is added when absent from the list, so the list always
        // includes the site already stored on it.
        Long woSiteID = MSPWorkOrderUtil.getInstance().getWorkorderSiteId(woId);
        if ((woSiteID != null) && (!sitesList.containsKey(woSiteID))) {
            String siteName = ServiceDeskUtil.getInstance().getSiteName(woSiteID);
            sitesList.put(woSiteID, siteName);
        }

        HdServiceDeskUtil.getAsArrayListWithDefault(sitesList, request, "siteArrayList", Long.valueOf(0L));
    }

    /**
     * The attribute is set only when the setting is true; otherwise it stays absent rather than
     * being "false".
     */
    private void setShowContractDetailsInRequest(HttpServletRequest request) throws Exception {
        boolean showContractDetails = MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("AccountContractDetails", "SHOW_CONTRACT_DETAILS_IN_REQUEST");
        if (showContractDetails) {
            request.setAttribute("showContractDetails", "true");
        }
    }

    private void setSitesListForTemplate(HttpServletRequest request, Long userId, Long woId, Long tempId) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            return;
        }
        Map sitesList = null;
        // The accounts come from the template intersected with the user's accounts. retainAll
        // changes the list returned for the template in place. A null template list means every
        // user account applies.
        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
        ArrayList<Long> templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(tempId);
        if (templateAccounts != null) {
            templateAccounts.retainAll(userAccounts);
        } else {
            templateAccounts = userAccounts;
        }
        if (templateAccounts != null) {
            int listSize = templateAccounts.size();
            // When no accounts remain, no site lookup is made and sitesList stays null.
            if (listSize > 0) {
                Long[] templateAccountsArray = templateAccounts.toArray(new Long[listSize]);
                sitesList = AccountUtil.getInstance().getSitesForAccounts(templateAccountsArray, userId, true);
            }
        }
        Long woSiteID = MSPWorkOrderUtil.getInstance().getWorkorderSiteId(woId);
        if ((woSiteID != null) && (!sitesList.containsKey(woSiteID))) {
            String siteName = ServiceDeskUtil.getInstance().getSiteName(woSiteID);
            sitesList.put(woSiteID, siteName);
        }
        HdServiceDeskUtil.getAsArrayListWithDefault(sitesList, request, "siteArrayList", Long.valueOf(0L));
    }

    /**
     * Only requesters who are not sales-rep users are affected. Their account id and name are set
     * from their requester account, or the account id is set to 0 when they have none.
     */
    private void setAccountForRequester(WorkOrderForm form) throws Exception {
        Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
        if ((UserAdminUtil.getInstance().isRequester(currentUserId)) && (!ServiceDeskUtil.getInstance().isSalesRepSDUserType())) {
            Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(currentUserId);
            if (requesterAccount != null) {
                form.setAccountID(requesterAccount);
                form.setAccountName(AccountUtil.getInstance().getAccountName(requesterAccount));
            }
            else form.setAccountID(Long.valueOf(0L));
        }
    }
}
