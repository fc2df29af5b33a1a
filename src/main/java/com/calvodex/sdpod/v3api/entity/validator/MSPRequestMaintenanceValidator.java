/*
 * Validates a request maintenance by running the request validation on copies of it. The old and
 * new maintenance beans are converted into request-entity beans, and the request validation util
 * preprocesses them. Its result is merged into the new maintenance bean, and only then does the
 * base maintenance validation run. performOtherValidations forwards to the util's pre-database
 * input checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

public class MSPRequestMaintenanceValidator extends RequestMaintenanceValidator {

	public MSPRequestMaintenanceValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

		RequestMaintenance oldPmtBean = (RequestMaintenance) oldBean;
		RequestMaintenance pmtBean = (RequestMaintenance) newBean;

		// Validates the maintenance as a request bean and merges the result back.
		WorkOrder newWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"),pmtBean);
		WorkOrder oldWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"),oldPmtBean);
		
		MSPWorkOrderValidationUtil.getInstance().validateAndPreProcess(oldWorkOrderBean, newWorkOrderBean);
		// Merging before the super call means the base validator sees the values that the request
		// validation set.
		pmtBean.merge(newWorkOrderBean);		
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	protected void performOtherValidations(APIRequest apiRequest, WorkOrder oldWorkOrderBean, WorkOrder newWorkOrderBean) throws Exception {
		MSPWorkOrderValidationUtil.getInstance().preDBInputValidations(apiRequest, oldWorkOrderBean, newWorkOrderBean);
	}

}
