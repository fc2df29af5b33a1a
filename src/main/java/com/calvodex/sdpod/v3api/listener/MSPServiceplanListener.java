/*
 * Before a service plan is added or updated, passes the event type, the new bean and the read-only
 * old bean to MSPBillingUtil.handleBillRule under SERVICEPLANID. Other event types pass through
 * untouched.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.MSPBillingUtil;

import java.util.logging.Logger;

public class MSPServiceplanListener implements EntityListener{
	
	private static final Logger LOGGER= Logger.getLogger(MSPServiceplanListener.class.getName());	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if(EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())){
			MSPBillingUtil.getInstance().handleBillRule(event.getType(), event.new_beanobj,event.old_ro_beanobj,"SERVICEPLANID");
		}
	}
}
