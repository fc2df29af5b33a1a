/*
 * Resolves which account a caller may use and checks access to account records for the v3 API. It
 * also fills account database rows on add and edit, narrows queries to the caller's accounts,
 * shapes account fields for output and placeholder maps, and replaces ${account.…} placeholders.
 * Most branches depend on whether ServiceDeskUtil reports an SCP or MSP license, and several
 * methods read the current request from APIContext instead of taking it as a parameter.
 * validateAccountInBean and setThreadLocalAndRemoveAccountFromBean both resolve ids through
 * validateAndGetAccountIdForAPI, which consults skipAccountValidationInAPI and, through it, the
 * default-site and super-group checks. setTransObjectForAccountComponent stores associated account
 * ids as a request transient that handleResponseForAccountComponent reads later in the same
 * request, while handleDiffForAccountComponent turns an account_diff into a full account list.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.purchase.repository.MSPPurchaseRequestRepository;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAPIUtil {
    /**
     * Shared instance created on the first getInstance call; the class keeps no instance fields,
     * so every caller shares the same stateless helper.
     */
    private static AccountAPIUtil accountAPIUtil = null;

    private static Logger logger = Logger.getLogger(AccountAPIUtil.class.getName());

    /**
     * Creates the instance lazily on first use and returns that same object on every later call.
     */
    public static AccountAPIUtil getInstance() throws Exception {
        if (accountAPIUtil == null) {
            accountAPIUtil = new AccountAPIUtil();
        }
        return accountAPIUtil;
    }

    /**
     * Decides whether account checks are bypassed for the caller. Returns true for scheduled runs,
     * for the system user, and, outside the SCP license, for a sub-request that creates an
     * account's default site or for a request marked as super user group creation. Otherwise it
     * returns false. A null apiRequest can only get the first two bypasses.
     */
    private boolean skipAccountValidationInAPI(APIRequest apiRequest, Long userId) throws Exception {

        /**
         * Scheduled operations skip account validation.
         */
        if ("true".equals(MDHThreadLocal.getAdditionalInfo("isSchedule"))) {
            return true;
        }

        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            return true;
        }

        // Both request-shape checks need an actual request object, so a null request from
        // APIContext falls through to false.
        if(apiRequest != null && !ServiceDeskUtil.isSCPLicense()) {

            if (isRequestForDefaultSiteCreation(apiRequest)) {
                return true;
            }
            if(isRequestForSuperUserGroupCreation(apiRequest)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Resolves the account id a user may work with from JSON holding "id" or "name", returning
     * null when the user lacks access or nothing matches. An id takes priority over a name, and
     * JSON with neither returns null. Example: id 5 with currentAccId 5 returns 5 at once, while a
     * requester whose own account is 5 asking for id 7 gets null.
     */
    public Long validateAndGetAccountIdForAPI(JSONObject accountJSON, Long currentAccId, Long userId) throws Exception {
        // -1 marks a missing id, so JSON carrying id -1 is handled as if no id were given and the
        // name path is tried.
        long accountId = accountJSON.optLong("id", -1);
        String accountName = accountJSON.optString("name", null);
        Long accIdToReturn = null;
        // Technician status decides most branches below, so it is read once before them.
        boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianCheck(userId);

        // The request comes from APIContext and may be null; skipAccountValidationInAPI accepts
        // that.
        APIRequest apiRequest = APIContext.getAPIRequest();

        if (accountId != -1) {

            // Bypassed callers get the given id back unchecked, before any comparison with
            // currentAccId or user type.
            if (skipAccountValidationInAPI(apiRequest, userId)) {
                return accountId;
            }

            // An id equal to the account already in scope is accepted for any user type; a null
            // currentAccId, as passed by validateAccountInBean, skips this shortcut.
            if (currentAccId != null && currentAccId.equals(accountId)) {
                accIdToReturn = accountId;
            } else if (ServiceDeskUtil.isSCPLicense() && isTechnician) { //To support all purple MSP license for technicians
                accIdToReturn = accountId;
            } else if(ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId)) {
                //For sales representative, only  the accounts that they are assigned as
                //account manager should be accessed for them
                if(userId.equals(AccountUtil.getInstance().getSalesRepForAccountId(accountId))) {
                    accIdToReturn = accountId;
                }
            }
            else if (isTechnician) {
                // Non-SCP technicians must have the id among the accounts from getUserAccounts;
                // for example accounts [3, 5] allow 5 and reject 7.
                ArrayList<Long> userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
                if (userAccounts.contains(accountId)) {
                    accIdToReturn = accountId;
                }
            } else {
                // Remaining users may only name their own requester account, compared as primitive
                // longs.
                long reqAccountId = AccountUtil.getInstance().getRequesterAccount(userId);
                if (reqAccountId == accountId) {
                    accIdToReturn = accountId;
                }
            }
        } else if (accountName != null) {

            // Under SCP, technicians and sales representatives look the name up in lower case. A
            // technician gets whatever id is found, while a sales representative gets it only when
            // they are that account's sales rep.
            if (ServiceDeskUtil.isSCPLicense() && (isTechnician || ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId))) {//to support all purple MSP license for Technician, Sales Representative
                Long accId = AccountUtil.getInstance().getMSPAccountIdLowerCase(accountName.toLowerCase());
                //Fetch account id by account name, then check for sales rep have permission to view account
                if(isTechnician || userId.equals(AccountUtil.getInstance().getSalesRepForAccountId(accId))) {
                    accIdToReturn = accId;
                }
            } else {

                // Outside that SCP branch, bypassed callers and technicians scan the accounts from
                // getAllAccounts and take the first entry whose name matches ignoring case. If two
                // names compare equal, the map's iteration order decides which id is returned.
                if (skipAccountValidationInAPI(apiRequest, userId) || isTechnician) {
                    Map<Long, String> accountsMap = AccountUtil.getInstance().getAllAccounts(userId);
                    Iterator<Map.Entry<Long, String>> iterator = accountsMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Long, String> entry = iterator.next();
                        if (accountName.equalsIgnoreCase(entry.getValue())) {
                            accIdToReturn = entry.getKey();
                            break;
                        }
                    }

                } else {
                    // Requesters may only name their own account, compared ignoring case; on a
                    // mismatch null is returned.
                    long reqAccountId = AccountUtil.getInstance().getRequesterAccount(userId);
                    String reqAccName = AccountUtil.getInstance().getRequesterAccountName(userId);
                    if (accountName.equalsIgnoreCase(reqAccName)) {
                        accIdToReturn = reqAccountId;
                    }
                }
            }

        } // else - id or name does not exist

        return accIdToReturn;
    }

    /**
     * Checks the account carried by an add or update bean. For ADD, the new bean must contain
     * "account" and it must resolve through validateAndGetAccountIdForAPI; otherwise an
     * SDPAPIException is thrown. For UPDATE, any diff on "account" is rejected, so a record cannot
     * move to another account, and the id is read from the old bean. Any other operation returns
     * null.
     */
    public Long validateAccountInBean(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        Long accountId = null;

        if (apiRequest.operation.equals(EntityOperation.ADD)) {

            if (!newBean.has("account")) {
                throw new SDPAPIException("sdp.api.security.exception.value.notpresent", 4012, "account");
            }


            // Passing null as currentAccId means only the user-type rules apply, not the shortcut
            // for the account already in scope.
            accountId = validateAndGetAccountIdForAPI(newBean.getJSONObject("account"), null, apiRequest.userId);
            if (accountId == null) {
                throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account",
                        4001, "account");
            }
        } else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            if (diff.containsKey("account")) {
                throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account",
                        4001, "account");
            }
            // An old bean without "account" makes updates return null, so callers must handle a
            // null id.
            if (oldBean.has("account")) {
                JSONObject accJson = oldBean.getJSONObject("account");
                accountId = Long.valueOf(accJson.getLong("id"));
            }
        }

        return accountId;
    }

    /**
     * Acts only on ADD. When no id is passed in, the account is resolved from the bean. A resolved
     * id is pushed into both AccountUtil's thread-local account and AccountThreadLocal, then
     * "account" is removed from the bean, leaving the id carried only by the thread locals. If
     * resolution yields null, nothing is set and the bean keeps its account field.
     */
    public void setThreadLocalAndRemoveAccountFromBean(APIRequest apiRequest, EntityBeanObject newBean, Long accountId) throws Exception {

        if (apiRequest.operation == EntityOperation.ADD) {
            if (accountId == null && newBean.has("account")) {
                JSONObject accJson = newBean.getJSONObject("account");
                accountId = validateAndGetAccountIdForAPI(accJson, null, apiRequest.userId);
            }

            if (accountId != null) {
                AccountUtil.getInstance().setThreadLocalAccount(accountId);
                AccountThreadLocal.setAccountId(accountId);

                // Remove the account field from input bean
                newBean.remove("account");
            }

        }

    }

    /**
     * Completes the DataObject for a new account before it is saved. The postal address row must
     * be added before the country is written, because setCountryInPostalAddressTable only acts
     * when AaaPostalAddress is present. accountId is converted through toString for the
     * topic-group lookup, so it must print as a valid long. accountName is not read here.
     */
    public void accountAddHanlder(APIRequest apiRequest, DataObject dob, Object accountId, String accountName) throws Exception {
        setAccountNameInSDOrganization(dob);

        setAccountIdInAccountDefinition(dob, accountId);

        addPostalAddressRow(dob, accountId);

        addContactInfoRow(dob, accountId);

        setCountryInPostalAddressTable(dob, apiRequest.inputData.getBeanObjectInInput());

        if (ServiceDeskUtil.isMSPLicense()) {
            handleForDefaultSiteColumn(apiRequest, dob);
        }
        // Under SCP, the account's topic-group mappings are merged into the same DataObject,
        // except for subaccounts.
        if (ServiceDeskUtil.isSCPLicense() && !apiRequest.entity.getName().equalsIgnoreCase("subaccount")) {
            DataObject tgDo = AccountUtil.getInstance().getTopicGroupsAccountMappingDO((Long.valueOf(accountId.toString())));
            dob.merge(tgDo);
        }

        // Users without the SDAdmin role cannot set a login web URI on creation; the value on the
        // first AccountDefinition row is set to null.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
            dob.getFirstRow("AccountDefinition").set("LOGIN_WEBURI", null);
        }
    }

    /**
     * Clears DEFAULTSITEID on the first AccountDefinition row for MSP account adds; apiRequest is
     * not read.
     */
    private void handleForDefaultSiteColumn(APIRequest apiRequest, DataObject dob) throws Exception {
        Row accDefRow = dob.getFirstRow("AccountDefinition");

        accDefRow.set("DEFAULTSITEID", null);
        dob.updateRow(accDefRow);
    }

    /**
     * Applies edits that need extra rows kept in step. A name change is copied into SDOrganization
     * and a country change is written into the postal address. A login web URL change by a user
     * without SDAdmin is reverted to the old value and removed from fieldDiff, so code reading
     * fieldDiff afterwards no longer sees that change.
     */
    public void accountEditHandler(APIRequest apiRequest, DataObject dob, EntityBeanObject inputBean, Map<String, FieldDiff> fieldDiff) throws Exception {
        //Name will be directly set against this data object, not through account util
        if (fieldDiff.containsKey("name")) {
            setAccountNameInSDOrganization(dob);
        }

        if (fieldDiff.containsKey("country")) {
            setCountryInPostalAddressTable(dob, inputBean);
        }

        if (fieldDiff.containsKey("loginweburl") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
            // The old value goes through toString, so this path expects the field to have held a
            // value before the edit.
            String oldValue = fieldDiff.get("loginweburl").getOldValue().toString();
            dob.getFirstRow("AccountDefinition").set("LOGIN_WEBURI", oldValue);

            fieldDiff.remove("loginweburl");
        }


    }

    /**
     * Copies ORG_NAME from the first AccountDefinition row into NAME of the first SDOrganization
     * row so both tables carry the same account name. Nothing happens unless both tables are
     * present.
     */
    private void setAccountNameInSDOrganization(DataObject dObj) throws Exception {
        if (dObj.containsTable("SDOrganization") && dObj.containsTable("AccountDefinition")) {
            String accName = dObj.getFirstValue("AccountDefinition", "ORG_NAME").toString();
            Row r = dObj.getFirstRow("SDOrganization");
            r.set("NAME", accName);
            dObj.updateRow(r);
        }
    }

    /**
     * Writes the account id into ORG_ID of the first AccountDefinition row, but only when
     * SDOrganization is also in the DataObject.
     */
    private void setAccountIdInAccountDefinition(DataObject dObj, Object accountId) throws Exception {
        if (dObj.containsTable("AccountDefinition") && dObj.containsTable("SDOrganization")) {
            Row r = dObj.getFirstRow("AccountDefinition");
            r.set("ORG_ID", accountId);
            dObj.updateRow(r);
        }
    }

    /**
     * Takes the country from the input bean, preferring "name" over "id"; an id is turned into a
     * name through AccountUtil's country map. A missing or null "country" leaves the row
     * unchanged. An id absent from that map makes get return null, and the following toString then
     * throws a NullPointerException.
     */
    private void setCountryInPostalAddressTable(DataObject dObj, EntityBeanObject inputBean) throws Exception {
        if (dObj.containsTable("AaaPostalAddress")) {
            if (!inputBean.has("country") || inputBean.isNull("country")) {
                return;
            }
            JSONObject countryObj = inputBean.getJSONObject("country");
            String countryName = null;
            if (countryObj.has("name")) {
                countryName = countryObj.getString("name");
            } else if (countryObj.has("id")) {
                Long countryId = countryObj.getLong("id");
                countryName = AccountUtil.getInstance().getAllCountries().get(countryId).toString();
            }

            if (countryName != null) {
                Row r = dObj.getFirstRow("AaaPostalAddress");
                r.set("COUNTRY", countryName);
                dObj.updateRow(r);
            }
        }

    }

    /**
     * Makes sure an AaaPostalAddress row exists, then links it to the organization through an
     * SDOrgPostalAddr row unless that link table is already present. The link reads POSTALADDR_ID
     * from the first postal address row, which is why the row is added before the link is built.
     */
    private void addPostalAddressRow(DataObject dObj, Object accountId) throws Exception {
        if (!dObj.containsTable("AaaPostalAddress")) {
            Row postalAddrRow = new Row("AaaPostalAddress");
            dObj.addRow(postalAddrRow);
        }
        if (dObj.containsTable("AaaPostalAddress") && dObj.containsTable("SDOrganization") && !dObj.containsTable("SDOrgPostalAddr")) {
            Row postalAdress = new Row("SDOrgPostalAddr");
            postalAdress.set("ORG_ID", accountId);
            postalAdress.set("POSTALADDR_ID", dObj.getFirstValue("AaaPostalAddress", "POSTALADDR_ID"));
            dObj.addRow(postalAdress);
        }
    }

    /**
     * Same pattern as the postal address. It makes sure an AaaContactInfo row exists and links its
     * CONTACTINFO_ID to the organization through SDOrgContactInfo, unless that link table is
     * already present.
     */
    private void addContactInfoRow(DataObject dObj, Object accountId) throws Exception {
        if (!dObj.containsTable("AaaContactInfo")) {
            Row contactInfoRow = new Row("AaaContactInfo");
            dObj.addRow(contactInfoRow);
        }
        if (dObj.containsTable("AaaContactInfo") && dObj.containsTable("SDOrganization") && !dObj.containsTable("SDOrgContactInfo")) {
            Row contactInfo = new Row("SDOrgContactInfo");
            contactInfo.set("ORG_ID", accountId);
            contactInfo.set("CONTACTINFO_ID", dObj.getFirstValue("AaaContactInfo", "CONTACTINFO_ID"));
            dObj.addRow(contactInfo);
        }
    }

    /**
     * Writes CIID, ACCOUNTID and the helpdesk from MDHThreadLocal into a PortalAccounts row. If
     * the table is present, only its first row is updated in place. Otherwise a new row gets its
     * initial status from AccountUtil and is added.
     */
    public void addOrUpdatePortalAccountsTable(DataObject dObj, Object ciid, Object accountId) throws Exception {
        Row portalRow = null;
        boolean updateRow = false;
        if (dObj.containsTable("PortalAccounts")) {
            portalRow = dObj.getFirstRow("PortalAccounts");
            updateRow = true;
        } else {
            portalRow = new Row("PortalAccounts");
            AccountUtil.getInstance().setStatusForNewPortalAccountsRow(portalRow);
        }

        portalRow.set("CIID", ciid);
        portalRow.set("ACCOUNTID", accountId);
        portalRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

        if (updateRow) {
            dObj.updateRow(portalRow);
        } else {
            dObj.addRow(portalRow);
        }
    }


    /**
     * Decides whether the caller may act on account, subaccount, account_advisory or attachment
     * entities; every other entity is allowed. Requests with skipAuthorization and the system user
     * pass at once. ADD depends only on roles. DELETE, UPDATE and GET first require access to
     * every account id involved and then check the role for the operation. Other operations on
     * these entities are allowed.
     */
    public boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {

        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }

        if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return true;
        }


        boolean isAuthorized = true;
        String entityName = apiRequest.entity.getName();
        Long userId = apiRequest.userId;

        if ("account".equalsIgnoreCase(entityName) || "subaccount".equalsIgnoreCase(entityName) || "account_advisory".equalsIgnoreCase(entityName) || "attachment".equalsIgnoreCase(entityName)) {

            EntityOperation oper = apiRequest.operation;
            if (oper == EntityOperation.ADD) {
                // Adding an advisory needs ModifyAccounts. Under MSP, an account admin without
                // SDAdmin is governed by the global "CreateAccount" setting for SDAccountAdmin.
                // Everyone else needs CreateAccounts.
                if ("account_advisory".equalsIgnoreCase(entityName)) {
                    //Advisory requires the modify accounts permission.
                    return ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", userId);
                } else if (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                    return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDAccountAdmin", "CreateAccount");
                } else {
                    return ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts", userId);
                }
            } else if (oper == EntityOperation.DELETE || oper == EntityOperation.UPDATE || oper == EntityOperation.GET) {
                // Collects every account id to check: bulk ids from the input, plus either the
                // parent id for advisories and attachments, or the bean id with the request's
                // entityId as fallback.
                ArrayList<Long> accIds = new ArrayList<>();
                if (apiRequest.isBulkOperation()) {
                    Long[] ids = apiRequest.inputData.getEntityIDs();
                    if (ids != null) {
                        accIds.addAll(Arrays.asList(ids));
                    }
                }
                Long accId;
                if ("account_advisory".equalsIgnoreCase(entityName) || "attachment".equalsIgnoreCase(entityName)) {
                    accId = apiRequest.navigationInfo.getParentId();
                } else {
                    // The bean's id wins over the request's entityId when both exist.
                    accId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;

                }
                if (accId != null) {
                    accIds.add(accId);
                }
                // checking account access and operation permissions
                if (!accIds.isEmpty()) {
                    boolean isUserAllowedForAccount = false;
                    ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();

                    // SCP technicians and SDAdmin users reach all accounts; anyone else must have
                    // every id in their read-only account set.
                    if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                        isUserAllowedForAccount = true;
                    } else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {// if user is sdAdmin he is allowed for all accounts
                        isUserAllowedForAccount = true;
                    }
                    if (!isUserAllowedForAccount) {

                        Set userAccounts = new HashSet();
                        userAccounts.addAll(AccountUtil.getInstance().getUserAccounts_ReadOnly(userId));
                        // get requester subaccount
                        if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && "subaccount".equalsIgnoreCase(entityName)) {

                            // A non-technician working on a subaccount also has their own
                            // requester subaccount added to the allowed set.
                            userAccounts.add(AccountUtil.getInstance().getRequesterSubAccount(userId));
                        }
                        // containsAll requires every id to be allowed; for example allowed {3, 5}
                        // with ids [3, 7] fails on 7 and denies the whole request.
                        isUserAllowedForAccount = userAccounts.containsAll(accIds);
                    }

                    if (isUserAllowedForAccount) {
                        switch (oper) {
                            case DELETE:
                                if ("account_advisory".equalsIgnoreCase(entityName)) {
                                    isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", userId);
                                } else {
                                    isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("DeleteAccounts", userId);
                                }
                                break;
                            case UPDATE:
                                isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", userId);
                                break;
                            // A plain GET keeps isAuthorized true; only get_technicians and
                            // get_sites need extra roles. A null operation name becomes "" so the
                            // string switch does not throw.
                            case GET:
                                String operName = "";
                                if (info.operationName != null) {
                                    operName = info.operationName;
                                }

                                switch (operName) {

                                    case "get_technicians":
                                        isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician", userId);
                                        break;
                                    case "get_sites":
                                        isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"SDAdmin", "EnableMaps"}, userId, false);
                                        break;
                                }
                                break;
                        }
                    } else {
                        isAuthorized = false;
                    }
                }
            }
        }
        return isAuthorized;
    }

    /**
     * Under SCP, applies a "global" flag from list_info.search_fields to the attachment list. It
     * adds a criterion comparing SDeskAttachment.HELPDESKID with null, using a different
     * comparator for true and for false. Without list_info, search_fields or "global", the query
     * is left unchanged.
     */
    public void getModifiedGlobalAttachmentQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

        JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
        if (ServiceDeskUtil.isSCPLicense() && listInfo != null && listInfo.has("search_fields")) {
            JSONObject searchObj = listInfo.getJSONObject("search_fields");
            if (searchObj.has("global")) {
                // A "global" value that org.json cannot read as a boolean throws here.
                Boolean global = searchObj.getBoolean("global");
                Criteria global_crit = null;
                if (global) {
                    global_crit = new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, 0);
                } else {
                    global_crit = new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, 1);
                }
                // The new criterion is ANDed onto any existing criteria so earlier filters are
                // kept.
                Criteria crit = query.getCriteria();
                if (crit != null) {
                    crit = crit.and(global_crit);
                } else {
                    crit = global_crit;
                }
                query.setCriteria(crit);
            }
        }
    }

    /**
     * Lists fields hidden from account output under SCP, adding subaccount-only fields for
     * subaccounts and account_manager when the sales rep feature is off. For other licenses the
     * list is empty. account_manager can appear twice for subaccounts, which is harmless for the
     * contains checks that use this list.
     */
    public ArrayList<String> getUnWantedFieldsForSCP(String entity) throws Exception {
        ArrayList<String> unwantedFields = new ArrayList<>();
        if (ServiceDeskUtil.isSCPLicense()) {
            unwantedFields.add("site");
            unwantedFields.add("loginurl");
            unwantedFields.add("loginweburl");
            unwantedFields.add("sendername");
            unwantedFields.add("supportmailaddress");
            unwantedFields.add("default_site");
            unwantedFields.add("pointofcontact");
            unwantedFields.add("head_logo");
            unwantedFields.add("log_logo");
            unwantedFields.add("dcmsp");
            unwantedFields.add("status");
            if ("subaccount".equalsIgnoreCase(entity)) {
                unwantedFields.addAll(getUnwantedFieldsForSubAccount());
            }
            if (!FeatureConfigurator.IS_SALESREP_ENABLED) {
                unwantedFields.add("account_manager");
            }
        }
        return unwantedFields;
    }

    /**
     * Extra fields hidden only for subaccounts, appended by getUnWantedFieldsForSCP.
     */
    public ArrayList<String> getUnwantedFieldsForSubAccount() throws Exception {
        ArrayList<String> unwantedFields = new ArrayList<>();
        unwantedFields.add("ciid");
        unwantedFields.add("advisory");
        unwantedFields.add("account_manager");
        return unwantedFields;
    }

    /**
     * Under SCP, removes in place each top-level key of entityJson that appears in the unwanted
     * list for the request's entity; nested objects are not touched. The key set of an org.json
     * object is backed by the object, so removeIf on it deletes the entries themselves.
     */
    public void removeUnwantedFieldsForSCP(JSONObject entityJson, APIRequest apiRequest) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {

            String entityName = apiRequest.entity.getName();

            ArrayList<String> unwantedFields = getUnWantedFieldsForSCP(entityName);
            entityJson.keySet()
                    .removeIf(unwantedFields::contains);
        }
    }

    /**
     * For advanced search and list view filters, returns the address and contact fields, plus
     * account_manager under SCP. Any other forStr gives an empty list; entity is not read.
     */
    public ArrayList<String> getFieldsToAddAsPartialFieldsInMetaInfo(String forStr, String entity) throws Exception {
        ArrayList<String> fields = new ArrayList<>();
        if ("advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr)) {
            fields.add("city");
            fields.add("country");
            fields.add("doornumber");
            fields.add("emailid");
            fields.add("fax");
            fields.add("landline");
            fields.add("postalcode");
            fields.add("state");
            fields.add("weburl");
            fields.add("street");
            if (ServiceDeskUtil.isSCPLicense()) {
                fields.add("account_manager");
            }
        }

        return fields;
    }

    /**
     * Only UDF reference field metadata drops the logo and default site fields; any other forStr
     * gives an empty list.
     */
    public ArrayList<String> getFieldsToRemoveFromMetaInfo(String forStr) throws Exception {
        ArrayList<String> fields = new ArrayList<>();
        if ("udf_refer_entity_fields".equals(forStr)) {

            fields.add("head_logo");
            fields.add("log_logo");
            fields.add("default_site");
        }
        return fields;
    }

    /**
     * For client requests nested under request, asset, technician, user, channel or a module
     * starting with "cm_", sets a "text" label built from the account, site and the bean's own
     * name. Example: account "A1", site "S1" and name "D1" under a request give "A1 > S1 > D1",
     * and under an asset give "A1 » S1 » D1". Beans lacking a non-null site or account are left
     * alone.
     */
    public void getAccountAppendedTextForClient(EntityBeanObject entityJSON) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!apiRequest.requestPolicy.fromClient) {
            return;
        }
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) {
            String module = apiRequest.navigationInfo.getParentEntity().getName();
            if ("request".equalsIgnoreCase(module) || "asset".equalsIgnoreCase(module)
                    || "technician".equalsIgnoreCase(module) || "user".equalsIgnoreCase(module)
                    || "channel".equalsIgnoreCase(module) || module.startsWith("cm_")) {
                String seperater = " » ";

                if ("request".equalsIgnoreCase(module)) {
                    seperater = " > ";
                }

                if (entityJSON.has("site") && !entityJSON.isNull("site") && entityJSON.has("account")
                        && !entityJSON.isNull("account")) {
                    String siteName = entityJSON.getJSONObject("site").getString("name");
                    String accountName = entityJSON.getJSONObject("account").getString("name");

                    String depName = entityJSON.getString("name");
                    String text = accountName + seperater + siteName + seperater + depName;
                    // When the site name already contains », the account name is left out; for
                    // example site "X » S1" under a request gives "X » S1 > D1".
                    if (siteName.contains("»")) {
                        text = siteName + seperater + depName;
                    }

                    entityJSON.put("text", text);

                }
            }

        }
    }

    /**
     * Under MSP, adds one entry per attribute of the Account CI type. Each key
     * ${account.accountudf_fields.<apiKey>} maps to the attribute's label, and existing keys are
     * overwritten. DateTime keys get ".display_value" appended. For an unknown type pair,
     * getAPIKeyName returns null and string concatenation turns it into the text "null" in the
     * key.
     */
    public void includeAccountUDFFieldsInMap(HashMap map) throws Exception {
        if (map == null) {
            return;
        }

        if (ServiceDeskUtil.isMSPLicense()) {
            Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"));
            DataObject dob = CMDBUtil.getInstance()
                    .getCITypeAttrDOFromCache(ciTypeID);
            if (dob.containsTable("Attributes")) {
                Iterator it = dob.getRows("Attributes");
                while (it.hasNext()) {
                    Row attrRow = (Row) it.next();
                    String type = CMDBUtil.getInstance()
                            .getDataType((Integer) attrRow.get("DATATYPEID"));
                    String apiKey = getAPIKeyName(type, attrRow.get("TYPEOFFIELD").toString(),
                            (Long) attrRow.get("ATTRIBUTEID"));
                    apiKey += "DateTime".equals(type) ? ".display_value" : "";
                    map.put("${account." + "accountudf_fields." + apiKey + "}", attrRow.getString("ATTRIBUTE"));
                }
            }
        }
    }

    /**
     * Maps a data type and field kind to a UDF API key with the attribute id appended; for example
     * ("String", "pick-list", 12) gives "udf_pick_12". Only the five listed pairs are known, and
     * any other pair returns null.
     */
    public String getAPIKeyName(String dataType, String typeOfFieldId, Long attributeID) {
        String toReturn = null;
        if ("DateTime".equals(dataType) && "single-line".equals(typeOfFieldId)) {
            toReturn = "udf_date_" + attributeID;
        } else if ("String".equals(dataType) && "pick-list".equals(typeOfFieldId)) {
            toReturn = "udf_pick_" + attributeID;

        } else if ("String".equals(dataType) && "multi-line".equals(typeOfFieldId)) {
            toReturn = "udf_mline_" + attributeID;

        } else if ("Long".equals(dataType) && "single-line".equals(typeOfFieldId)) {
            toReturn = "udf_long_" + attributeID;

        } else if ("String".equals(dataType) && "single-line".equals(typeOfFieldId)) {
            toReturn = "udf_sline_" + attributeID;
        }
        return toReturn;
    }


    /**
     * Replaces the bean's "account" value, from which only the id is read, with the full account
     * fetched through a system-user GET. accountudf_fields is removed unless requested. A missing
     * or null account, or a failed fetch, leaves the bean as it was.
     */
    public void includeAccountDataInBean(EntityBeanObject bean, boolean includeUDFFields) throws Exception {
        if ((!bean.has("account") || bean.isNull("account"))) {
            return;
        }
        EntityBeanObject eob = bean.getEntityBeanObject("account");
        EntityBeanObject accountEob = getAccountEntityBeanFromAccountId(eob.getId());
        if (accountEob != null) {
            if (!includeUDFFields) {
                accountEob.remove("accountudf_fields");
            }
            bean.put("account", accountEob);
        }
        return;
    }

    /**
     * When the current request's input sets conf_fields true, drops each key of
     * ci_accountci_fields not returned by AccountUtil.getAccountCIConfFields. The holder is
     * removed entirely if it ends up empty. No request in APIContext, or no input JSON, leaves the
     * bean unchanged.
     */
    private void removeUnconfiguredCIField(EntityBeanObject entityJson) throws Exception {

        if (APIContext.getAPIRequest() != null) {
            JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();

            if (inputData != null) {

                if (inputData != null && inputData.has("conf_fields") && inputData.getBoolean("conf_fields")) {
                    if (entityJson.has("ci_accountci_fields")) {

                        JSONObject udfFields = entityJson.getJSONObject("ci_accountci_fields");
                        Set<String> udfKeys = udfFields.keySet();
                        // The keys are copied because the key set of an org.json object is backed
                        // by it, and the removals below change that object.
                        Set<String> udfKeysCopy = new HashSet<>(udfKeys);
                        HashSet ciAddConfFields = AccountUtil.getInstance().getAccountCIConfFields(udfKeysCopy);
                        udfKeysCopy.removeAll(ciAddConfFields);

                        Iterator keysIter = udfKeysCopy.iterator();
                        while (keysIter.hasNext()) {
                            entityJson.getJSONObject("ci_accountci_fields").remove(keysIter.next().toString());
                        }
                        udfKeysCopy = entityJson.getJSONObject("ci_accountci_fields").keySet();
                        if (udfKeysCopy.size() == 0) {
                            entityJson.remove("ci_accountci_fields");
                        }
                    }
                }
            }
        }
    }

    /**
     * For non-SCP licenses, when the caller is the system user or a technician, fills the account
     * CI attributes into the bean and prunes them per conf_fields. The holder rename runs in every
     * case, but it only acts under MSP for requests that are not internal.
     */
    public void addAccountCIAdditionalFieldsIntoBean(EntityBeanObject eob) throws Exception {

        if ((!ServiceDeskUtil.isSCPLicense() && ((ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isTechnician())))) {
            Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"));

            CMDBApiUtil.getInstance().getCIAttributesData(eob, ciTypeID, Entity.getByName("account"));
            removeUnconfiguredCIField(eob);
        }
        renameUDFHolderName(eob, "ci_accountci_fields", "accountudf_fields");

    }

    /**
     * Uses the "account" entity and the default exclusion list.
     */
    public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount) throws Exception {
        includeAccountFieldsInMap(bnd, map, inlcudeUDFFields, appendAccount, "account");
    }

    /**
     * Excludes ids, timestamps, logos, address parts and status by default. The list is built
     * fresh on each call because the next overload may append to it.
     */
    public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount, String entity) throws Exception {
        ArrayList<String> defaultExcludeList = new ArrayList(Arrays.asList(new String[]
                {"inactive", "accountudf_fields", "has_attachments", "head_logo", "log_logo", "created_time", "lastupdatedtime", "dcmsp", "ciid"
                        , "id", "loginurl", "default_site",
                        "doornumber", "city", "state", "landmark", "postalcode", "country", "street","status"}));

        includeAccountFieldsInMap(bnd, map, inlcudeUDFFields, appendAccount, entity, defaultExcludeList);
    }

    /**
     * Fills map with ${account.…} placeholder keys and display names for account or subaccount
     * fields; any other entity name falls back to "account". Collection and internal fields are
     * skipped, and names in the exclusion list are left out. Under SCP, UDF holder fields expand
     * into their dynamic fields when requested. The MSP CI attributes are added at the end by
     * includeAccountUDFFieldsInMap.
     */
    public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount, String entity, ArrayList<String> excludeList) throws Exception {
        if (!"account".equalsIgnoreCase(entity) && !"subaccount".equalsIgnoreCase(entity)) {
            entity = "account";
        }
        Entity accEntity = Entity.getByName(entity);
        List<Field> accFields = EntityFields.getFields(accEntity);

        if (excludeList == null) {
            excludeList = new ArrayList<>();
        }

        if (ServiceDeskUtil.isSCPLicense()) {
            // A list passed in by the caller is extended in place, so it comes back with the SCP
            // fields appended.
            excludeList.addAll(getUnWantedFieldsForSCP(entity));
        }


        for (Field field : accFields) {
            if (field.isCollection() || field.isInternal()) {
                continue;
            }
            // Under SCP with UDFs requested, the continue keeps the holder itself out of the map,
            // whatever the exclusion list says. Otherwise the holder falls through to the
            // exclusion check.
            if (ServiceDeskUtil.isSCPLicense() && field.isUDFFieldHolder() && inlcudeUDFFields) {
                Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                for (Field udfField : udfFields.values()) {
                    map.put(getAccountFieldKey(udfField), getAccountFieldDisplayName(bnd, false, udfField));
                }
                continue;//Note: continue will work only for SCP
            }

            String fieldName = field.getName();
            if (excludeList.contains(fieldName)) {
                continue;
            }

            map.put(getAccountFieldKey(field), getAccountFieldDisplayName(bnd, appendAccount, field));
        }
        // includeAccountUDFFieldsInMap adds entries only when the MSP license check passes.
        if (inlcudeUDFFields) {
            includeAccountUDFFieldsInMap(map);
        }

    }

    private String getAccountFieldKey(Field field) throws Exception {
        //Builds the ${account...} placeholder key for the field; dynamic fields go under accountudf_fields
        String key = "${account.";
        if (field.isDynamicField()) {
            key += "accountudf_fields.";
        }
        key += field.getName();
        // Dates point at their display_value and referenced fields at their name. For example, a
        // date field created_time gives ${account.created_time.display_value}, account_manager as
        // a referenced field gives ${account.account_manager.name}, and a dynamic field
        // udf_sline_4 gives ${account.accountudf_fields.udf_sline_4}.
        if (FieldType.DATETIME == field.getFieldType()) {
            key = key + ".display_value";
        } else if (FieldType.REFERED_FIELD == field.getFieldType()) {
            key = key + ".name";
        }
        key = key + "}";

        return key;
    }

    /**
     * Builds a field's label. With appendAccount, the bundle's account word and a space prefix
     * every field except name and account_manager. Dynamic fields use their display key text as
     * is, fields without a display key use their raw name, and others look the key up in the
     * bundle. A key missing from the bundle makes ResourceBundle.getString throw
     * MissingResourceException.
     */
    private String getAccountFieldDisplayName(ResourceBundle bnd, boolean appendAccount, Field field) throws Exception {
        String fieldName = field.getName();
        String displayname = appendAccount && !"name".equalsIgnoreCase(fieldName) && !"account_manager".equalsIgnoreCase(fieldName) ? bnd.getString("sdp.msp.common.account") + " " : "";
        if (field.isDynamicField()) {
            fieldName = field.getDisplayKey();
        }
        displayname += (field.getDisplayKey() == null || field.isDynamicField()) ? fieldName : bnd.getString(field.getDisplayKey());
        return displayname;
    }

    /**
     * Returns true when only configured fields should be shown. That is the case when conf_fields
     * is true in the input JSON or in list_info, when the convenience operation is get_conffields
     * or info, or when a non-system user lacks ViewAccounts but has ViewAccountInfo. Missing input
     * data is treated as empty JSON so the checks do not throw.
     */
    public boolean showOnlyConfiguredFields(APIRequest apiRequest) throws Exception {
        JSONObject inputJson = new JSONObject();
        if (apiRequest.inputData != null) {
            if (apiRequest.inputData.getInputJSON() != null) {
                inputJson = apiRequest.inputData.getInputJSON();
            }
        }

        if (inputJson.has("conf_fields") && inputJson.getBoolean("conf_fields")) {
            return true;
        }
        JSONObject listInfoJson = new JSONObject();
        if (apiRequest.inputData != null) {
            if (apiRequest.inputData.getListInfoJSON() != null) {
                listInfoJson = apiRequest.inputData.getListInfoJSON();
            }
        }
        if (listInfoJson.has("conf_fields") && listInfoJson.getBoolean("conf_fields")) {
            return true;
        }
        if (!"get_conffields".equalsIgnoreCase(apiRequest.convenienceOperationName) && !"info".equalsIgnoreCase(apiRequest.convenienceOperationName)) {

            if (!(ServiceDeskUtil.getInstance().isSystemUserInAPI()) && !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId)) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo", apiRequest.userId)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds a new site bean for an account's default site from siteObj's name and optional
     * region, with setting modes from the DefaultSiteSettings global config. A blank, missing or
     * "referAccountsDefaultSite" value becomes "refer". Holidays, technicians, groups and sla
     * always share the config mode. With "refer", departments and operational_hours both get
     * "custom". With "copy", departments get copy and operational_hours get refer. Any other value
     * applies to all six settings.
     */
    public EntityBeanObject getSiteEobForDefaultSite(JSONObject siteObj) throws Exception {
        String defSiteConf = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings", "SiteSettings");
        if (defSiteConf == null || "".equals(defSiteConf.trim()) || "referAccountsDefaultSite".equalsIgnoreCase(defSiteConf)) {
            defSiteConf = "refer";
        }

        EntityBeanObject siteeob = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
        // getString throws when siteObj has no name.
        siteeob.put("name", siteObj.getString("name"));

        if (siteObj.has("region")) {
            EntityBeanObject regionJson = EntityBeanObject.getNewBeanObject(Entity.getByName("region"),
                    siteObj.getJSONObject("region"));
            siteeob.put("region", regionJson);
        }

        JSONObject settingsJson = new JSONObject();
        JSONObject modeJson = new JSONObject();
        modeJson.put("mode", defSiteConf);
        settingsJson.put("holidays", modeJson);
        settingsJson.put("technicians", modeJson);
        settingsJson.put("groups", modeJson);
        settingsJson.put("sla", modeJson);

        // modeJson is reassigned rather than changed, so the keys already put keep the config
        // mode.
        if ("refer".equalsIgnoreCase(defSiteConf)) {
            modeJson = new JSONObject();
            modeJson.put("mode", "custom");
        }

        settingsJson.put("departments", modeJson);

        if ("copy".equalsIgnoreCase(defSiteConf)) {

            modeJson = new JSONObject();
            modeJson.put("mode", "refer");
        }

        settingsJson.put("operational_hours", modeJson);

        siteeob.put("settings", settingsJson);

        return siteeob;
    }

    /**
     * True only for a sub-request that adds a site through the parent's default_site field while
     * the parent request adds an account. Every other case returns false at the first check that
     * fails. The casts to SubApiRequest come after the isSubRequest check.
     */
    public boolean isRequestForDefaultSiteCreation(APIRequest apiRequest) throws Exception {
        if (!apiRequest.isSubRequest()) {
            return false;
        }
        if (apiRequest.operation != EntityOperation.ADD) {
            return false;

        }

        if (!"site".equalsIgnoreCase(apiRequest.entity.getName())) {
            return false;
        }

        if (!((APIRequest.SubApiRequest) apiRequest).parentField.getName().equalsIgnoreCase("default_site")) {
            return false;
        }

        APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
        if (parentRequest.operation != EntityOperation.ADD) {
            return false;
        }
        if (!"account".equalsIgnoreCase(parentRequest.entity.getName())) {
            return false;
        }

        return true;
    }
    /*
    * Checks whether the request is for super user group creation, marked by the "isSuperGroup" transient value.
    * Always false under the SCP license.
    * */
    public boolean isRequestForSuperUserGroupCreation(APIRequest apiRequest) throws Exception {
        if(ServiceDeskUtil.isSCPLicense()){
            return false;
        }
        // A missing transient value counts as false.
        Boolean isSuperGroup = (Boolean) apiRequest.getTransientValue("isSuperGroup");
        return isSuperGroup != null && isSuperGroup;
    }


    /**
     * Moves the value under fieldToBeReplaced to replaceWith, overwriting any value already there.
     * This happens only under MSP and when the request is not internal. A missing request in
     * APIContext counts as not internal.
     */
    public void renameUDFHolderName(EntityBeanObject eob, String fieldToBeReplaced, String replaceWith) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.isInternalReq) {
            return;
        }
        if (ServiceDeskUtil.isMSPLicense()) {
            if (eob.has(fieldToBeReplaced)) {
                eob.put(replaceWith, eob.get(fieldToBeReplaced));
                eob.remove(fieldToBeReplaced);
            }
        }
    }

    /**
     * Uses encoded replacement by default.
     */
    public String replaceAccountDollarVariables(String data, EntityBeanObject accEob) throws Exception {
        return replaceAccountDollarVariables(data, accEob, true);
    }

    /**
     * Hands placeholder replacement to the account entity's handler only when data holds an
     * ${account. placeholder and the bean is present and non-empty. Otherwise data is returned
     * unchanged. data must not be null, since contains is called on it first.
     */
    public String replaceAccountDollarVariables(String data, EntityBeanObject accEob, boolean encode) throws Exception {
        if (data.contains("${account.") && accEob != null && !(accEob == JSONObject.NULL || accEob.isEmpty())) {
            DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) Entity.getByName("account").getHandlerInstance();
            return defaultEntityHandler.replaceVariables(accEob.getId(), data, accEob, encode);
        }
        return data;
    }

    public String replaceAccountDollarVariables(String data, Long accId) throws Exception {
        return replaceAccountDollarVariables(data, accId, true);
    }

    /**
     * The placeholder check comes first so the account GET in getAccountEntityBeanFromAccountId
     * runs only when the text needs it.
     */
    public String replaceAccountDollarVariables(String data, Long accId, boolean encode) throws Exception {
        if (data.contains("${account.")) {
            return replaceAccountDollarVariables(data, getAccountEntityBeanFromAccountId(accId), encode);
        }
        return data;
    }

    /**
     * Fetches the account through the GET API as the system user. A null id, a failed call or a
     * result without "account" gives null.
     */
    public EntityBeanObject getAccountEntityBeanFromAccountId(Long accId) throws Exception {
        EntityBeanObject accEob = null;
        if (accId != null) {
            APIRequest newapirequest = SDPAPIUtil.invokeGetAPI("account", accId, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null);//No I18N
            if (SDPAPIUtil.isAPICallSuccessfull(newapirequest)) {
                accEob = (EntityBeanObject) newapirequest.er.getResultJSON(EntityOperation.GET).optJSONObject("account");
            }
        }
        return accEob;
    }

    /**
     * Finds the account behind a problem, change, project, purchase request (through its site),
     * purchase order or contract, then replaces the placeholders. Other modules, or an account
     * that cannot be found, leave data unchanged. Text without an ${account. placeholder skips all
     * lookups.
     */
    public String replaceAccountDollarVariables(String data, String module, Long moduleId) throws Exception {
        if (data.contains("${account.")) {
            Long accId = null;

            if ("problem".equalsIgnoreCase(module) || "change".equalsIgnoreCase(module)) {
                accId = MSPDeskUtil.getInstance().getEntityAccountID(module, moduleId);
            } else if ("project".equalsIgnoreCase(module)) {
                accId = MSPProjectConfigUtil.getInstance().getProjectAccountID(moduleId);
            } else if ("purchase_request".equalsIgnoreCase(module)) {
                Long siteID = MSPPurchaseRequestRepository.getInstance().getPurchaseRequestSiteId(moduleId);
                accId = AccountUtil.getInstance().getAccountForSite(siteID);
            } else if ("purchase_order".equalsIgnoreCase(module)) {
                accId = MSPDeskUtil.getInstance().getPOAccountId(moduleId);
            } else if ("contract".equalsIgnoreCase(module)) {
                accId = MSPContractUtil.getInstance().getContractAccountID(moduleId);
            }
            if (accId != null) {
                return replaceAccountDollarVariables(data, accId);
            }
        }
        return data;
    }


    /**
     * topic_group keeps its accounts under "accounts"; every other entity uses
     * "associated_accounts".
     */
    private String getAccountFieldName(String entityName) throws Exception {
        String retutnValue = "associated_accounts";
        if ("topic_group".equalsIgnoreCase(entityName)) {
            retutnValue = "accounts";
        }
        return retutnValue;
    }

    /**
     * For web-client requests, fetches the entity named by the ref_entity and ref_entity_id params
     * as the current user. Its account ids are stored as the transient
     * "ref_entity_associated_accounts" for handleResponseForAccountComponent. Only the first value
     * of each param is used.
     */
    public void setTransObjectForAccountComponent(APIRequest apiRequest) throws Exception {
        if (!apiRequest.isFromWebClient()) return;


        //Reads "ref_entity" and "ref_entity_id" from the request params
        //and stores the accounts associated to that entity as transient for later use

        if (apiRequest.inputData == null || apiRequest.inputData.getParams() == null) {
            return;
        }
        Map<String, String[]> params = apiRequest.inputData.getParams();

        if (!params.containsKey("ref_entity") || !params.containsKey("ref_entity_id")) {
            return;
        }
        String ref_entity = params.get("ref_entity")[0].toString();

        // A non-numeric id throws NumberFormatException here.
        Long ref_entity_id = Long.parseLong(params.get("ref_entity_id")[0].toString());

        /**
         * Get All accounts associated to the ref_entity
         */
        APIRequest ref_request = SDPAPIUtil.invokeGetAPI(ref_entity, ref_entity_id, null, apiRequest.userId, false, true, false, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(ref_request)) {
            throw new SDPAPIException(4004);
        }
        JSONObject ref_json = ref_request.er.getResultJSON(EntityOperation.GET).optJSONObject(ref_entity);
        // getJSONArray throws if the fetched entity lacks its account field; an empty array stores
        // nothing.
        JSONArray accArray = ref_json.getJSONArray(getAccountFieldName(ref_entity));
        if (accArray.isEmpty()) {
            return;
        }
        ArrayList<Long> accIds = new ArrayList<>();
        for (Object accObj : accArray) {
            JSONObject accJsonObj = (JSONObject) accObj;
            Long accId = accJsonObj.getLong("id");
            accIds.add(accId);
        }
        apiRequest.setTransientValue("ref_entity_associated_accounts", accIds);
    }

    /**
     * On list GETs from the web client, flags each account with is_account_associated, true when
     * its id is among the ids stored earlier by setTransObjectForAccountComponent. Example: stored
     * [3, 5] marks account 5 true and account 7 false. Without stored ids, the bean is left alone.
     */
    public void handleResponseForAccountComponent(EntityBeanObject entityJson, APIRequest apiRequest) throws Exception {

        if (!apiRequest.isFromWebClient()) return;
        if (apiRequest.authInfo != null && apiRequest.authInfo.isGetList && apiRequest.getTransientValue("ref_entity_associated_accounts") != null) {
            ArrayList<Long> accIds = (ArrayList<Long>) apiRequest.getTransientValue("ref_entity_associated_accounts");
            Long id = entityJson.getId();
            entityJson.put("is_account_associated", accIds.contains(id));
        }
    }

    /**
     * On web-client updates, turns an account_diff of added and removed ids into the full account
     * list that the entity's field expects. New stubs for added ids come first, followed by the
     * old accounts that were not removed; for example old [1, 2], added [3] and removed [2] give
     * [3, 1]. account_diff is then removed from the bean. An added id already in the old list is
     * not deduplicated. An empty diff returns early and leaves the account_diff key in place.
     */
    public void handleDiffForAccountComponent(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (!apiRequest.isFromWebClient()) return;
        if (apiRequest.operation != EntityOperation.UPDATE) return;
        if (newBean.has("account_diff") && !newBean.isNull("account_diff")) {

            // A non-object account_diff is rejected with an SDPAPIException.
            if (!(newBean.get("account_diff") instanceof JSONObject)) {
                throw new SDPAPIException(4001, "account_diff");
            }

            JSONObject accDiffObj = newBean.getJSONObject("account_diff");
            if (accDiffObj.isEmpty()) return;

            String accFieldName = getAccountFieldName(apiRequest.entity.getName());

            // oldBean must hold the field as a JSON array; each element is later cast to
            // EntityBeanObject.
            JSONArray oldAccsArr = oldBean.getJSONArray(accFieldName);
            JSONArray modifiedAccsArr = new JSONArray();

            if (accDiffObj.has("added_accounts") && !accDiffObj.isNull("added_accounts")) {
                JSONArray addedAccsArr = accDiffObj.getJSONArray("added_accounts");
                Entity accEntity = Entity.getByName("account");
                for (int i = 0; i < addedAccsArr.length(); i++) {
                    Long id = addedAccsArr.getLong(i);
                    EntityBeanObject addedAccObj = EntityBeanObject.getNewBeanObject(accEntity);
                    addedAccObj.put("id", id);
                    modifiedAccsArr.put(addedAccObj);
                }

            }

            List removedAccIds = new ArrayList<Long>();
            if (accDiffObj.has("removed_accounts") && !accDiffObj.isNull("removed_accounts")) {
                JSONArray removedAccArr = accDiffObj.getJSONArray("removed_accounts");
                for (int i = 0; i < removedAccArr.length(); i++) {
                    removedAccIds.add(removedAccArr.getLong(i));
                }
            }

            for (int i = 0; i < oldAccsArr.length(); i++) {
                EntityBeanObject accObj = (EntityBeanObject) oldAccsArr.getJSONObject(i);
                Long id = accObj.getLong("id");
                if (!removedAccIds.contains(id)) {
                    modifiedAccsArr.put(accObj);
                }
            }
            newBean.remove("account_diff");
            newBean.put(accFieldName, modifiedAccsArr);
        }
    }

    /**
     * Limits the query to the caller's accounts unless there is no request, the caller is the
     * system user, or canUserViewAll allows everything. The mapping table is joined onto the
     * parent table when the query lacks it, and the account criterion is then ANDed into the
     * query's criteria.
     */
    public void applyAccountScopeForAPI(APIRequest apiRequest, SelectQuery query, String parentTable, String parentTableColumn,
                                        String accountMappingTable, String accountMappingTableColumn, String accountColumn) throws Exception {
        if (apiRequest == null ||
                ServiceDeskUtil.getInstance().getSystemUser(
                ).equals(
                        apiRequest.userId) || MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
            return;
        }

        if (!query.getTableList().contains(Table.getTable(accountMappingTable))) {
            query.addJoin(new Join(parentTable, accountMappingTable,
                    new String[]{parentTableColumn}, new String[]{accountMappingTableColumn}, 2));
        }

        if (query.getTableList().contains(Table.getTable(accountMappingTable))) {
            Criteria criteria = getAccountScopeCriteriaForAPI(apiRequest, accountMappingTable, accountColumn, query.getCriteria());
            if (criteria != null) {
                query.setCriteria(criteria);
            }

        }

    }

    /**
     * Adds a criterion on accountColumn of the mapping table built from the user's read-only
     * account set, ANDed onto any existing criteria. The system user and users who can view all
     * get the passed criteria back unchanged, which may be null. apiRequest must not be null,
     * since userId is read without a check.
     */
    public Criteria getAccountScopeCriteriaForAPI(APIRequest apiRequest, String accountMappingTable, String accountColumn, Criteria criteria) throws Exception {
        //Restricts the criteria to the accounts of the user
        Criteria accCrit;
        if (!ServiceDeskUtil.getInstance().getSystemUser(
        ).equals(
                apiRequest.userId) && !MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
            Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId);

            accCrit = new Criteria(Column.getColumn(accountMappingTable, accountColumn), userAccs.toArray(), 8);
            if (criteria != null) {
                criteria = criteria.and(accCrit);
            } else {
                criteria = accCrit;
            }

            return criteria;
        }
        return criteria;
    }

    public boolean isInactiveAccountBean(EntityBeanObject accBean) throws Exception {
        //SCP uses the inactive field, otherwise status.is_active is used
        if (ServiceDeskUtil.isSCPLicense()) {
            // Missing or null fields count as active and fall through to false; for example a
            // non-SCP status {is_active: false} returns true.
            if (accBean.has("inactive") && !accBean.isNull("inactive")) {
                return accBean.getBoolean("inactive");
            }
        } else {
            if (accBean.has("status") && !accBean.isNull("status")) {
                JSONObject statusJson = accBean.getJSONObject("status");
                if (statusJson.has("is_active") && !statusJson.isNull("is_active")) {
                    return !statusJson.getBoolean("is_active");
                }
            }
        }
        return false;
    }

}
