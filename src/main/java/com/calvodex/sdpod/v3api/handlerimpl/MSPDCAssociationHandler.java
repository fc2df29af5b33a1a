/*
 * Serves DC association records with account scoping. List searches are limited to the requester's
 * account, widened to all of the user's accounts for technicians. GET authorization checks the
 * customer's account against the requester. On ADD, modifyNavigationInfo saves the current bean id
 * as a request transient value, and convertToDO later writes it into CUSTOMERID. handleOperation
 * sends named convenience operations to a two-level switch, and every other request goes to the
 * inherited handling. Both paths log failures and rethrow them as SDPAPIException.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.asset.DCCustomerConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.asset.DCCustomerConvenienceOperations;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPDCAssociationHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(MSPAssetEntityHandler.class.getName());

	public MSPDCAssociationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		
		// adding account scoping for getAll.
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		Long userAccountID = AccountUtil.getInstance().getRequesterAccount(loggedInUserID);
		// The base scope matches the user's own requester account only.
		Criteria scopeCri = new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), userAccountID, 0);
		// Technicians also get an OR-ed criterion over every account in their account list, so
		// their view is the union of both.
		if ((ServiceDeskUtil.getInstance()).isTechnicianCheck(loggedInUserID)) {
			scopeCri = scopeCri.or(new Criteria(Column.getColumn("DCAssociation", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts().toArray(), 8));
		}
		return APIFrameworkUtil.mergeCriteria(super.getSearchCriteria(input, sq), scopeCri);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Only GET is scoped here, and only when account scoping is needed for v3 API calls; other
		// operations go straight to the inherited check.
		if (EntityOperation.GET.equals(info.originalEntityOperation) && MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(false)) {
			// A null bean, or a bean with no customer id, skips the account validation.
			Long customerId = eob != null ? eob.getLong("customer_id") : null;
			if (customerId != null) {
				// The account id comes from the nested "account" object, not from customer_id.
				Long customerAccountID = eob.getJSONObject("account").getLong("id");
				if (!MSPProjectUtil.getInstance().validateRequesterAndAccount(((ServiceDeskUtil.getInstance()).getUserId()), customerAccountID, true)) {
					return false;
				}
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	// keeps the id of the bean being added so that convertToDO can set it as CUSTOMERID
	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Only ADD stores the id; convertToDO reads the same "current_dc_id" key, so CUSTOMERID
		// reflects whatever this call left in the request.
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			EntityBeanObject currentBeanObject = apiRequest.inputData.getCurrentBeanObject();
			apiRequest.setTransientValue("current_dc_id", currentBeanObject.getId());
		}
		return super.modifyNavigationInfo(entityId, info);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row row = dobj.getRow("DCAssociation");
		// The CUSTOMERID value is read from the transient key that modifyNavigationInfo writes for
		// ADD requests.
		row.set("CUSTOMERID", apiRequest.getTransientValue("current_dc_id"));
		return dobj;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result = null;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		try {
			// The convenience operation is looked up from both its name and the entity operation;
			// a null result means ordinary handling by the superclass.
			DCCustomerConvenienceOperations custConvenienceOperation = DCCustomerConvenienceOperations.getOperation(convenienceOperationName, apiRequest.operation);
			if (custConvenienceOperation != null) {
				result = handleDCCustConvenienceOperation(custConvenienceOperation, apiRequest);
			} else {
				result = super.handleOperation(apiRequest);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if (e instanceof SDPAPIException) {
				throw e;
			} else {
				throw new SDPAPIException(4004);
			}
		}
		// A null result, such as from an unmatched convenience pair, is returned as null and the
		// request's er is left unchanged.
		if (result != null) {
			apiRequest.er = result.er;
		}
		return result;

	}

	/**
	 * Dispatches on the entity operation first and then on the convenience operation. Pairs that
	 * do not match return null, so GET_ALL_COUNT sent with ADD yields null. Failures are wrapped
	 * as in handleOperation.
	 */
	public APIResult handleDCCustConvenienceOperation(DCCustomerConvenienceOperations dcCustomerConvenienceOperations, APIRequest apiRequest) throws SDPAPIException, Exception {
  try {
  	AuthInfo authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation);
  	authInfo.operationName = apiRequest.convenienceOperationName;

    
    EntityOperation entityOperation = apiRequest.operation;
    logger.log(Level.FINE, "entityOperation->", entityOperation);
    logger.log(Level.FINE, "dcCustomerConvenienceOperations->", dcCustomerConvenienceOperations);
    switch (entityOperation) {
        case GET: {
            switch (dcCustomerConvenienceOperations) {
                case GET_ALL_COUNT:
                    return DCCustomerConvenienceOpUtil.getInstance().getAllCount(apiRequest);
                case GET_UNMAPPED_ACCOUNTS:
                    return DCCustomerConvenienceOpUtil.getInstance().getUnmappedAccounts(apiRequest);
                case GET_MAPPED_ACCOUNTS:
                    return DCCustomerConvenienceOpUtil.getInstance().getMappedAccounts(apiRequest);
                case GET_TOTAL_ACCOUNTS:
                    return DCCustomerConvenienceOpUtil.getInstance().getTotalAccounts(apiRequest);
                case GET_TOTAL_CUSTOMERS:
                    // Unlike the other GET cases, the customer total is fetched without the
                    // request.
                    return DCCustomerConvenienceOpUtil.getInstance().getTotalCustomers();
            }
            return null;
        }
        case ADD: {
            switch (dcCustomerConvenienceOperations) {
                case ADD_ACCOUNT_MAPPING:
                    APIResult result = DCCustomerConvenienceOpUtil.getInstance().addAccountMapping(apiRequest);
                    return result;
            }
            return null;
        }
    }
    return null;
	} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if (e instanceof SDPAPIException) {
				throw e;
			} else {
				throw new SDPAPIException(4004);
			}
		}
}
	

}
