/*
 * Looks up a role id by reading ROLE_ID from the AaaRole row whose NAME matches the given role
 * name.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.logging.Logger;

public class MSPDCTechnicianUtil extends DCTechnicianUtil {
	
	private static Logger logger = Logger.getLogger(MSPDCTechnicianUtil.class.getName());
	
	
	protected Long getRoleId(String roleName) throws Exception {
		Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName,0);
		Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit,"ROLE_ID");
		return roleID;
	}

}
