/*
 * Serves the account contract entity of the v3 API by extending the base admin handler. It gates
 * access per request context, trims metadata and response fields according to the contract's
 * service plan, and runs the custom operations recalculate_cost, associate_requests, terminate,
 * topup and filters. The constructor fills fixed field-name lists that getMetaInfoFor,
 * includeFieldInMetainfo and getList read to decide which fields each context shows. convertToJSON
 * expands notification references and strips plan-irrelevant fields from each contract.
 * getBaseCriteriaForAllowedValues and applyAccountRestriction limit picker lookups to the caller's
 * accounts, and most billing facts come from MSPBillingUtil keyed by the contract id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountContractHandler extends AdminEntityHandler {

	/**
	 * Fills the per-context field lists. The instance field initializers declared further down run
	 * after super(entity) returns and before these adds, so the lists already exist here.
	 */
	public AccountContractHandler(Entity entity) {
		super( entity );

		/*removeList is like remove account;if a field is there in removeList,it wont be shown for that particular
		    view.If we include a field in accountinfolistview,accountdetailslistview then it would be shown for
		    that particular view*/
		removableListViewAndDetailsMetaInfoFields.add("post_expiry_notify");
		removableListViewAndDetailsMetaInfoFields.add("pre_expiry_notify");
		removableListViewAndDetailsMetaInfoFields.add("bill_notify");
		removableListViewAndDetailsMetaInfoFields.add("usage_notify");
		removableListViewAndDetailsMetaInfoFields.add("bill_unclosed");
		removableListViewAndDetailsMetaInfoFields.add("report_date_format");
		removableListViewAndDetailsMetaInfoFields.add("usage_notify_limit");
		removableListViewAndDetailsMetaInfoFields.add("associated_bill_rule");
		removableListViewAndDetailsMetaInfoFields.add("fixed_hour_cost");
		removableListViewAndDetailsMetaInfoFields.add("weekend_hour_cost");
		removableListViewAndDetailsMetaInfoFields.add("fixed_request_cost");
		removableListViewAndDetailsMetaInfoFields.add("holiday_hour_cost");
		removableListViewAndDetailsMetaInfoFields.add("override_sp_cost");
		removableListViewAndDetailsMetaInfoFields.add("tax");
		removableListViewAndDetailsMetaInfoFields.add("operational_hour_cost");
		removableListViewAndDetailsMetaInfoFields.add("is_active_contract");
		removableListViewAndDetailsMetaInfoFields.add("nonoperational_hour_cost");
		removableListViewAndDetailsMetaInfoFields.add("allowance");
		removableListViewAndDetailsMetaInfoFields.add("base_charge");
		// These three are dropped from the details context only, while the list above is dropped
		// from both details and list_view.
		removableDetailsMetaInfoFields.add("currency");
		removableDetailsMetaInfoFields.add("discount_rate");
		removableDetailsMetaInfoFields.add("roundoff_value");
		// These are dropped from the list_view context only.
		removableListViewMetaInfoFields.add("remaining_allowance");
		removableListViewMetaInfoFields.add("total_allowance");
		removableListViewMetaInfoFields.add("consumed_units");
		removableListViewMetaInfoFields.add("billing_date");
		removableListViewMetaInfoFields.add("description");
		removableListViewMetaInfoFields.add("block_further_usage");
		// bill_history is stripped from the metadata in every context, whatever the context param
		// is.
		removableOtherMetaInfoFields.add("bill_history");

		/*these variables tells particular entity to be shown in view*/
		listViewFilterFields.add("account");
		listViewFilterFields.add("description");
		listViewFilterFields.add("serviceplan");
		listViewFilterFields.add("expiry_date");
		listViewFilterFields.add("closed_date");
		listViewFilterFields.add("name");
		listViewFilterFields.add("start_date");
		listViewFilterFields.add("contract_number");

		// Whitelist for account_info_list_view: includeFieldInMetainfo excludes any field not
		// named here, and getList requests exactly these fields, minus the three dates when the
		// user cannot add billing contracts.
		accountInfoListView.add("name");
		accountInfoListView.add("remaining_allowance");
		accountInfoListView.add("total_allowance");
		accountInfoListView.add("consumed_units");
		accountInfoListView.add("contract_number");
		accountInfoListView.add("start_date");
		accountInfoListView.add("expiry_date");
		accountInfoListView.add("serviceplan");
		accountInfoListView.add("is_active_contract");

		// Whitelist for account_details_list_view, read only by includeFieldInMetainfo.
		accountDetailsListView.add("name");
		accountDetailsListView.add("contract_number");
		accountDetailsListView.add("serviceplan");
		accountDetailsListView.add("start_date");
		accountDetailsListView.add("expiry_date");
		accountDetailsListView.add("closed_date");

	}

	private static final Logger LOGGER = Logger.getLogger( AccountContractHandler.class.getName() );

	/**
	 * These lists are filled once in the constructor and only read afterwards. getMetaInfoFor
	 * removes the removable ones from the metadata's fields object, and includeFieldInMetainfo
	 * uses the last three as per-context whitelists.
	 */
	private final ArrayList<String> removableListViewAndDetailsMetaInfoFields = new ArrayList<String>();
	private final ArrayList<String> removableDetailsMetaInfoFields = new ArrayList<String>();
	private final ArrayList<String> removableListViewMetaInfoFields = new ArrayList<String>();
	private final ArrayList<String> removableOtherMetaInfoFields = new ArrayList<String>();
	private final ArrayList<String> listViewFilterFields = new ArrayList<String>();
	private final ArrayList<String> accountInfoListView = new ArrayList<String>();
	private final ArrayList<String> accountDetailsListView = new ArrayList<String>();

	/**
	 * Adds context-specific permission checks in front of the base role check. Any failed check
	 * returns false at once, and super decides only when all of them pass.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,
			                    EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// list_view_filter and account_details_list_view need the add-billing-contract permission.
		// account_info_list_view is reached under an account, so the parent id is that account,
		// and the user must be permitted on it and be able to view associated contracts.
		if ("list_view_filter".equals(apiRequest.inputData.getContextParam()) || ("account_details_list_view".equals(apiRequest.inputData.getContextParam()))) {
			if (!MSPDeskUtil.getInstance().hasAddBillingContractPermission()) {
				return false;
			}
		}
		else if ("account_info_list_view".equals(apiRequest.inputData.getContextParam())) {
			Long accountId = apiRequest.navigationInfo.getParentId();
			if (!AccountUtil.getInstance().isUserPermittedForAccount(accountId, null, false) || !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
				return false;
			}
		}
		// This check is separate from the context checks above. Through the attachments field the
		// parent id is the contract, so its account is looked up first. The user must be permitted
		// on that account and hold either the view-associated-contract permission or the
		// ViewBillingContract role.
		if (info.referringField != null && "attachments".equals(info.referringField.getName())) {
			Long contractId = apiRequest.navigationInfo.getParentId();
			Long accountId=MSPBillingUtil.getInstance().getAccountForContract(contractId);
			if (!AccountUtil.getInstance().isUserPermittedForAccount(accountId,null,false) || (!MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewBillingContract"))) {
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/**
	 * Extends the base allowed-values query with a join from AccountContract to ServicePlan on
	 * SERVICEPLANID and selects all plan columns, so plan data comes back with each contract
	 * offered for selection. The trailing number is the join type, passed through as given.
	 */
	@Override
	protected SelectQuery getSelectQueryForAllowedValues( Entity referringEntity, 
														  Field referringField, Long referringEntityId, 
														  JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sq = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		sq.addJoin(new Join("AccountContract","ServicePlan", new String[]{ "SERVICEPLANID" }, 
				                                             new String[]{ "SERVICEPLANID" }, 2 ));
		sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		return sq;
	}

	/**
	 * Field names returned for each contract in allowed-value lookups, such as when another entity
	 * picks a contract.
	 */
	protected String[] getFieldsForAllowedValues() {
		return new String[]{"id", "name", "serviceplan","roundoff_value","currency","is_active_contract","account","contract_number","start_date","expiry_date","closed_date","consumed_units","remaining_allowance","block_further_usage","contract_name"};
	}
	/**
	 * Dispatches on the convenience operation name. recalculate_cost and associate_requests catch
	 * their own errors and report them as failure messages in the response. terminate and topup
	 * leave messaging to the billing utilities, and unrecognized names fall through to the base
	 * handler.
	 */
	@Override
	public APIResult handleOperation( APIRequest apiRequest ) throws Exception
	{
		if( apiRequest.convenienceOperationName.equals("recalculate_cost"))
		{
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("recalculate_cost");
			try
			{
				Long contractId=apiRequest.entityId;
				String planType=MSPBillingUtil.getInstance().getPlanType(contractId);
				// Recalculation is refused for Fixed Charge plans, inactive contracts and plans
				// that block requests. The thrown exception is caught below and returned as a
				// failure message rather than propagated.
				if("Fixed Charge".equals(planType) || !MSPBillingUtil.getInstance().isActiveContract(contractId) ||MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getBlockRequest())
				{
					throw new SDPAPIException("sdp.request.invalidoperation.autherror",4001);
				}
				// Only one recalculation schedule may run at a time, so a second request made
				// while one is running fails with 4004.
				if(MSPBillingUtil.getInstance().getIsRecalculateCostScheduleRunning())
				{
					throw new SDPAPIException("msp.billingcontract.recalculatecost.schedule.already.running",4004);
				}
				// A RECALCULATE COST history entry is written before the task is queued, so the
				// history records the request even though the recalculation itself runs later.
				DataObject historyDo = ResourcesUtil.getInstance().constructDataObject();
				MSPBillingUtil.getInstance().addEntityHistory("AccountContract",contractId,historyDo,"RECALCULATE COST");
				ResourcesUtil.getInstance().add(historyDo);
				// The asynchronous task receives the contract id, plan type and initiating user
				// through this JSON. The success message only means the task was queued, not that
				// costs were recalculated.
				JSONObject scheduleInput=new JSONObject();
				scheduleInput.put("contractId",contractId);
				scheduleInput.put("planType",planType);
				scheduleInput.put("initiator_id",ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
				ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("RecalculateCostTemplate"),10L, null, null, -1, scheduleInput, null);
				em.addLocalizedSuccessMessage("msp.contract.recalculatecost.successmsg");
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE,"Exception while recalculating cost for ContractId:"+apiRequest.entityId,ex);
				em.addFailure(ex);
			}
			finally
			{
				er.addMessages(em);
			}

			return new APIResult( er );
		}
		if( apiRequest.convenienceOperationName.equals("associate_requests"))
		{
			// This permission check sits outside the try, so a missing permission is thrown to the
			// caller instead of being reported as a message.
			if(!(MSPDeskUtil.getInstance().hasPermissionToAssociateContract()))
			{
				throw new SDPAPIException(4002);
			}
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associate_request");
			Long contractId=apiRequest.entityId;
			JSONObject inputData=apiRequest.inputData.getInputJSON();
			JSONArray requestArray = inputData.optJSONArray("associate_requests");
			ArrayList<Long> woIDval = new ArrayList<Long>();
			// This first pass only collects ids so that permissions can be checked for the whole
			// batch. If any id is not permitted, nothing is associated.
			for(int i =0; i < requestArray.length(); i++)
			{
				JSONObject request = requestArray.getJSONObject(i);
				Long requestID =request.getLong("id");
				woIDval.add(requestID);
			}
			ArrayList permittedWoList = WorkOrderUtil.getInstance().checkUserPermissionForList(woIDval);
			if(permittedWoList.size() != woIDval.size())
			{
				throw new SDPAPIException("api.validation.request.association.unauthorised",4001);
			}
			// One shared input body is built for every request update: it names the contract and
			// may carry up to three flags.
			String currPlanType=MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType();
			JSONObject accountContractJSON = new JSONObject();
			accountContractJSON.put("id" , contractId);
			JSONObject inputJSON = new JSONObject();
			inputJSON.put("accountcontract" , accountContractJSON);
			boolean convertworklogs=GlobalConfigUtil.getInstance().getGlobalConfigValue("ConvertAllWorklogs","AssociateContract").equalsIgnoreCase("on");
			boolean markexistingworklogsnonbillable=GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable","AssociateContract").equalsIgnoreCase("on");
			boolean markrequestasnonbillable=GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkRequestNonBillable","AssociateContract").equalsIgnoreCase("on");
			// Each flag is added only when setParamValueOn approves the global config switch for
			// the contract's current plan type. When it declines, the flag key is absent rather
			// than false.
			if(MSPBillingUtil.getInstance().setParamValueOn(convertworklogs,"convertworklogs",currPlanType))
			{
				inputJSON.put("convertworklogs" , true);
			}
			if(MSPBillingUtil.getInstance().setParamValueOn(markexistingworklogsnonbillable,"markexistingworklogsnonbillable",currPlanType))
			{
				inputJSON.put("markexistingworklogsnonbillable" , true);
			}
			if(MSPBillingUtil.getInstance().setParamValueOn(markrequestasnonbillable,"markrequestasnonbillable",currPlanType))
			{
				inputJSON.put("markrequestasnonbillable" , true);
			}

			ArrayList<Long> invalidRequestList = new ArrayList<>();
			// skipParamValidation is passed to each nested update call through this map.
			HashMap transObj = new HashMap<>();
			transObj.put("skipParamValidation",Boolean.TRUE);
			try
			{
				// Each request is updated on its own, as the calling user, through the request
				// entity's associate_contract operation. A failed update does not stop the loop,
				// so earlier successes stay associated and the failures are gathered.
				for(int i =0; i < requestArray.length(); i++)
				{
					JSONObject request = requestArray.getJSONObject(i);
					Long requestID =request.getLong("id");
					APIRequest associatecontractapiRequest = SDPAPIUtil.invokeAPICall("request", requestID, EntityOperation.UPDATE, inputJSON, null, "associate_contract", null, false, false, false, apiRequest.userId, false, transObj, false);
					if(associatecontractapiRequest.result.er.getFinalStatus() == MessageType.FAILED)
					{
						invalidRequestList.add(requestID);
					}
				}
				// For example, with requests 11, 12 and 13 where only 12 fails, 11 and 13 stay
				// associated. One 4001 exception naming [12] is raised, then caught and turned
				// into a failure message.
				if((invalidRequestList.size() > 0))
				{
					String logMsg = "Contract cannot be associated to invalid requests. Invalid requests are "+invalidRequestList.toString();
					throw new SDPAPIException(logMsg,4001, "request", Boolean.TRUE);
				}
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE,"Exception while associating requests to ContractId: "+apiRequest.entityId);
				ex.printStackTrace();
				em.addFailure(ex);
			}
			finally
			{
				er.addMessages(em);
			}

			return new APIResult( er );
		}
		// terminate and topup hand all validation, messaging and persistence to the billing
		// utilities, which fill em and er directly.
		if( apiRequest.convenienceOperationName.equals("terminate"))
		{
			Long contractId = apiRequest.entityId;
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("accountcontract");
			MSPBillingUtil.getInstance().handleTerminateContract(null,null,em,er,contractId,APIContext.getLoggedInUserId(),true);
			return new APIResult(er);
		}
		else if(apiRequest.convenienceOperationName.equals("topup"))
		{
			Long contractId = apiRequest.entityId;
			// topupid is required: getLong throws if it is missing or not numeric.
			Long topupId =apiRequest.inputData.getInputJSON().getLong("topupid");
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("accountcontract");
			TopUpPlanUtil.getInstance().handleTopUp(contractId,topupId,null,em,er,true);
			return new APIResult(er);
		}
		else if( apiRequest.convenienceOperationName.equals("filters"))
		{
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("contract_filters");
			getFilterIds(er);
			return new APIResult( er );
		}
		return super.handleOperation( apiRequest );
	}

	/**
	 * Loads the custom filters whose FILTERNAME matches any of the three contract status filter
	 * keys. Each match is returned under show_all as an object holding the filter id, internal
	 * name and filter name.
	 */
	public void getFilterIds(EntityOrRelationshipResponse er) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
		Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERNAME"),"sdp.folder.contract.activecontracts", 0);
		crit = crit.or(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERNAME"),"sdp.folder.contract.expiredcontracts", 0));
		crit = crit.or(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERNAME"),"msp.contract.status.upcomingcontracts", 0));
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("CustomFilterDetails", "*"));
		DataObject dob=DataAccessUtil.getInstance().get(sq);
		JSONObject responseJSON = new JSONObject();
		JSONArray showAllArray = new JSONArray();
		if(dob == null || dob.isEmpty())
		{
			//key needed to be there with jsonarray if empty
		}
		else
		{
			Iterator customFilterRows = dob.getRows("CustomFilterDetails");
			while(customFilterRows.hasNext())
			{
				Row customFilterRow=(Row)customFilterRows.next();
				JSONObject allContracts = new JSONObject();
				allContracts.put("id",customFilterRow.getLong("FILTERID"));
				allContracts.put("name",customFilterRow.getString("INTERNALNAME"));
				allContracts.put("display_name",customFilterRow.getString("FILTERNAME"));
				showAllArray.put(allContracts);
			}
		}
		// show_all is always present, holding an empty array when no filter rows are found.
		responseJSON.put("show_all",showAllArray);
		er.setData(responseJSON);
	}

	/**
	 * The four notification reference fields are stored in their own columns, so their names map
	 * to those columns, and every other field keeps the base handler's column.
	 */
	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		String toReturn = super.getReferringColumnName(refField);
		if("pre_expiry_notify".equals(refField.getName())) {
			toReturn = "PRENOTIFICATIONID";
		}
		else if("post_expiry_notify".equals(refField.getName())) {
			toReturn = "POSTNOTIFICATIONID";
		}
		else if("usage_notify".equals(refField.getName())) {
			toReturn = "USAGENOTIFICATIONID";
		}
		else if("bill_notify".equals(refField.getName())) {
			toReturn = "BILLINGNOTIFICATIONID";
		}
		return toReturn;
	}

	/**
	 * Builds the base JSON and replaces each notification reference with the full notification
	 * entity. It then applies plan-specific bill rule handling, removes fields that do not fit the
	 * contract's plan and, under an MSP license, marks whether this is the account's default
	 * contract.
	 */
	@Override
	public EntityBeanObject convertToJSON( APIRequest apiRequest,
			 DataObject dobj ) throws Exception
	{
		EntityBeanObject bean =  super.convertToJSON( apiRequest, dobj );
		// Expects the base JSON to carry an account object with an id; getJSONObject throws
		// otherwise.
		Long accId = bean.getJSONObject("account").getLong("id");
		Long contractId = bean.getId();
		ArrayList<String> notifyFields = new ArrayList<>();
		notifyFields.add("pre_expiry_notify");
		notifyFields.add("post_expiry_notify");
		notifyFields.add("usage_notify");
		notifyFields.add("bill_notify");
		for(String notifyName : notifyFields) {
			// Absent or null notification fields are left as they are, and only populated
			// references are expanded.
			if(bean.has(notifyName) && !bean.isNull(notifyName)) {
				JSONObject notifyJson=  bean.getJSONObject(notifyName);
				Long notifyId = notifyJson.getLong("id");
				EntityBeanObject beanObject = SDPAPIUtil.getEntityBeanObject("accountcontract_notifications", notifyId);
				bean.put(notifyName, beanObject);
			}
		}
		ServicePlanDetails spDetails=MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
		MSPBillingUtil.getInstance().handleAssociatedBillRuleInResponse(bean, spDetails.getPlanType(), spDetails.getDiffrentialPricing(), new Long(spDetails.getBillingMode()), spDetails.getBlockRequest());
		// Fixed Charge contracts drop the usage notification fields, and with billing mode 2 the
		// tax field also goes.
		if("Fixed Charge".equals(spDetails.getPlanType())) {
			if(spDetails.getBillingMode()==2){
				bean.remove("tax");
			}
			bean.remove("usage_notify_limit");
			bean.remove("usage_notify");
		}
		// roundoff_value survives only for Charge Per Hour without differential pricing. For
		// example, it is removed for Charge Per Hour with differential pricing true, and for any
		// Charge Per Incident plan.
		if(!"Charge Per Hour".equalsIgnoreCase(spDetails.getPlanType()) || spDetails.getDiffrentialPricing()){
			bean.remove("roundoff_value");
		}
		if(!"Charge Per Hour".equalsIgnoreCase(spDetails.getPlanType())) {
			bean.remove("bill_unclosed");
		}
		Boolean isDefaultContract = false;
		if(apiRequest != null){
			// String.valueOf turns a missing transient into the text null, so only an is_default
			// transient equal to true counts.
			isDefaultContract = "true".equals(String.valueOf((Object) apiRequest.getTransientValue("is_default")));
		}
		if(ServiceDeskUtil.isMSPLicense())
		{
			Long defaultContId = MSPBillingUtil.getInstance().getDefaultContId(accId);
			// A contract is reported as default when it is the account's default, when the account
			// has no default at all, or when the request flagged it. So with no default set, every
			// contract of that account shows true.
			Boolean isDefault = (contractId.equals(defaultContId) || defaultContId==null || isDefaultContract);
			bean.put("is_default", isDefault);
		}
		return bean;
	}
	/**
	 * When applyAccountRestriction says so, narrows allowed-value lookups to the caller's
	 * accounts. It ANDs an account-id criterion onto the base criteria, or uses that criterion
	 * alone when the base is null, and passes the numeric comparator through as given.
	 */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues( Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest ) throws Exception {
		Criteria baseCrit = super.getBaseCriteriaForAllowedValues( crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest );
		Long accountID = AccountThreadLocal.getAccountId();
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(applyAccountRestriction(userId,accountID)){
			ArrayList userAccounts = new ArrayList<>(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
			Criteria accountCriteria = new Criteria(Column.getColumn("AccountContract","ACCOUNTID"),userAccounts.toArray(),8);
			baseCrit = baseCrit != null ? baseCrit.and(accountCriteria) : accountCriteria;
		}
		return baseCrit;
	}

	/**
	 * Returns true only when the license is not SCP, no account is set for the thread (null or 0),
	 * the user is neither SDAdmin nor the system user, and the user's accounts differ from the
	 * full account set. For example, a technician assigned two of five accounts in a global
	 * context is restricted, while one assigned all five is not.
	 */
	public boolean applyAccountRestriction(Long userId , Long accountId) throws Exception
	{
		if(ServiceDeskUtil.isSCPLicense()){
			return false;
		}
		if(accountId != null && !accountId.equals(0L)){
			return false;
		}
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId) && !ServiceDeskUtil.getInstance().getSystemUser().equals(userId))
		{
			Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
				if(accountList.equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())){
					return false;
				}else{
					return true;
				}

		}else{
			return false;
		}
	}

	/**
	 * For bill rule mapping and notification child entities with recorded differences, the history
	 * name becomes a JSON object. It maps each changed field to its new value, or to its old value
	 * when the new one is null, and other entities use the base name.
	 */
	@Override
	protected String getNameFieldValueForEntity(Entity entityObj,DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception{

		String name = entityObj.getName();
		if(entityObj != null && ("serviceplan_billrule_mapping".equals(name) || "accountcontract_notifications".equals(name)) && historyDiffValues != null && !historyDiffValues.isEmpty()){
			FieldDiff diff;
			JSONObject historyObj = new JSONObject();
			Iterator itr = historyDiffValues.iterator();
			while(itr.hasNext()){
				diff = (FieldDiff)itr.next();
				historyObj.put(diff.getFieldOrColName(),diff.getNewValue() != null ? (Object) diff.getNewValue() : (Object) diff.getOldValue());
			}
			return historyObj.toString();
		}
		return super.getNameFieldValueForEntity(entityObj,dataObject,historyDiffValues);
	}

	/**
	 * Starts from the base metadata and removes fields from its fields object in stages.
	 * Plan-driven removals apply when a contract id is present, then context-driven removals for
	 * details and list_view. bill_history is always removed, and the date fields go for
	 * account_info_list_view users without add permission.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {

		JSONObject metaInfo= super.getMetaInfoFor(apiRequest);
		ArrayList removableList = new ArrayList();
		JSONObject fields = metaInfo.getJSONObject("fields");
		Long contractId = apiRequest.entityId;
		if (contractId != null)
		{
			// Plan details are looked up from the contract's stored service plan id.
			ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId));
			String planType = spDetails.getPlanType();
			Boolean diffPrice = spDetails.getDiffrentialPricing();
			Long billmode = new Long(spDetails.getBillingMode());
			Boolean blockrequest = spDetails.getBlockRequest();
			// Billing mode 2, a request-blocking plan or a Fixed Charge plan hides the bill rule
			// and every per-hour and per-request cost field.
			if((billmode == 2) || blockrequest || "Fixed Charge".equals(planType)) {
				removableList.add("associated_bill_rule");
				removableList.add("operational_hour_cost");
				removableList.add("nonoperational_hour_cost");
				removableList.add("weekend_hour_cost");
				removableList.add("holiday_hour_cost");
				removableList.add("fixed_hour_cost");
				removableList.add("fixed_request_cost");
			}
			else if ((billmode == 1) && (blockrequest==false)) {
					// Charge Per Hour without differential pricing keeps only the fixed hour and
					// fixed request costs. With differential pricing it keeps the per-period hour
					// costs and drops the fixed request cost, and Charge Per Incident drops the
					// fixed hour cost.
					if ("Charge Per Hour".equals(planType)) {
						if (!diffPrice) {
							removableList.add("operational_hour_cost");
							removableList.add("nonoperational_hour_cost");
							removableList.add("weekend_hour_cost");
							removableList.add("holiday_hour_cost");
						} else {
							removableList.add("fixed_request_cost");
						}
					} else if ("Charge Per Incident".equals(planType)) {
						removableList.add("fixed_hour_cost");
					}
			}
			// Independent of the branch above, Fixed Charge also hides the usage notification
			// fields, and tax when billing mode is 2, the same fields convertToJSON strips from
			// the record.
			if("Fixed Charge".equals(planType)) {
				if (billmode == 2) {
					removableList.add("tax");
				}
				removableList.add("usage_notify_limit");
				removableList.add("usage_notify");
			}
			if (!"Charge Per Hour".equalsIgnoreCase(planType) || !diffPrice) {
				removableList.remove("bill_unclosed");
				removableList.remove("roundoff_value");
			}
			for(int i = 0; i < removableList.size(); i++) {
				fields.remove((String)removableList.get(i));
			}
		}

		if("details".equals(apiRequest.inputData.getContextParam()) ||
		   "list_view".equals(apiRequest.inputData.getContextParam())) {

			for(int i=0; i<removableListViewAndDetailsMetaInfoFields.size(); i++){
				fields.remove(removableListViewAndDetailsMetaInfoFields.get(i));
			}
			if("details".equals(apiRequest.inputData.getContextParam())){
				for(int i=0; i<removableDetailsMetaInfoFields.size(); i++){
					fields.remove(removableDetailsMetaInfoFields.get(i));
				}
			}
			if("list_view".equals(apiRequest.inputData.getContextParam())){
				for(int i=0; i<removableListViewMetaInfoFields.size(); i++){
					fields.remove(removableListViewMetaInfoFields.get(i));
				}
			}
		}
		for(int i=0; i<removableOtherMetaInfoFields.size(); i++){
			fields.remove(removableOtherMetaInfoFields.get(i));
		}
		// Same date removal as in getList, so metadata and list data agree for users who cannot
		// add billing contracts.
		if ("account_info_list_view".equals(apiRequest.inputData.getContextParam())) {
			if (!MSPDeskUtil.getInstance().hasAddBillingContractPermission()) {
				fields.remove("start_date");
				fields.remove("expiry_date");
				fields.remove("closed_date");
			}
		}
		return metaInfo;
	}

	/**
	 * In the three whitelist contexts, a field outside the matching list is excluded. A listed
	 * field, or any field in other contexts, keeps the base decision, so these lists can only
	 * narrow what super allows.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo ) {
		boolean includeField = super.includeFieldInMetainfo(field, inputData, parentInfo);
		if("list_view_filter".equals(inputData.getContextParam()))
		{
			if(!listViewFilterFields.contains(field.getName()))
			{
				return false;
			}
		}
		else if("account_info_list_view".equals(inputData.getContextParam()))
		{
			if(!accountInfoListView.contains(field.getName()))
			{
				return false;
			}
		}
		else if("account_details_list_view".equals(inputData.getContextParam()))
		{
			if(!accountDetailsListView.contains(field.getName()))
			{
				return false;
			}

		}

	    return includeField;
	}

	/**
	 * Lets MSPBillingUtil add allowance and service plan details to each contract in the partial
	 * data. Every element is cast to EntityBeanObject and updated in place.
	 */
	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception
	{
		JSONArray list = super.getPartialData(valArr, fieldName);

		int size=list.length();
		for(int i=0;i<size;i++)
		{
			EntityBeanObject entityJson= (EntityBeanObject) list.get(i);
			MSPBillingUtil.getInstance().fillAllowanceAndServicePlanDetails(entityJson);

		}
		return list;
	}

	/**
	 * For account_info_list_view, the requested fields are set to a copy of the whitelist, so
	 * removing the date fields never alters the shared accountInfoListView used by later requests.
	 */
	@Override
	public ListResponse getList( ListInfo input, APIRequest apiRequest ) throws Exception {

		if ("account_info_list_view".equals(apiRequest.inputData.getContextParam())) {
			List<String> fieldsReq = new ArrayList<>();
			fieldsReq.addAll(accountInfoListView);
			if (!MSPDeskUtil.getInstance().hasAddBillingContractPermission()) {
				fieldsReq.remove("start_date");
				fieldsReq.remove("expiry_date");
				fieldsReq.remove("closed_date");
			}
			input.setFieldsRequired(fieldsReq);
		}
        return super.getList(input,apiRequest);
	}
}
