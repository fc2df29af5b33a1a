/*
 * After a data center association is added, synchronises sites for the associated account and logs
 * whether it succeeded; other operations do nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPDCAssociationListener implements EntityListener
{
	private static Logger logger = Logger.getLogger(MSPDCAssociationListener.class.getName());
	
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		if(event.request.operation == EntityOperation.ADD)
		{
			EntityBeanObject eob = event.new_beanobj;
			// The bean must hold an account object with an id, and that account id drives the site
			// sync.
			Long accountId = (eob.getJSONObject("account").getLong("id"));
			
			boolean status = MSPDCCommonUtil.getMSPInstance().syncronizeSitesforAccount(accountId);
			logger.log(Level.INFO, "EC MSP site sync status: {0}", status);
		}

	}
}
