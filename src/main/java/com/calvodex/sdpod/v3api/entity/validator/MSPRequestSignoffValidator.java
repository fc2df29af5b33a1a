/*
 * Checks a request sign-off against the account of its parent request. On add, under an MSP
 * license, a parent request with no account is rejected outright. The requester's account must
 * then equal the request's account, and both being null counts as a match. The requester's first
 * name is stored in the bean before the base validation runs; other operations go straight to the
 * base.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

public class MSPRequestSignoffValidator extends DefaultEntityValidator {
	
	private static final Logger LOGGER = Logger.getLogger(MSPRequestSignoffValidator.class.getName());

	public MSPRequestSignoffValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		Long woId = apiRequest.navigationInfo.getParentId();
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
		Long requesterId = newBean.getLong("requesterid");
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			if (ServiceDeskUtil.isMSPLicense() && accountId == null) {
				throw new SDPAPIException(bnd.getString("sdpmsp.signoff.operation.notallowed.unknown.requests.error"), 4001, "requestid");
			}
			Long requesterAccId = AccountUtil.getInstance().getRequesterAccount(requesterId);
			// Example: requester account 5 with request account 5 passes, while 5 with 7, or 5
			// with null, fails with 4001 on requesterid.
			if ((requesterAccId == null && accountId != null) || (requesterAccId != null && accountId == null) || (requesterAccId != null && accountId != null && !requesterAccId.equals(accountId))) {
				throw new SDPAPIException(4001, "requesterid");
			}
		 newBean.put("requester_name" , (Object) (UserAdminUtil.getInstance().getUserDetails(requesterId)).get("FIRST_NAME"));
		}
		super.validateAndPreProcess(oldBean, newBean);
	}

}
