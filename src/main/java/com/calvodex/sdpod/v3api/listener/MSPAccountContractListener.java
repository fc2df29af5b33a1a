/*
 * Keeps account contracts consistent with billing. Before the write, it applies bill rules, marks
 * the contract active if now falls within its dates, and stores the is_default input on the
 * request. After an add or update, it maintains the MSP default-contract mapping and, when the
 * contract became active, adds a bill cycle row and saves it. The transient is_default value links
 * the two phases, so beforeDBEvent has to run first.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPAccountContractBean;

public class MSPAccountContractListener implements EntityListener {
	
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
	    // Bill rules keyed by CONTRACTID are applied from the event type and both beans before the
	    // active-status check.
	    MSPBillingUtil.getInstance().handleBillRule(event.getType(),event.new_beanobj, event.old_ro_beanobj,"CONTRACTID");
	    MSPAccountContractBean bean = (MSPAccountContractBean) event.new_beanobj;
	    // With no contract id and no data object, this pass only sets the active flag; bill cycle
	    // rows wait for the after event.
	    handleActiveStatusAndBillCycle((MSPAccountContractBean) event.new_beanobj, (MSPAccountContractBean) event.old_ro_beanobj, null, EventType.UPDATE.equals(event.getType()), null);
		event.request.setTransientValue("is_default", bean.getBoolean("is_default"));
	}
	
	public void afterDBEvent(EntityEvent entityEvent) throws Exception
	{
		if(EventType.ADD.equals(entityEvent.getType()) || EventType.UPDATE.equals(entityEvent.getType())){
			DataObject dob = ResourcesUtil.getInstance().constructDataObject();
			MSPAccountContractBean bean = (MSPAccountContractBean) entityEvent.new_beanobj;
			MSPAccountContractBean oldBean = (MSPAccountContractBean) entityEvent.old_ro_beanobj;
			// Read back from the transient value set in beforeDBEvent.
			Boolean isDefaultContract = (Boolean) entityEvent.request.getTransientValue("is_default");
			if(ServiceDeskUtil.isMSPLicense()){
				mspSpecificDefaultContractHandling(bean, dob, isDefaultContract);
			}
			// Passes the contract id so that a contract becoming active gets its bill cycle row in
			// dob, which is saved on the next line.
			handleActiveStatusAndBillCycle(bean, oldBean, bean.getId(), EventType.UPDATE.equals(entityEvent.getType()), dob);
			ResourcesUtil.getInstance().update(dob);
		}
	}
	
	/**
	 * Activates the contract when now lies between start and expiry inclusive, and, on update, the
	 * old bean was not already active. For example, start 100, expiry 200 and now 150 on an add
	 * make it active. On update, a closed date before now chooses resetAccountContractValues
	 * instead of checkLastAccountWorkorder.
	 */
	private void handleActiveStatusAndBillCycle(MSPAccountContractBean newBean, MSPAccountContractBean oldBean, Long contractId, Boolean isUpdate, DataObject dob) throws Exception {
		Long accId = newBean.getAccountId();
		Long time=System.currentTimeMillis();
		Long startLong=newBean.getStartDateValue();
		Long expiryLong=newBean.getExpiryDateValue(); 
		boolean isActiveEdit = false;
		boolean expiredEdit = false;
		if(isUpdate) {
			isActiveEdit = oldBean.getIsActive();
			expiredEdit = newBean.getClosedDate() < time;
		}
		if (time>=startLong && time<=expiryLong && !isActiveEdit)
		{
			newBean.setIsActive(true);
			//here we are adding bill cycle row for the account contract now that it is made active.
			if(contractId != null){
				Row billCycleRow = MSPBillingUtil.getInstance().addBillCycleRow(contractId, accId);
				dob.addRow(billCycleRow);
				if(expiredEdit) {
					MSPBillingUtil.getInstance().resetAccountContractValues(contractId);
				} else {
					MSPBillingUtil.getInstance().checkLastAccountWorkorder(accId);
				}
			} 
		}	
	}
	
	/**
	 * Maps the contract as the account's default contract (MSP license only).
	 */
	protected void mspSpecificDefaultContractHandling(MSPAccountContractBean mspBean, DataObject defaultContractDO, Boolean isDefaultContract) throws Exception{
		Long accId = mspBean.getAccountId();
		// The passed data object is replaced by the stored default-contract lookup, and this
		// method saves its own changes.
		defaultContractDO = MSPBillingUtil.getInstance().getDefaultContDO(accId);
		Long defaultContId = null;
		// With no default mapping stored, this contract becomes the default regardless of
		// is_default. Otherwise it replaces the stored one only when is_default is true and the
		// ids differ.
		if(defaultContractDO.isEmpty() || !defaultContractDO.containsTable("AccountToDefaultContract")){
			Row accDefaultRow = new Row("AccountToDefaultContract");
			accDefaultRow.set("CONTRACTID", mspBean.getId());
			accDefaultRow.set("ACCOUNTID", accId);
			defaultContractDO.addRow(accDefaultRow);
		}else{
			defaultContId = (Long)defaultContractDO.getFirstValue("AccountToDefaultContract", "CONTRACTID");
			if( !defaultContId.equals(mspBean.getId()) && isDefaultContract){
				Row accDefaultRow = defaultContractDO.getRow("AccountToDefaultContract");
				accDefaultRow.set("CONTRACTID", mspBean.getId());
				defaultContractDO.updateRow(accDefaultRow);							
			}
		}
		ResourcesUtil.getInstance().update(defaultContractDO);
	}
}
