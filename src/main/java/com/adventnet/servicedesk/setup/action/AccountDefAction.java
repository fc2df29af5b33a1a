/*
 * Handles every request from the account setup screens and the account CI pages: it checks modes
 * and roles, then adds, updates, bulk-updates, edits, deletes, archives, activates or deactivates
 * accounts. Form submissions (add, update, bulk update, cancel) run in the first branch of
 * execute, and actions picked by the mode parameter run in the second. Saves and bulk updates run
 * inside a user transaction and may also sync the account with a DC customer through
 * MSPDCCommonUtil when bundling is enabled. setAccountInfoInForm refills the form from stored
 * account rows. Delete, archive and status changes write an XML or JSON reply directly, while the
 * other paths end in a computed forward.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.asset.util.MSPDCBundlingUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Action for the account definition form; execute is the single entry point and the private
 * helpers only read or fill the same AccountDefForm it receives.
 */
public class AccountDefAction {

    private static Logger logger = Logger.getLogger(AccountDefAction.class.getName());
    /**
     * Set once in the constructor; if ResourcesUtil cannot be obtained the stack trace is printed
     * and the field stays null, while execute fetches ResourcesUtil on its own for every message
     * it needs.
     */
    private ResourcesUtil resUtil = null;

    /**
     * The literal text "null" that a client may send for ciId or ciTypeId; it is treated the same
     * as a missing parameter.
     */
    private static final String NULL = "null";
    private static final String USERDEFINED = "UserDefined";
    private static final String DEFAULT = "Default";
    private static final String ATTACH = "attach";
    private static final String DEFAULT_MESSAGE = "Default_Message";
    private static final String DETVIEW = "detView";
    /**
     * Request parameter and attribute name for the account id, also used when building redirect
     * query strings, so the same spelling must be kept on both sides.
     */
    private static final String ACCOUNTID = "accountID";
    private static final String ACCOUNTNAME = "accountName";

    /**
     * Construction never fails: an exception from ResourcesUtil.getInstance is only printed.
     */
    public AccountDefAction() {
        try {
            resUtil = ResourcesUtil.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in this order: validate the mode against ALLOWEDMODES, require the ViewAccounts role,
     * work out which tab the request came from, resolve ids, check support-mail conflicts for
     * saves, do the form or mode action, then choose a forward. It returns null when the reply
     * body was already written (delete, archive, inactive, active). Every non-GET write path first
     * checks that the method is POST and otherwise answers with status 400 and the AuthError
     * forward.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside AccountDefAction ......... ");
        // Set before any lookup, so every account query made on this thread during the request
        // runs with this flag present.
        MDHThreadLocal.setAdditionalInfo("BypassAccInactive", true);

        // A missing mode passes this check and sends the request to the form-handling branch
        // below; only a non-null value outside ALLOWEDMODES is rejected.
        String mode = request.getParameter("mode");
        if (mode != null && !ALLOWEDMODES.contains(mode)) {
            return mapping.findForward("AuthError");
        }

        if (!(ServiceDeskUtil.getInstance()).isUserContainsRole("ViewAccounts")) {
            return mapping.findForward("AuthError");
        }

        boolean isCMDBTab = false;
        boolean isFromAccountTab = false;
        boolean isSubAccount = false;
        String subMode = "";

        // Admins, account admins and everyone when CMDB is off get the tab from the user's tab
        // map; others with CMDB on are always treated as coming from the CMDB tab. The fromAccTab
        // parameter below can still override either choice.
        if (((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) || (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAccountAdmin"))) || (!(CMDBUtil.getInstance().isCMDBEnabled(request)))) {

            if ("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {

                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
                isCMDBTab = true;

            } else {

                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.account"));
                isFromAccountTab = true;
            }

        } else {

            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
            isCMDBTab = true;
        }

        // An explicit fromAccTab=true wins over the role-based choice above and clears the CMDB
        // flag, so the final forward goes back to the account tab.
        if (request.getParameter("fromAccTab") != null) {
            if ("true".equals(request.getParameter("fromAccTab"))) { //was accesed from accounts tab
                request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.account"));
                isFromAccountTab = true;
                isCMDBTab = false;
            }
        }

        // Either subAccount=true or subMode=viewSubAccount marks a sub-account view, which later
        // makes the request reload the account and redirect to the sub-account view instead of the
        // normal forwards.
        if (request.getParameter("subAccount") != null) {
            if ("true".equals(request.getParameter("subAccount"))) {
                isSubAccount = true;
            }
        }

        if (request.getParameter("subMode") != null) {
            if (request.getParameter("subMode").equals("viewSubAccount")) {
                isSubAccount = true;
            }
        }

        // Each button getter is non-null only for the button that was pressed, and the branches
        // below test them in a fixed order: update, add, bulk update, cancel.
        AccountDefForm f = (AccountDefForm) form;
        String updateButton = f.getUpdateButton();
        logger.log(Level.FINE, "updateButton : {0}", updateButton);
        String updateAndAddNew = f.getUpdateAndAddNew();
        logger.log(Level.FINE, "updateAndAddNew : {0}", updateAndAddNew);
        String cancel = f.getCancel();
        logger.log(Level.FINE, "cancel : {0}", cancel);
        String addButton = f.getAddButton();
        logger.log(Level.FINE, "addButton : {0}", addButton);
        String addAndAddNew = f.getAddAndAddNew();
        logger.log(Level.FINE, "addAndAddNew : {0}", addAndAddNew);
        String bulkUpdateButton = f.getBulkUpdateButton();
        logger.log(Level.FINE, "bulkUpdateButton : {0}", bulkUpdateButton);
        String divToShow = "listView";
        // The account id can come from "id", then from "accountID", then from the account that
        // owns the given CI; the first non-null source wins.
        String accountID = request.getParameter("id");
        Long ciId = null;
        String ciIdStr = request.getParameter("ciId");

        // A ciId of "null" counts as absent; any other non-numeric text makes the Long constructor
        // throw.
        if (ciIdStr != null && !NULL.equals(ciIdStr)) {
            ciId = new Long(ciIdStr);
        }

        // ciTypeId falls back from the parameter to a request attribute and finally to the type id
        // of the edited "Account" CI type, so the CI info properties below are set up with a type
        // id on every request.
        String ciTypeId = request.getParameter("ciTypeId");
        if (ciTypeId == null) {
            ciTypeId = (String) request.getAttribute("ciTypeId");
        }

        if (ciTypeId == null || NULL.equals(ciTypeId)) {
            Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"));
            ciTypeId = ciTypeIdL.toString();
        }

        if (ciTypeId != null && !NULL.equals(ciTypeId)) {
            request.setAttribute("ciTypeId", ciTypeId);
            AccountUtil.getInstance().setCIInfoPropsInRequest(request, ciTypeId, accountID, ciId);

        }

        // Only tried when "id" was absent; "accountID" is the name used by the redirects this
        // class builds.
        if (accountID == null) {
            accountID = request.getParameter(ACCOUNTID);
        }

        // Lets CI-based links with only a ciId resolve their account, e.g. ciId=42 whose CI
        // belongs to account 7 gives accountID "7".
        if (accountID == null && ciId != null) {
            accountID = MSPCMDBUtil.getInstance().getAccountForCI(ciId).toString();
        }

        // Editing the MSP organization itself is sent to a separate page: if getMSPOrganization
        // returns 1 and the request has id=1, the mspAccount forward is returned before any other
        // work.
        if ("edit".equals(mode)) {
            Long mspOrgId = AccountUtil.getInstance().getMSPOrganization();
            Long id = new Long(accountID);
            if (mspOrgId.equals(id)) {
                return mapping.findForward("mspAccount");
            }
        }

        // Checks that apply to every add or update submission, done before the save branches. They
        // run only outside the SCP license.
        if (addButton != null || addAndAddNew != null || updateButton != null || updateAndAddNew != null) {

            ServiceDeskUtil.getInstance();
            if (!ServiceDeskUtil.isSCPLicense()) {

                // Saves must arrive by POST; any other method gets status 400 and AuthError before
                // the form is used.
                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }

                String supportEmail = f.getSupportMailAddress();

                // A support address that is also configured as an incoming mail server address is
                // refused. The form is shown again in detail view with the entered id and name
                // kept as request attributes, and the forward goes to the account tab or the
                // account page.
                if (!ServiceDeskUtil.isSCPLicense() && MSPDeskUtil.getInstance().isConfiguredInIncomingMailServer(supportEmail)) {
                    accountID = f.getItemID();
                    String accountName = f.getAccountName();
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.supportAddressConflict"),false);
                    if (accountID != null && !"".equals(accountID)) {
                        request.setAttribute(ACCOUNTID, accountID);
                        request.setAttribute(ACCOUNTNAME, accountName);
                    }
                    f.setDivToShow(DETVIEW);
                    if (isFromAccountTab) {

                        return (getAccountTabActionForward(addButton, addAndAddNew, updateButton, updateAndAddNew, f, mapping, request));
                    } else {
                        return mapping.findForward("accountPage");
                    }

                } //check for support mail domain conflict

                ServiceDeskUtil.getInstance();
                if (!ServiceDeskUtil.isSCPLicense()) {
                    //check for support mail conflict
                    Object oldAccountName = null;

                    // On update the query looks for the same support address on a different
                    // ORG_ID, so an account keeping its own address is not a conflict. On add, any
                    // account already using the address counts.
                    if (addButton == null && addAndAddNew == null) {

                        // same support mail (0: equal) on another account (1: not equal)
                        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"), supportEmail, 0, false);
                        criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), new Long(f.getItemID()), 1));
                        oldAccountName = DBUtilities.getInstance().getResultObject("AccountDefinition", criteria, "ORG_NAME");
                    } else {

                        oldAccountName = DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"), supportEmail, 0, false), "ORG_NAME");

                    }

                    // A matching account name means the address is taken; the form is redisplayed
                    // in detail view exactly as for the mail server conflict above, and nothing is
                    // saved.
                    if (oldAccountName != null) {
                        accountID = f.getItemID();
                        String accountName = f.getAccountName();
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.error.duplicateAddress"),false);
                        if (accountID != null && !"".equals(accountID)) {
                            request.setAttribute(ACCOUNTID, accountID);
                            request.setAttribute(ACCOUNTNAME, accountName);
                        }
                        f.setDivToShow(DETVIEW);
                        if (isFromAccountTab) {

                            return (getAccountTabActionForward(addButton, addAndAddNew, updateButton, updateAndAddNew, f, mapping, request));
                        } else {
                            return mapping.findForward("accountPage");
                        }

                    }//end checking for conflicts
                }
            } //end checking scp
        } //ADDBUTTON operations

        // Selected CI ids from a list page. The form-handling branch below is taken when there is
        // neither an account id nor a selection, when mode is missing, or when mode is "update".
        // Any other mode goes to the mode branch, where mode is therefore never null.
        String[] ciIds = request.getParameterValues("checkbox");

        //request from the account list
        if ((accountID == null && ciIds == null) || mode == null || "update".equals(mode)) {

            // Update of one account. The account id comes from the form's item id, not from the
            // request parameters read earlier.
            if (updateButton != null || updateAndAddNew != null) {

                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }

                accountID = f.getItemID();
                String accountName = f.getAccountName();

                // hasAttachments is true when at least one "attach" value was posted and is passed
                // on to updateAccount.
                boolean hasAttachments = false;

                if (!(request.getParameter(ATTACH) == null)) {
                    String[] attachments = request.getParameterValues(ATTACH);
                    logger.log(Level.INFO, "The value is: {0}", attachments.length);
                    if (attachments.length > 0) {
                        hasAttachments = true;
                    }
                }

                // The account rows are saved and committed before any DC call, so a later DC
                // failure only changes the message shown and does not undo the saved account.
                try {
                    Long accountId = new Long(accountID);
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    DataObject depDO = AccountUtil.getInstance().updateAccount((AccountDefForm) form, accountId, ciTypeId, request, hasAttachments);
                    ResourcesUtil.getInstance().getUserTransaction().commit();

                    //For EC-MSP Integration 

                    boolean accountUpdateSuccess = true;
                    // DC customer sync runs only when bundling is enabled for MSP. The service
                    // type starts as SDP with scope 2 and is switched to EC with scope 1 in the
                    // cases below.
                    if (MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) {

                        boolean isDCEnable = f.getDCServiceEnabled();
                        Boolean onlyItEc = ((AccountDefForm) form).getOnlyITEC();
                        Boolean completeEc = ((AccountDefForm) form).getCompleteEC();

                        if (isDCEnable) {
                            String serviceType = "SDP";
                            Long scope = 2l;
                            // With neither option ticked the account keeps its stored type: a
                            // stored "EC" gives EC with scope 1, and anything else keeps SDP with
                            // scope 2.
                            if (!(onlyItEc || completeEc)) {
                                String scopeStr = AccountUtil.getInstance().getServiceTypeForAccount(accountId);
                                if ("EC".equals(scopeStr)) {
                                    serviceType = "EC";
                                    scope = 1l;
                                }
                            }

                            // Complete EC always forces EC with scope 1, even when only-IT-EC is
                            // also ticked.
                            if (completeEc) {
                                serviceType = "EC";
                                scope = 1l;
                            }

                            // An existing customer chosen in the form is mapped; an empty or
                            // missing selection means the customer is updated instead.
                            String customerIdString = f.getSelectCustAssocList();
                            Long customerId = null;
                            if (customerIdString != null && !customerIdString.equals("")) {
                                customerId = Long.valueOf(customerIdString);
                            }
                            if (customerId != null) //Map Customer
                            {
                                JSONObject dcAssocJson = AccountUtil.getInstance().getDcAssocJsonFromAccountId(accountId);

                                // An account with no DC association yet that would be mapped as
                                // SDP (scope 2) is mapped as EC (scope 1) instead.
                                if (dcAssocJson == null && scope.equals(2L)) {
                                    serviceType = "EC";
                                    scope = 1l;
                                }

                                MSPDCCommonUtil.getMSPInstance();
                                JSONObject apiResponse = MSPDCCommonUtil.addOrMapAccountToDC(depDO, null, "mapCustomer", customerId, serviceType);
                                // A mapping error is only logged here and accountUpdateSuccess
                                // stays true, so the success message is still shown; sites are
                                // synced only when the result has no errorMsg.
                                if (apiResponse.get("status").equals("success")) {
                                    JSONObject resultObj = apiResponse.getJSONObject("result");
                                    if (resultObj.has("errorMsg")) {
                                        logger.log(Level.INFO, "Customer mapping in ECMSP failed with error : {0}", resultObj.getString("errorMsg"));
                                    } else {
                                        logger.log(Level.INFO, "Syncing sites to EC MSP!");
                                        MSPDCCommonUtil.getMSPInstance().syncronizeSitesforAccount(Long.valueOf(accountID));
                                    }
                                } else {
                                    logger.log(Level.INFO, "Customer mapping in ECMSP failed.");
                                }
                            } else { //update customer

                                // Updates the DC customer under the name typed in the form. On
                                // success the stored dcassociation gets the chosen scope as
                                // service_type and the sites are synced again. On failure the
                                // success message is suppressed and a failure message is added.
                                String customerName = ((AccountDefForm) form).getNewCustAssoc();
                                MSPDCCommonUtil.getMSPInstance();
                                boolean isAccountStatus = MSPDCCommonUtil.updateCustomerToDc(depDO, isDCEnable, serviceType, accountName, customerName);

                                if (isAccountStatus) {
                                    customerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(accountId);
                                    JSONObject inputJson = new JSONObject().put("service_type", scope);
                                    SDPAPIUtil.invokeUpdateAPI("dcassociation", customerId, null, inputJson, MDHThreadLocal.getUserId(), false, true, true, false, null, false, false);
                                    MSPDCCommonUtil.getMSPInstance().syncronizeSitesforAccount(Long.valueOf(accountID));
                                } else {
                                    accountUpdateSuccess = false;
                                    ServiceDeskUtil.addFailureMessage(request, " Update Customer Action Failed in ECMSP.",false);
                                }

                            }
                        } else {
                            // With DC turned off in the form, the stored service type is passed on
                            // so the DC side is updated. An account with no stored type is
                            // skipped.
                            String scope = AccountUtil.getInstance().getServiceTypeForAccount(accountId);
                            if (scope != null && !MSPDCCommonUtil.updateCustomerToDc(depDO, isDCEnable, scope)) {
                                accountUpdateSuccess = false;
                                ServiceDeskUtil.addFailureMessage(request, " Update Customer Action Failed in ECMSP.",false);
                            }
                        }

                    }

                    // The success message is added only when no DC step above reported a failure.
                    if (accountUpdateSuccess) {
                        MessageUtil messageUtil = MessageUtil.getInstance();
                        messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.msp.admin.account.saveaccount.success"));
                    }

                    // Update-and-add-new clears the form for the next entry; a plain update
                    // reloads the saved account so the form shows the stored values.
                    accountID = f.getItemID();
                    if (updateAndAddNew != null) {
                        setFormValueNull(f);
                    }

                    divToShow = null; //set the DIV after the save operations so as not to go into the IF loop

                    if (updateButton != null) {
                        setAccountInfoInForm(new Long(accountID), form, request);
                    }

                } catch (ServiceDeskException sde) {

                    // Each error-code map pairs a code the handler may report with a bundle
                    // message, and DEFAULT_MESSAGE covers the rest. Every catch rolls back and
                    // reopens the detail view.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : " + accountID);
                    Hashtable ht = new Hashtable();
                    
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.nodata"));
                    ht.put(DEFAULT_MESSAGE, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the site.", sde);
                    divToShow = DETVIEW;
                } catch (DataAccessException dae) {

                    // The data-access path also keeps the account id and name as request
                    // attributes. The final forwarding reads the id back from the attribute to
                    // reopen that account.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : " + accountID);
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.duplicate"));
                    ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.nullvalue"));
                    ht.put(DEFAULT_MESSAGE, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while saving the site details ", dae);

                    request.setAttribute(ACCOUNTID, accountID);
                    request.setAttribute(ACCOUNTNAME, accountName);

                    divToShow = DETVIEW;
                } catch (Exception e) {
                    // Any other exception gets the generic save failure message; the true flag is
                    // passed to addFailureMessage here while the specific handlers above do not
                    // use it.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : " + accountID);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.defaulterror"),true);
                    logger.log(Level.SEVERE, " Exception while saving the site details : ", e);

                    request.setAttribute(ACCOUNTID, accountID);
                    request.setAttribute(ACCOUNTNAME, accountName);

                    divToShow = DETVIEW;
                }

                // Update-and-add-new always ends in the detail view, even after a successful save,
                // so divToShow is no longer null and the redirect to the CI page is not taken.
                if (updateAndAddNew != null) {
                    divToShow = DETVIEW;
                }

                // The pressed buttons are cleared on the form before the forward is chosen.
                f.setUpdateButton(null);
                f.setUpdateAndAddNew(null);

            } else if (addButton != null || addAndAddNew != null) {

                // Add path: the same POST rule applies, and the new account is created for the
                // logged-in user's id.
                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }

                Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                f.getAccountName();
                
                // Same attachment test as on update: one or more posted "attach" values sets the
                // flag for addAccount.
                boolean hasAttachments = false;
                if (!(request.getParameter(ATTACH) == null)) {
                    String[] attachments = request.getParameterValues(ATTACH);
                    if (attachments.length > 0) {
                        hasAttachments = true;
                    } else {
                        logger.log(Level.INFO, "The value is: {0}", attachments.length);
                    }
                }

                // Unlike update, the DC customer is created or mapped before the commit, inside
                // the same transaction as the new account rows.
                DataObject addedCatg = null;
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    
                    // The returned DataObject holds the new account rows and is what the DC calls
                    // below are built from.
                    DataObject dataObject = AccountUtil.getInstance().addAccount((AccountDefForm) form, userID, ciTypeId, request, hasAttachments);
                    boolean accountCreated = true;

                    boolean isDcEnabled = ((AccountDefForm) form).getDCServiceEnabled();
                    // Needs both the form's DC option and MSP bundling. The service type starts as
                    // EC for every add.
                    if (isDcEnabled && MSPDCBundlingUtil.getInstance().isBundlingFeatureEnabledForMSP()) //ECMSP Integration
                    {
                        String serviceType = "EC";
                        String siteName = ((AccountDefForm) form).getDefaultSiteName();
                        String customerId = ((AccountDefForm) form).getSelectCustAssocList();
                        String customerName = ((AccountDefForm) form).getNewCustAssoc();
                        String accountName = ((AccountDefForm) form).getAccountName();
                        Boolean onlyItEc = ((AccountDefForm) form).getOnlyITEC();
                        Boolean completeEc = ((AccountDefForm) form).getCompleteEC();
                        JSONObject apiResponse = null;

                        // A selected customer id is mapped as EC. A typed customer name adds a new
                        // customer, and with no name a customer is added from the account name
                        // alone.
                        if (customerId != null && !customerId.equals("")) {
                            apiResponse = MSPDCCommonUtil.addOrMapAccountToDC(dataObject, siteName, "mapCustomer", Long.valueOf(customerId), serviceType);
                        }
                        else if (customerName != null) {
                            // Only-IT-EC without complete EC creates the customer as SDP; every
                            // other combination keeps EC.
                            if (onlyItEc && !completeEc) {
                                serviceType = "SDP";
                            }

                            apiResponse = MSPDCCommonUtil.addOrMapAccountToDC(dataObject, siteName, "addCustomer", null, serviceType, customerName, accountName);

                        }

                        else { 
                            apiResponse = MSPDCCommonUtil.addOrMapAccountToDC(dataObject, siteName, "addCustomer", null, serviceType, null, accountName);

                        }

                        // A DC failure does not stop the commit. The account is kept and the
                        // message reads as the add-success text followed by " but " and the DC
                        // error, e.g. "<success text> but Customer name exists".
                        if (apiResponse.get("status").equals("success")) {
                            JSONObject resultObj = apiResponse.getJSONObject("result");
                            if (resultObj.has("errorMsg")) {
                                accountCreated = false;
                                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.addaccount.success") + " but " + resultObj.getString("errorMsg");
                                ServiceDeskUtil.addFailureMessage(request, message,false);
                                logger.log(Level.INFO, "Customer creation in ECMSP failed with error : {0}", resultObj.getString("errorMsg"));
                            }
                        }
                        else {
                            accountCreated = false;
                            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.addaccount.success") + " but Customer Creation Failed In ECMSP";
                            ServiceDeskUtil.addFailureMessage(request, message,false);
                            logger.log(Level.INFO, "Customer creation in ECMSP failed.");
                        }
                    }

                    // Commits the account together with whatever the DC step changed; an exception
                    // before this line goes to the catch blocks, which roll everything back.
                    ResourcesUtil.getInstance().getUserTransaction().commit();

                    if (accountCreated) {
                        MessageUtil messageUtil = MessageUtil.getInstance();
                        messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.msp.admin.account.addaccount.success"));
                    }

                    // Read after the save so that the id of the new account can be used to reload
                    // the form.
                    accountID = f.getItemID();
                    // After add operation
                    if (addAndAddNew != null) {
                        setFormValueNull(f);
                    }

                    divToShow = null; //set the DIV after the save operations so as not to go into the IF loop

                    // Only the plain add button reloads the created account, and only when the
                    // form now carries a non-empty id.
                    if (addButton != null && accountID != null && !"".equals(accountID)) {
                        setAccountInfoInForm(new Long(accountID), form, request);
                    }

                } catch (DataAccessException dae) {
                    // Same error-code mapping as on update but with the add messages; the form
                    // stays in detail view so the user can correct the input.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Account.");
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.addaccount.failure.duplicate"));
                    ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.addaccount.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.addaccount.failure.nullvalue"));
                    ht.put(DEFAULT_MESSAGE, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.addaccount.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while adding the account details ", dae);

                    divToShow = DETVIEW;

                } catch (Exception e) {

                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Account.");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.addaccount.failure.defaulterror"),true);
                    logger.log(Level.SEVERE, " Exception while adding the account details : ", e);

                    divToShow = DETVIEW;
                }

                // Add-and-add-new always returns to a blank detail view, whether or not the add
                // succeeded.
                if (addAndAddNew != null) {
                    divToShow = DETVIEW;
                }

                f.setAddButton(null);
                f.setAddAndAddNew(null);
            } else if (bulkUpdateButton != null) {

                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }

                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    // Bulk edit: the selected CI ids are turned into account ids, and every
                    // account gets the same form values with no attachments.
                    String[] ciids = request.getParameterValues("bulkEditAccounts");
                    List<Long> accids = AccountUtil.getInstance().getAccsforciids(ciids);

                    // All updates share one transaction, so one failing account rolls back the
                    // whole batch.
                    for (Long accountId : accids) {

                        AccountUtil.getInstance().updateAccount((AccountDefForm) form, accountId, ciTypeId, request, false);
                    }

                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    setFormValueNull(f);

                } catch (Exception e) {
                    // The rollback is called on the user transaction directly, and the form values
                    // are kept for a retry.
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.saveaccount.failure.defaulterror"),true);
                    logger.log(Level.SEVERE, " Exception while bulk updating the account details : ", e);
                    e.printStackTrace();
                }
                f.setBulkUpdateButton(null);
            } //end bulk operations
            else if (cancel != null) {
                // Cancel only clears the button and the form fields; nothing is saved.
                f.setCancel(null);
                setFormValueNull(f);
            } else if (mode == null && accountID != null) {
                setAccountInfoInForm(new Long(accountID), form, request);
            }
        } else {

            // Mode actions need the SITEDEF permission on every affected account, both the one
            // given by id and the owner of each selected CI. The first refusal returns AuthError
            // and nothing is changed.
            if (accountID != null) {
                if (!AccountUtil.getInstance().isUserPermittedForAccount(new Long(accountID), "SITEDEF")) {
                    return mapping.findForward("AuthError");
                }
            }

            // CIs whose account lookup returns null are not checked here.
            if (ciIds != null) {
                for (String ciIdVal : ciIds) {
                    Long ciAccountId = MSPCMDBUtil.getInstance().getAccountForCI(new Long(ciIdVal));
                    if (ciAccountId != null && !AccountUtil.getInstance().isUserPermittedForAccount(ciAccountId, "SITEDEF")) {
                        return mapping.findForward("AuthError");
                    }
                }
            }

            // Edit opens the detail view. The account id, the workflow account id and the
            // account's mail domains are set as request attributes for the page.
            if (mode.equals("edit") || mode.equals("accEdit")) {

                request.setAttribute(ACCOUNTID, accountID);

                request.setAttribute("WORKFLOWACCID", accountID);//workflow Handling

                request.setAttribute("mailDomains", AccountUtil.getInstance().getMailDomains(new Long(accountID)));

                // If loading fails the error is reported and divToShow stays "listView", so the
                // list is shown instead of a half-filled form.
                try {
                    setAccountInfoInForm(new Long(accountID), form, request);
                    divToShow = DETVIEW;
                } catch (ServiceDeskException sde) {
                    Hashtable ht = new Hashtable();
                    ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.editaccount.failure.nodata"));
                    ht.put(DEFAULT_MESSAGE, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.editaccont.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the site details ", sde);
                } catch (DataAccessException dae) {
                    Hashtable ht = new Hashtable();
                    ht.put(DEFAULT_MESSAGE, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.editaccont.failure.defaulterror"));
                    ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE, "Exception while fetching the site details ", dae);

                } catch (Exception e) {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.editaccont.failure.defaulterror"),true);
                    logger.log(Level.SEVERE, " Exception while trying to get the site details : ", e);
                }

            } else if (mode.equals("delete")) {

                // Deleting needs POST and the DeleteAccounts role on top of the earlier
                // ViewAccounts and SITEDEF checks.
                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }

                if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteAccounts")) {
                    return mapping.findForward("AuthError");
                }

                int status;

                boolean isDataFetched = true;
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.deleteaccount.success");
                Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                String deleteLogMessage = "--Account Delete--\n";

                // Selected CIs are handled one by one. A failure on one CI is logged and sets the
                // referenced-failure message, and the loop goes on with the remaining CIs.
                if (ciIds != null) {

                    ArrayList<Long> deleteDcCustomerIdList = new ArrayList<Long>();
                    
                    String ciNameToDisplay = "";
                    
                    Long accId = null;

                    for (int i = 0; i < ciIds.length; i++) {
                        try {
                            accId = MSPCMDBUtil.getInstance().getAccountForCI(new Long(ciIds[i]));
                            deleteLogMessage += "Account Id: " + accId + "\nAccount Name: " + AccountUtil.getInstance().getAccountName(accId);
                            logger.log(Level.INFO, "The accountid obtained is " + accId);

                            Long dcCustomerId = AccountUtil.getInstance().getCustomerIdForRequiredAccount(accId);
                            deleteDcCustomerIdList.add(dcCustomerId);

                            // For CI selections only the account's dependencies are deleted here,
                            // and CMDB and account system log entries are written for each CI.
                            AccountUtil.getInstance().deleteAccountDependencies(accId);
                            ciNameToDisplay = CMDBUtil.getInstance().getCINameToDisplay(new Long(ciIds[i]));
                            ServiceDeskUtil.getInstance().populateSystemLog("CMDB", CMDBUtil.getInstance().getCITypeName(ciNameToDisplay), "Deleted the CI " + ciNameToDisplay, "", 2, 3);
                            ServiceDeskUtil.getInstance().populateSystemLog("Account", "Delete", deleteLogMessage, "", 2, 3);
                        } catch (Exception e) {
                            isDataFetched = false;
                            logger.log(Level.INFO, "Account {0} is being used by a module  ", accId);
                            e.printStackTrace();
                            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.deleteaccount.failure.referenced");
                            ServiceDeskUtil.getInstance().populateSystemLog("CMDB", CMDBUtil.getInstance().getCITypeName(ciNameToDisplay), "Error while Deleting Account " + ciNameToDisplay + " accountid:" + accId, e.toString(), 1, 3);
                        }
                    }
                } else {
                    // A single account is deleted through deleteAccount. If that throws, the
                    // dependency delete is tried as a second attempt and, if it works, a success
                    // message is added.
                    try {
                        deleteLogMessage += "Account Id: " + accountID + "\nAccount Name: " + AccountUtil.getInstance().getAccountName(new Long(accountID));
                        AccountUtil.getInstance().deleteAccount(new Long(accountID), userID);
                        ServiceDeskUtil.getInstance().populateSystemLog("Account", "Delete", deleteLogMessage, "", 2, 3);
                    } catch (Exception e) {

                        if (accountID != null && !"".equals(accountID)) {
                            try {
                                AccountUtil.getInstance().deleteAccountDependencies(new Long(accountID));
                                MessageUtil messageUtil = MessageUtil.getInstance();
                                messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.msp.admin.account.deleteaccount.success"));
                            } catch (Exception ex) {
                                isDataFetched = false;
                                logger.log(Level.INFO, "Account {0} is being used by a module  ", accountID);
                                ex.printStackTrace();
                                message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.deleteaccount.failure.referenced");
                                ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Account", "Error while Deleting Account " + AccountUtil.getInstance().getAccountName(new Long(accountID)) + " accountid: " + accountID, e.toString(), 1, 3);
                            }
                        }
                    }
                }

                // The reply status is 200 when no delete failed and -1 otherwise, and the message
                // holds the success or referenced-failure text.
                status = -1;

                if (isDataFetched == true) {
                    status = HttpServletResponse.SC_OK;
                }

                // The XML reply is written directly, so null is returned and no forward is used.
                sendResponseAsXML(response, status, message);
                return null;
            } else if (mode.equals("archive")) {
                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }

                // Archive answers with JSON holding status 200 or 400 and a message. The message
                // of an SDPAPIException is sent to the client as is, and other errors get the
                // bundle's archive failure text.
                JSONObject respJSON = new JSONObject();

                try {
                    AccountUtil.getInstance().archiveAccounts(ciIds);
                    respJSON.put("status", 200).put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.archive.success"));
                } catch (SDPAPIException apiex) {
                    String message = apiex.getMessage();
                    logger.log(Level.INFO, message);
                    respJSON.put("status", 400).put("message", message);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception when archiving accounts : ", ex);
                    respJSON.put("status", 400).put("message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.archive.failure"));
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                // Pretty-printed with an indent of 4 and the writer is closed, so null must be
                // returned below.
                out.print(respJSON.toString(4));
                out.close();
                return null;
            } else if (mode.equals("inactive")) {

                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }

                boolean isDataFetched = true;
                int status;
                // Starts with the no-account text, which is what the client gets when neither CIs
                // nor an account id were given.
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.inactiveaccount.noaccount");
                try {
                    Long accId = null;
                    // Each selected CI is turned into its account id, and all of them are marked
                    // inactive in one call.
                    if (ciIds != null) {
                        Long accountIds[] = new Long[ciIds.length];
                        for (int i = 0; i < ciIds.length; i++) {
                            accId = MSPCMDBUtil.getInstance().getAccountForCI(new Long(ciIds[i]));
                            accountIds[i] = accId;
                        }
                        AccountUtil.getInstance().markAccountAsInactive(accountIds);
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.inactiveaccount.success");
                    } else if (accountID != null) {

                        AccountUtil.getInstance().markAccountAsInactive(new Long(accountID));
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.inactiveaccount.success");
                    }
                } catch (SDPAPIException apiex) {
                    isDataFetched = false;
                    // For an SDPAPIException its own message is returned to the client instead of
                    // the bundle failure text.
                    message = apiex.getMessage();
                    logger.log(Level.INFO, message);
                } catch (Exception ex) {
                    isDataFetched = false;
                    logger.log(Level.INFO, "Account {0} is being used by a module  ", accountID);
                    ex.printStackTrace();
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.inactiveaccount.failure");
                }
                // Same status rule as delete: 200 on success and -1 after any exception.
                status = -1;
                if (isDataFetched == true) {
                    status = HttpServletResponse.SC_OK;
                }
                sendResponseAsXML(response, status, message);
                return null;
            } else if (mode.equals("active")) {

                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return mapping.findForward("AuthError");
                }
                // Mirrors the inactive path with the active messages. There is no separate
                // SDPAPIException case here, so every failure gets the bundle failure text.
                boolean isDataFetched = true;
                int status;
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.inactiveaccount.noaccount");
                try {
                    Long accId = null;
                    if (ciIds != null) {
                        Long accountIds[] = new Long[ciIds.length];
                        for (int i = 0; i < ciIds.length; i++) {
                            accId = MSPCMDBUtil.getInstance().getAccountForCI(new Long(ciIds[i]));
                            accountIds[i] = accId;
                        }
                        logger.log(Level.INFO, "Going to mark as active  {0}", accountIds);
                        AccountUtil.getInstance().markAccountAsActive(accountIds);
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.activeaccount.success");
                    } else if (accountID != null) {

                        AccountUtil.getInstance().markAccountAsActive(new Long(accountID));
                        message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.activeaccount.success");
                    }
                } catch (Exception ex) {
                    isDataFetched = false;
                    logger.log(Level.INFO, "Account {0} is being used by a module  ", accountID);
                    ex.printStackTrace();
                    message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.activeaccount.failure");
                }
                status = -1;
                if (isDataFetched == true) {
                    status = HttpServletResponse.SC_OK;
                }
                sendResponseAsXML(response, status, message);
                return null;
            }

        }

        // Mode values that pass ALLOWEDMODES but match no branch above (accAdd, showForm,
        // bulkEdit, subaccEdit) arrive here untouched and are only forwarded.
        f.setDivToShow(divToShow);

        // An account id stored as a request attribute by edit or by a failed save takes priority
        // for the forwards below.
        if (request.getAttribute(ACCOUNTID) != null) {
            accountID = (String) request.getAttribute(ACCOUNTID);
        }

        // A null divToShow means a plain add or update succeeded. The user is redirected to the CI
        // page of the saved CI, e.g. ciId 42 owned by account 7 from the account tab gives "<CI
        // Info path>?ciId=42&accountID=7&fromAccTab=true".
        if (divToShow == null && (addButton != null || updateButton != null) && !isSubAccount) {

            // AccountDefForm is passed where AddCIForm is expected elsewhere in this class, so
            // this cast reads the CI id that the form carries.
            String ciIdValue = ((AddCIForm) f).getCiId();
            ciId = Long.parseLong(ciIdValue);

            ActionForward af = mapping.findForward("CI Info");
            String path = af.getPath();

            // The account id in the redirect is looked up from the CI again, not taken from the
            // form.
            Long accID = MSPCMDBUtil.getInstance().getAccountForCI(ciId);

            path += "?ciId=" + ciId;

            path += "&" + ACCOUNTID + "=" + accID;

            if (isFromAccountTab) {
                path += "&fromAccTab=true";
            }

            request.setAttribute("ciId", ciId);
            request.setAttribute(ACCOUNTID, accID.toString());
            af = new ActionForward(path);

            return af;
        } else if (isSubAccount) {

            // Sub-account views reload the account into the form and redirect with
            // subMode=viewSubAccount and the account id.
            setAccountInfoInForm(new Long(accountID), form, request);

            ActionForward af = mapping.findForward("CI Info");
            String path = af.getPath();
            path += "?fromAccTab=true&&subMode=viewSubAccount";

            path += "&" + ACCOUNTID + "=" + accountID;
            af = new ActionForward(path);

            return af;

        } else if (bulkUpdateButton != null) {
            ((AddCIForm) f).getCiId();

            // After a bulk update the account tab's CI page is opened with mode=bulkUpdated,
            // whether the batch succeeded or not.
            ActionForward af = mapping.findForward("CI Info");
            String path = af.getPath();
            path += "?fromAccTab=true&mode=bulkUpdated";
            af = new ActionForward(path);
            return af;

        } else if (isCMDBTab) //request is accessed from CMDB Inventory Tab
        {
            // CMDB tab requests go back to the add-account page under CMDB with the resolved
            // ciTypeId.
            ActionForward af = mapping.findForward("addAccountUnderCMDB");
            String path = af.getPath();
            path += "?ciTypeId=" + ciTypeId + "&task=account&forwardTo=account";
            af = new ActionForward(path);
            return af;

        } else if (isFromAccountTab) //request is accessed directly from Account Tab
        {
            // Account tab requests get a path built from the pressed buttons; see
            // getAccountTabActionForward.
            return (getAccountTabActionForward(addButton, addAndAddNew, updateButton, updateAndAddNew, f, mapping, request));

        } else {
            // Neither tab flag is set here, so the plain account page is used.
            return mapping.findForward("accountPage");
        }

    }

    /**
     * Fills the form from getAccountDetails. The item id is set first, even when no data is found,
     * and each section below is copied only if its table is present in the returned DataObject.
     * Callers rely on it throwing ServiceDeskException or DataAccessException for their error
     * mapping.
     */
    private void setAccountInfoInForm(Long accountID, ActionForm form, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "Entered IN setAccountInfoInForm");
        AccountDefForm f = (AccountDefForm) form;
        f.setItemID(accountID.toString());
        DataObject depDO = AccountUtil.getInstance().getAccountDetails(accountID);
        if (!depDO.isEmpty() && depDO.containsTable("SDOrganization")) { // Checking for the Account information and setting the values to the form.

            Row r_org = depDO.getRow("SDOrganization");
            f.setAccountName((String) r_org.get("NAME"));
            f.setDescription((String) r_org.get("DESCRIPTION"));
            // The account name is also exposed as a request attribute for the page heading.
            request.setAttribute(ACCOUNTNAME, depDO.getFirstValue("SDOrganization", "NAME"));

            if (depDO.containsTable("AaaPostalAddress")) { // if there is postal address information and setting the values to the form.
                Row r_address = depDO.getRow("AaaPostalAddress");
                f.setDoorNumber((String) r_address.get("DOOR_NO"));
                f.setStreet((String) r_address.get("STREET"));
                f.setCity((String) r_address.get("CITY"));
                f.setLandmark((String) r_address.get("LANDMARK"));
                f.setPostalCode((String) r_address.get("POSTALCODE"));
                f.setState((String) r_address.get("STATE"));
                f.setCountry((String) r_address.get("COUNTRY"));

                //For AutoSelecting the country in struts form.
                request.setAttribute("country", (String) r_address.get("COUNTRY"));
            }

            // Contact details come from the AaaContactInfo row: email, landline, fax and web URL.
            if (depDO.containsTable("AaaContactInfo")) {
                Row r_contact = depDO.getRow("AaaContactInfo");
                f.setOrganizationEmail((String) r_contact.get("EMAILID"));
                f.setOrganizationPhone((String) r_contact.get("LANDLINE"));
                f.setOrganizationFax((String) r_contact.get("FAX"));
                f.setOrganizationUrl((String) r_contact.get("WEB_URL"));
            }

            // MSP-specific settings (logos, login URI, support mail and sender name) come from
            // AccountDefinition.
            if (depDO.containsTable("AccountDefinition")) {
                Row mspRow = depDO.getRow("AccountDefinition");
                f.setHeadCheck((String) mspRow.get("HEAD_LOGO"));
                f.setLogCheck((String) mspRow.get("LOG_LOGO"));
                f.setLoginURL((String) mspRow.get("LOGIN_URI"));
                f.setSupportMailAddress((String) mspRow.get("SUPPORT_EMAIL"));
                f.setSenderName((String) mspRow.get("SENDERNAME"));

                // Runs after the postal address, so a stored COUNTRYID replaces the country text
                // in the form, while the "country" request attribute keeps the address value.
                if (mspRow.get("COUNTRYID") != null) {
                    f.setCountry(((mspRow.get("COUNTRYID")).toString()));
                }

                request.setAttribute("defaultSiteID", mspRow.get("DEFAULTSITEID")); //to be set in main account details div
            }

            // A sales rep id, when present, is stored in the form as text.
            if (depDO.containsTable("PortalAccounts")) {
                Row portal_Row = depDO.getRow("PortalAccounts");

                if (portal_Row.get("SALESREP_ID") != null) {
                    f.setSalesRep(((portal_Row.get("SALESREP_ID")).toString()));
                }

            }

            // Under the SCP license the hook below can add more fields from the same DataObject;
            // the implementation here does nothing.
            ServiceDeskUtil.getInstance();
            if (ServiceDeskUtil.isSCPLicense())
            {
                setSCPAccountDetailsinForm(accountID, f, depDO);

            }

        } else {
            // An empty result, or one without SDOrganization, leaves only the item id set and adds
            // a no-data failure message.
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"),false);
        }

        // Logger.exiting writes at FINER level, so this line only shows when that level is
        // enabled.
        logger.exiting("AccountDefAction", "setAccountInfoInForm");

    }

    /**
     * Builds a query for users whose department belongs to a site that is mapped to the given
     * account, going SDUser, UserDepartment, DepartmentDefinition, SiteDefinition,
     * AccountSiteMapping.
     */
    private SelectQuery getSelectQuery(Long accountId) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
        sq.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 2));
        sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
        sq.addJoin(new Join("DepartmentDefinition", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
        sq.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));

        // The filter is on AccountSiteMapping.ACCOUNTID, the last table in the join chain.
        sq.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, 0));

        return sq;
    }

    /**
     * Clears only the identity, description, advisory and sales rep fields so an add-new or cancel
     * starts blank there; address and contact fields keep their values. It is protected, so
     * subclasses may clear more.
     */
    protected void setFormValueNull(AccountDefForm f) {
        f.setAccountName(null);
        f.setItemID(null);
        f.setDescription(null);
        f.setAdvisoryId(null);
        // The advisory text is reset to an empty string while the other fields are set to null.
        f.setAdvisory("");
        f.setSalesRep(null);
    }

    /**
     * Builds the account-tab redirect on the CI Info path, always starting with fromAccTab=true.
     */
    private ActionForward getAccountTabActionForward(String addButton, String addAndAddNew, String updateButton, String updateAndAddNew, AddCIForm f, ActionMapping mapping, HttpServletRequest request) {
        ActionForward af = mapping.findForward("CI Info");
        String path = af.getPath();

        path += "?fromAccTab=true";

        // Update paths reopen the edited CI in accEdit mode. That covers a plain update, and
        // update-and-add-new only when the request has an operation_failed attribute. For example,
        // update with ciId "15" gives "?fromAccTab=true&ciId=15&mode=accEdit".
        if (addButton == null && addAndAddNew == null && (updateAndAddNew == null || request.getAttribute("operation_failed") != null)) {
            if (updateButton != null || updateAndAddNew != null) {

                String ciIdValue = f.getCiId();
                Long ciId = Long.parseLong(ciIdValue);

                path += "&ciId=" + ciId + "&mode=accEdit";
            } else if (request.getParameter("subAccount") != null) {
                if ("true".equals(request.getParameter("subAccount"))) {
                    path += "&subMode=viewSubAccount";
                }
            }
        } else {
            // Any add button, or a successful update-and-add-new, opens a blank add form with
            // mode=accAdd.
            path += "&mode=accAdd&";
        }

        af = new ActionForward(path);
        return af;
    }

    /**
     * Writes a small XML document with the status and message and closes the writer. Callers pass
     * 200 or -1 as status and then return null.
     */
    private void sendResponseAsXML(HttpServletResponse response, int status, String message) throws Exception {
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<start>");
        out.println("<status>" + status + "</status>");
        // Tags in the message are removed with a non-greedy match, e.g. "<b>Done</b> now" becomes
        // "Done now".
        out.println("<message>" + message.replaceAll("<.*?>", "") + "</message>");
        out.println("</start>");
        out.close();
    }

    /**
     * Hook that setAccountInfoInForm calls under the SCP license; it is empty here and protected
     * so subclasses can fill extra fields from the same account DataObject.
     */
    protected void setSCPAccountDetailsinForm(Long accountID, AccountDefForm f, DataObject accDO) throws Exception {
    }

    /**
     * Whitelist of mode values checked at the top of execute; it is filled once in the static
     * block below when the class is loaded.
     */
    private static final java.util.List ALLOWEDMODES = new java.util.ArrayList();

    static {
        ALLOWEDMODES.add("accAdd");
        ALLOWEDMODES.add("accEdit");
        ALLOWEDMODES.add("update");
        ALLOWEDMODES.add("inactive");
        // The archive mode is accepted only when the account archive feature flag is on at class
        // load; otherwise mode=archive is rejected with AuthError.
        if(FeatureConfigurator.IS_ACCOUNT_ARCHIVE_ENABLED){
            ALLOWEDMODES.add("archive");
        }
        ALLOWEDMODES.add("active");
        ALLOWEDMODES.add("delete");
        ALLOWEDMODES.add("edit");
        ALLOWEDMODES.add("showForm");
        ALLOWEDMODES.add("bulkEdit");
        // subaccEdit is allowed only under the SCP license, also decided once at class load.
        if (ServiceDeskUtil.isSCPLicense()) {
            ALLOWEDMODES.add("subaccEdit");
        }
    }

}
