/*
 * Extends the generic work-order API handler with account, contract and billing behaviour by
 * overriding hooks that the parent calls during authorization, JSON conversion, list filtering,
 * deletion, history recording and operation dispatch. Most overrides either adjust what the parent
 * produces (criteria, beans, history diffs) or add a step before or after delegating to super.
 * handleOldFormat rewrites stored criteria that name account, contract, billing-status and tag
 * columns by table alias into field-based criteria, translating legacy country names through
 * OLDVSNEWCOUNTRYNAMES. Three convenience operations are routed to MSPWOConvenienceOpUtil after
 * passing isAuthorized through validateConvenienceOperation. Thread-local state is touched in two
 * places: the helpdesk id in MDHThreadLocal during old-format conversion, and a template flag in
 * MSPCustomThreadLocal around getDynamicFields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorkOrderHandler extends WorkOrderHandler {

    private static Logger logger = Logger.getLogger(MSPWorkOrderHandler.class.getName());

    /**
     * Maps country names as written in old-format criteria values to the names compared against
     * CountryDefinition.NAME. handleOldFormat's COUNTRY branch looks values up here and passes any
     * value without a key through unchanged, so "USA" becomes "United States" while "India" stays
     * "India".
     */
    public static final HashMap OLDVSNEWCOUNTRYNAMES = new HashMap();
    static{
    	OLDVSNEWCOUNTRYNAMES.put("Bosnia","Bosnia and Herzegovina");
    	OLDVSNEWCOUNTRYNAMES.put("BurkinaFaso","Burkina Faso");
    	OLDVSNEWCOUNTRYNAMES.put("CostaRica","Costa Rica");
    	OLDVSNEWCOUNTRYNAMES.put("DominicanRepublic","Dominican Republic");
    	OLDVSNEWCOUNTRYNAMES.put("Macau","Macao");
    	OLDVSNEWCOUNTRYNAMES.put("MarshallIslands","Marshall Islands");
    	OLDVSNEWCOUNTRYNAMES.put("NewZealand","New Zealand");
    	OLDVSNEWCOUNTRYNAMES.put("PuertoRico","Puerto Rico");
    	OLDVSNEWCOUNTRYNAMES.put("SanMarino","San Marino");
    	OLDVSNEWCOUNTRYNAMES.put("SaudiArabia","Saudi Arabia");
    	OLDVSNEWCOUNTRYNAMES.put("SouthAfrica","South Africa");
    	OLDVSNEWCOUNTRYNAMES.put("SouthKorea","South Korea");
    	OLDVSNEWCOUNTRYNAMES.put("SriLanka","Sri Lanka");
    	OLDVSNEWCOUNTRYNAMES.put("U.A.E","United Arab Emirates");
    	OLDVSNEWCOUNTRYNAMES.put("USA","United States");
    }
    
    public MSPWorkOrderHandler(Entity entity) {
        super(entity);
    }

    /**
     * Denies access outright when the request reaches this entity through the accountcontract
     * field and the user lacks permission to view associated billing contracts. In every other
     * case the parent's role check decides. validateConvenienceOperation also routes through this
     * method, so the same gate applies to convenience operations.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{

        if (info.referringField != null && "accountcontract".equals(info.referringField.getName()) &&
                ! MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract() ){
            return false;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * Marks the converted bean as eligible for request contracts only when the work order id and
     * its account id are both known, the account has a last work order id other than -1, and this
     * work order's id is strictly greater. For example, with a last account work order of 100,
     * order 105 gets true, while order 100 or 90 keeps the false set before the check.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception {
        MSPWorkOrder woBean=(MSPWorkOrder)super.convertToJSON(apiRequest,dobj);
        Long workOrderAccountId = woBean.getAccountID();
        Long workOrderId = woBean.getWorkOrderID();
        woBean.setIsRequestContractApplicable(false);
        if(workOrderId != null && workOrderAccountId != null){
            Long lastAccountWorkOrderId = MSPBillingUtil.getInstance().getLastAccountWorkOrderId(workOrderAccountId);
            if(lastAccountWorkOrderId != -1){
                if(workOrderId > lastAccountWorkOrderId){
                    woBean.setIsRequestContractApplicable(true);
                }
            }
        }
        return woBean;
    }
    /**
     * Rewrites a list-view criterion whose table alias resolves to AccountDefinition so that it
     * targets the same column under the table name account_AccountDefinition, and records
     * "account" in filterFields. For example, a criterion on alias ad, column ORG_NAME, becomes
     * one on account_AccountDefinition.ORG_NAME with the original value and comparator. Criteria
     * on any other table go to the parent unchanged.
     */
    @Override
    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields) throws Exception{
        Criteria crit = null;
        Column criteriaColumn = simpleCriteria.getColumn();
        int comparator = simpleCriteria.getComparator();
        Object value = simpleCriteria.getValue();

        String tableAlias = criteriaColumn.getTableAlias();
        String columnName = criteriaColumn.getColumnName();
        String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);

        if(tableName.equals("AccountDefinition")){
            //Handling account fields
            filterFields.put("account");

            String referencedTableName = "account_"+tableName;
            Column modifiedColumn = Column.getColumn(referencedTableName, columnName);

            crit = new Criteria(modifiedColumn, value, comparator,false);
        }else{
            crit = super.getModifiedCriteria(listViewSQ, simpleCriteria, customViewSQ, filterFields);
        }
        return crit;
    }

    /**
     * Adds the WorkOrderAccountMapping and WorkorderToContract joins after the parent's default
     * joins, so every new work-order query built through this handler carries the account mapping
     * and contract tables.
     */
    @Override
    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) {
        super.addDefaultJoinsForNewQuery(woTransObj);
        woTransObj.addJoinTables("WorkOrderAccountMapping");
        woTransObj.addJoinTables("WorkorderToContract");
    }

    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria){

        // When the caller asks to exclude trashed entities but the current list view uses the
        // UNAPPROVED filter, the parent is called with false instead. Requests without input data
        // or list info keep the caller's flag as given.
        if(excludeTrashCriteria){
            InputData input = APIContext.getAPIRequest().inputData;
            if(input != null && input.listInfoObj != null && "UNAPPROVED".equals(input.listInfoObj.getFilterName())){
                excludeTrashCriteria = false;
            }
        }
        return super.getCriteriaForTrashEntities(excludeTrashCriteria);
    }
     /**
     * when delete request is invoked associated consumed units entries are removed.
     */

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception{

        // Consumed units are removed only when the work order's transient object flags an internal
        // schedule direct delete and the loaded DataObject contains WorkorderToContract rows.
        // Other deletes go straight to the parent. The removal is done before the parent's delete
        // runs.
        Long woID = apiRequest.entityId;
        WorkOrderTransientObject woTransObj =  MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();

        if(isInternalDirectDelete && entityDO.containsTable("WorkorderToContract") ) {  // remove associated consumed units entries
            MSPBillingUtil.getInstance().removeConsumedUnitsForRequest(woID, MSPBillingUtilStub.ActionOnWorkOrder.DELETE);
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield,InputData inputData) {
        // Only inputs carrying a "for" parameter are special-cased here. Everything else, and any
        // field pair not matched below, falls through to the parent. In the two business-rule
        // field_update contexts, the accountcontract name child is forced in, while other
        // accountcontract children are still left to the parent to decide.
        if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
            String forParam = inputData.getInputJSON().optString("for");
            if ("incident_request_business_rule.field_update".equals(forParam) || "service_request_business_rule.field_update".equals(forParam)) {
                if ("accountcontract".equals(f.getName()) && ("name".equals(childfield.getName()))) { // In account contract we need only name field in rules screen
                    return true;
                }
            }
            else if ("request_custom_trigger.criteria".equals(forParam) || "incident_request_business_rule.criteria".equals(forParam) || "service_request_business_rule.criteria".equals(forParam)
                    || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam) || "request_timer.criteria".equals(forParam)
                    || "note_business_rule.criteria".equals(forParam) || "note_custom_trigger.criteria".equals(forParam) || "notification_business_rule.criteria".equals(forParam)
                    || "notification_custom_trigger.criteria".equals(forParam) || "approval_level_custom_trigger.criteria".equals(forParam) || "approval_custom_trigger.criteria".equals(forParam)) {
                // In the criteria contexts, requester status and is_point_of_contact are forced
                // in. A requester field with any other child does not return here; it continues
                // into the later branches and, failing those, reaches the parent.
                if ("requester".equals(f.getName()) && ("status".equals(childfield.getName()) || "is_point_of_contact".equals(childfield.getName()))) {
                    return true;
                }
                else if (ServiceDeskUtil.isMSPLicense() && "account".equals(f.getName()) && ("country".equals(childfield.getName()) ||
                        "account_group".equals(childfield.getName()) && ("request_custom_trigger.criteria".equals(forParam) || "incident_request_business_rule.criteria".equals(forParam) || "service_request_business_rule.criteria".equals(forParam)
                        || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam) || "request_timer.criteria".equals(forParam)))) {
                    // Because && binds tighter than ||, the condition accepts account country in
                    // every criteria context listed above when isMSPLicense is true. account_group
                    // is accepted only in the six request contexts: custom trigger, both business
                    // rules, pre rule, post rule and timer.
                    return true;
                }
                else if ("accountcontract".equals(f.getName())) {
                    // For accountcontract in criteria contexts the answer is final. Only
                    // serviceplan, name, contract_number, is_active_contract and
                    // block_further_usage are included, and the parent is not consulted.
                    return "serviceplan".equals(childfield.getName()) || "name".equals(childfield.getName()) || "contract_number".equals(childfield.getName()) || "is_active_contract".equals(childfield.getName()) || "block_further_usage".equals(childfield.getName());
                }
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        // Only worklog_additional_cost_items children are adjusted, and the caller's partial
        // object is mutated. id is removed even when no InternalReference is present, so the
        // parent gets no id to diff. InternalReference is taken out before the parent computes
        // diffs and appended afterwards as a FieldDiff with an empty old value. For example, a
        // value of "PO-7" yields a diff from "" to "PO-7".
        if ("worklog_additional_cost_items".equals(entityObj.getName()) && partialObj != null) {
            partialObj.remove("id");        // primary field id need not to be shown in history msg
            if (partialObj.has("InternalReference")) {
                Object value  = partialObj.get("InternalReference");
                partialObj.remove("InternalReference");
                List<FieldDiff> historyDiffValues  =  super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
                historyDiffValues.add(new FieldDiff("InternalReference", "", value));
                return historyDiffValues;
            }
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field) {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        if("worklog_additional_cost_items".equals(entityName)) {
            columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
            return columnName;
        }
        return super.getColumnNameForHistoryDiff(field);
    }

    @Override
    protected boolean isHistoryNeededForMSPChilds(Entity childEntity) {
        // Forces history for worklog_additional_cost_items children regardless of the parent's
        // answer; other child entities follow the parent.
        if(childEntity.getName().equals("worklog_additional_cost_items")) {
            return true;
        }
        return super.isHistoryNeededForMSPChilds(childEntity);
    }

    @Override
    protected Criteria getCriteriaForTrashFilter(){

        // In the TRASH list view, the parent's trash criterion is narrowed with an AND on
        // SDUser.STATUS against UNAPPROVED using comparator 1. Other filters, or a request without
        // list info, get the parent's criterion as is.
        Criteria sdpCrit=super.getCriteriaForTrashFilter();
        InputData input = APIContext.getAPIRequest().inputData;
        if(input != null && input.listInfoObj != null && "TRASH".equals(input.listInfoObj.getFilterName())){
            return sdpCrit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED",1));
        }
        return sdpCrit;
    }
    

    @Override
    protected Criteria handleOldFormat(Criteria c) throws Exception {

        // Translates a criterion saved in the older alias-based format into the field-based form.
        // The column alias and table alias together pick a branch, the column is rebuilt on its
        // real table, and getCriteriaForField wraps it in the work-order field that reaches that
        // table, with comparator 8. Unmatched pairs, and every rebuilt criterion except the tags
        // one, still pass through the parent's handleOldFormat at the end.
        Column col= c.getColumn();
        String colAlias = col.getColumnAlias();
        String tabAlias = col.getTableAlias();

        // Null aliases become empty strings so the equals checks below need no null tests; an
        // empty alias simply matches no branch.
        colAlias = colAlias==null?"":colAlias;
        tabAlias = tabAlias==null?"":tabAlias;


        // The current helpdesk id is saved and cleared from MDHThreadLocal for the duration of the
        // conversion. It is put back before each of the two returns, so the caller's thread sees
        // the same helpdesk afterwards.
        Long currentHelpDeskId = (Long)MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId(null);

        String fieldName = null;
        String columnName = col.getColumnName();
        // Each account branch keeps the original column name, value and comparator but moves the
        // column onto the account-side table (AccountDefinition, AaaPostalAddress or
        // AaaContactInfo) and wraps it under the work order's account field. For example, ORG_NAME
        // on alias ad becomes AccountDefinition.ORG_NAME nested in account.
        if (colAlias.equals("ORG_NAME") && tabAlias.equals("ad")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AccountDefinition",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if (colAlias.equals("CITY") && tabAlias.equals("acc_post")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaPostalAddress",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
		else if (colAlias.equals("COUNTRY") && tabAlias.equals("acc_post")) {
            // Country is matched on CountryDefinition.NAME. Single values under comparators 0 and
            // 1 are renamed through OLDVSNEWCOUNTRYNAMES. Comparators 8 and 9 carry a String array
            // that is renamed element by element, so {"USA","India"} becomes {"United
            // States","India"}. Any other comparator keeps the value untouched.
            Column col2 = c.getColumn();
            col2 =Column.getColumn("CountryDefinition","NAME");
            if (c.getComparator() == 0 || c.getComparator() == 1 ) {
                String country = (String)c.getValue();
                if(OLDVSNEWCOUNTRYNAMES.containsKey(country)) {
                        country = (String)OLDVSNEWCOUNTRYNAMES.get(country);
	            }
    		    c = new Criteria(col2,country,c.getComparator());
            }
            else if (c.getComparator() == 8 || c.getComparator() == 9) {
            	String[] countriesVal = (String[])c.getValue();
            	ArrayList countries = new ArrayList();
                for (int i=0; i<countriesVal.length; i++) {
                    String country = countriesVal[i];
                    if(OLDVSNEWCOUNTRYNAMES.containsKey(country)) {
                        countries.add(OLDVSNEWCOUNTRYNAMES.get(country));
                    }
                    else {
                    	countries.add(country);
                    }
                }
            	c = new Criteria(col2,countries.toArray(),c.getComparator());
            } else {
                c = new Criteria(col2, c.getValue(), c.getComparator());
            }
            // Country needs two wraps: first as the country field of the account entity, then as
            // the account field of this entity, giving the path work order to account to country.
            c = getCriteriaForField(Entity.getByName("account").getFieldByName("country"), c, 8);
            c = getCriteriaForField(this.entity.getFieldByName("account"), c, 8);
        }
		else if (colAlias.equals("DOOR_NO") && tabAlias.equals("acc_post")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaPostalAddress",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
		else if (colAlias.equals("EMAILID") && tabAlias.equals("acc_cont")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaContactInfo",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
		else if (colAlias.equals("FAX") && tabAlias.equals("acc_cont")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaContactInfo",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if (colAlias.equals("LANDLINE") && tabAlias.equals("acc_cont")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaContactInfo",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
		else if (colAlias.equals("POSTALCODE") && tabAlias.equals("acc_post")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaPostalAddress",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
		else if (colAlias.equals("STATE") && tabAlias.equals("acc_post")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaPostalAddress",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
		else if (colAlias.equals("STREET") && tabAlias.equals("acc_post")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaPostalAddress",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
		else if (colAlias.equals("WEB_URL") && tabAlias.equals("acc_cont")) {
            fieldName = "account";
            c = new Criteria(Column.getColumn("AaaContactInfo",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
        }
		else if (colAlias.equals("CONTRACTNAME") && tabAlias.equals("ac")) {
			// Contract name and number go through the accountcontract field, and billing status
			// through billing_status. Each is rebuilt on its own table with the original value and
			// comparator.
			fieldName = "accountcontract";
			c = new Criteria(Column.getColumn("AccountContract",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if (colAlias.equals("CONTRACTNO") && tabAlias.equals("ac")) {
			fieldName = "accountcontract";
			c = new Criteria(Column.getColumn("AccountContract",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if (colAlias.equals("BILLINGSTATUSNAME") && tabAlias.equals("bs")) {
			fieldName = "billing_status";
			c = new Criteria(Column.getColumn("BillingStatus",columnName), c.getValue(), c.getComparator());
            c = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), c, 8);
		}
		else if (colAlias.equals("TAGNAME") && tabAlias.equals("tags")) {
			// Tags are matched with a sub-select. The rebuilt criterion filters Tags by TAGNAME,
			// the subquery selects the matching TAGIDs, and the result compares
			// WorkOrder_Tags.TAGID against that derived column with comparator 8. This branch
			// returns directly without the parent's handleOldFormat, so the helpdesk id is
			// restored just before it.
			Column col1 = c.getColumn();
			String tableName = "Tags";
			col1 = Column.getColumn(tableName,"TAGNAME");
			c = new Criteria(col1, c.getValue(), c.getComparator());
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "TAGID"));
			sq.setCriteria(c);
			DerivedColumn dc = new DerivedColumn("TAGID", sq);
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
			return new Criteria(Column.getColumn("WorkOrder_Tags", "TAGID"), dc, 8);
        }
		MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		return super.handleOldFormat(c);
	}

	/**
	 * Appends to and returns the list passed in rather than a new one. Users holding the
	 * SDAccountManager role get every site key from getUserSites, and anyone else gets the single
	 * site from getUserSite. Ids already in the list are not checked, so duplicates can occur.
	 */
	protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest) throws Exception{


        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
            // an account manager is allowed all the sites of the accounts he is associated with
            Set<Long> userSites = MSPDeskUtil.getInstance().getUserSites(apiRequest.userId).keySet();

            for(Long site: userSites) {
                allowedSiteIDS.add(site);
            }
        }else{
            allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
        }
        return allowedSiteIDS;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Starts from the parent's allowed-values criterion and narrows it by referring field. The
        // parent may return null, so each branch either ANDs onto returnCrit or uses its own
        // criterion alone.
        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);

        InputData inputData = apiRequest.inputData;
        if ("site".equals(referringField.getName())) {
            try {
                // Template-based narrowing of sites applies only to technicians on GET requests
                // whose input has a template object with a non-zero id; optLong yields 0 when id
                // is absent, which skips it. When the template is available to the user and has an
                // account list, allowed sites are limited to those whose
                // AccountSiteMapping.ACCOUNTID is among those accounts.
                if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && apiRequest.operation == EntityOperation.GET && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("template")) {
                    Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
                    if (templateId != 0) {
                        if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)) {
                            ArrayList templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(templateId);
                            if (templateAccounts != null) {
                                Criteria cri = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), (Object) templateAccounts.toArray(), 8);
                                if (returnCrit != null) {
                                    returnCrit = returnCrit.and(cri);
                                } else {
                                    returnCrit = cri;
                                }

                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception in the site narrowing, including a template value that is not a
                // JSON object, is printed and not rethrown. returnCrit then stays as the parent
                // returned it.
                e.printStackTrace();
            }
        }
        else if ("accountcontract".equals(referringField.getName())) {
            // Contract choices are limited to active contracts and, when the referring work order
            // id is known, to contracts of that work order's account.
            Criteria crit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, 0);
            if (referringEntityId != null) {
                Long accountId = MSPDeskUtil.getInstance().getWOAccountId(referringEntityId);
                crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, 0));
            }
            returnCrit =  returnCrit != null ? returnCrit.and(crit) : crit;
        }
        else if ("requester".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && apiRequest.operation.equals(EntityOperation.GET) ) {
            // Users with the ModifyUnapprovedRequester role, on GET, additionally get
            // SDUser.STATUS compared against UNAPPROVED with comparator 1, merged into the
            // existing criterion.
            returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
        }
        return returnCrit;
    }
    /*
     * to get user based request templates
     */
    @Override
    public Map<String, Field> getDynamicFields(Field udfHolder)
            throws Exception {
        try {
            // The flag is raised only while the parent builds dynamic fields and is reset to false
            // in finally, so it is cleared even if the parent throws. A value set by a caller
            // before this call is overwritten with false, not restored.
            MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded", true);
            return super.getDynamicFields(udfHolder);
        } finally {
            MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded", false);
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

        // Each of the three convenience operations is authorization-checked before delegating to
        // MSPWOConvenienceOpUtil. Requests with no convenience name, or any other name, follow the
        // parent's handling.
        String convenienceOperationName = apiRequest.convenienceOperationName;
        if(convenienceOperationName != null) {
            if (convenienceOperationName.equals("associate_contract")) {
                validateConvenienceOperation(apiRequest);
                return MSPWOConvenienceOpUtil.getInstance().associateContractConvenienceOperation(apiRequest);
            }
            else if (convenienceOperationName.equals("markbillability")) {
                validateConvenienceOperation(apiRequest);
                return MSPWOConvenienceOpUtil.getInstance().updateRequestBillability(apiRequest);
            }
            else if (convenienceOperationName.equals("associate_contract_form")) {
                validateConvenienceOperation(apiRequest);
                return MSPWOConvenienceOpUtil.getInstance().getDetailsForAssociateContractForm(apiRequest);
            }
        }
        return super.handleOperation(apiRequest);
    }

    public void validateConvenienceOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Builds the AuthInfo for this custom operation and runs it through this class's
        // isAuthorized with no roles and no bean, so the accountcontract permission gate applies.
        // Failure raises SDPAPIException with code 4002.
        AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo,apiRequest.convenienceOperationName,false);
        if (!isAuthorized(info, null, null, apiRequest)) {
            throw new SDPAPIException(4002);
        }
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // The parent's history is written first. For request_signoff children, an extra work-order
        // history entry of type SIGNOFF is then built in its own DataObject, carrying the sign-off
        // comments when present and a diff on REQUESTERID.
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        String childEntityName = childEntity.getName();
        if (childEntityName.equals("request_signoff")) {
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Long requesterid = (Long) childDO.getRow("WorkOrderSignoff").getLong("REQUESTERID");
            String comments = null;
            if (!childObj.isNull("comments")) {
                comments = childObj.getString("comments");
            }
            MSPBillingUtil.getInstance().addHistory(parentId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), historyDO, comments, "SIGNOFF");
            // The diff row takes HISTORYID from the WorkOrderHistory row in historyDO, so it must
            // follow addHistory, the only earlier call given historyDO. Both rows are then
            // persisted together by the add call after it.
            MSPBillingUtil.getInstance().createWOHistoryDiffRow(historyDO, historyDO.getRow("WorkOrderHistory").get("HISTORYID"), "REQUESTERID", String.valueOf(requesterid));
            ResourcesUtil.getInstance().add(historyDO);
        }
    }
}
