/*
 * Adds account-control and billing-contract permissions to the base role-definition action, using
 * the extra fields of an MSPRoleDefForm. checkAndAddMSPRole copies the form's choices into the
 * role DataObject through the inherited addPermissionsIntoRoleDO. setMSPRoleInForm does the
 * reverse, filling the form from a map of stored role lists. setFormValuesNull clears the two
 * extra fields after the base fields. isMSPAccAdminRole compares a role id string with an id found
 * by joining UVHValues to ConfFile.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.MSPRoleDefForm;
import com.adventnet.servicedesk.setup.form.RoleDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPRoleDefAction extends RoleDefAction {

	private static Logger logger = Logger.getLogger(MSPRoleDefAction.class.getName());

	@Override
	public ActionForward execute (ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside MSPRoleDefAction ......... ");
		return super.execute(mapping,form,request,response);
	}

	/**
	 * Each call to addPermissionsIntoRoleDO returns the DataObject to keep building on, so roleDO
	 * is reassigned rather than mutated in place. Account permissions are added whenever the form
	 * has any. The three billing permissions are added only when all of these hold: an SCP
	 * license, an enabled BillingContract module, and a control value of exactly "BillingConfig".
	 */
	protected DataObject checkAndAddMSPRole(ActionForm form, DataObject aaaRoleTbl, DataObject roleDO, Object roleID ) throws Exception {
		MSPRoleDefForm mspForm = (MSPRoleDefForm)form;
		String[] accountControl=mspForm.getAccountControl();
		if(accountControl!=null){
			roleDO = super.addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleID, accountControl);
		}
		String billingContractControl = mspForm.getBillingContractControl();
		String[] billingRoles={"AddBillingContract","EditBillingContract","ViewBillingContract"};
		if(ServiceDeskUtil.getInstance().isSCPLicense() && ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract") && billingContractControl!=null && "BillingConfig".equals(billingContractControl)){
			roleDO = super.addPermissionsIntoRoleDO(aaaRoleTbl,roleDO,roleID, billingRoles);
		}
		return roleDO;
	}

	protected void setMSPRoleInForm(ActionForm form,HashMap mspRolesHashMap) throws Exception {
		MSPRoleDefForm mspForm = (MSPRoleDefForm)form;
		// The map must hold list values under both "Account" and "BillingContract", because
		// neither lookup checks for a missing key.
		mspForm.setAccountControl((String[])(((ArrayList)mspRolesHashMap.get("Account"))).toArray(new String[0]));
		ArrayList billingRoles=(ArrayList)mspRolesHashMap.get("BillingContract");
		// Any non-empty billing list maps back to the single "BillingConfig" value that
		// checkAndAddMSPRole tests for, so a reloaded role keeps its billing permissions. For
		// example, a list with one entry sets the control, while an empty list leaves the field
		// unchanged.
		if(billingRoles.size()>0){
			mspForm.setBillingContractControl("BillingConfig");
		}
	}
	@Override
	protected void setFormValuesNull(RoleDefForm roleForm) {
		super.setFormValuesNull(roleForm);
		MSPRoleDefForm form = (MSPRoleDefForm)roleForm;
		form.setAccountControl(null);
		form.setBillingContractControl(null);
	}

	protected boolean isMSPAccAdminRole(String roleID) throws Exception{
		return (roleID.equals(this.getSDAccountAdminRoleId().toString()));
	}

	// Looks up the generated id of the account administrator role defined in the MSP auth policy
	private Long getSDAccountAdminRoleId() throws Exception {
		Long roleId = null;
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("UVHValues"));
		selectQuery.addSelectColumn(Column.getColumn("UVHValues","*"));
		Join join = new Join("UVHValues","ConfFile",new String[]{"FILEID"},new String[]{"FILEID"},1);
		selectQuery.addJoin(join);
		Criteria criteria =	new Criteria(Column.getColumn("UVHValues", "PATTERN"),"AaaRole:role_id:39",2);
		criteria = criteria.and(new Criteria(Column.getColumn("ConfFile", "URL"),"file:${server.home}/conf/MSPDesk/auth-policy.xml",2));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		// When no row matches both the pattern and the auth-policy file URL, the method returns
		// null.
		if(dataObject.containsTable("UVHValues")) {
			Row uvhRow = dataObject.getFirstRow("UVHValues");
			roleId = (Long) uvhRow.get("GENVALUES");
		}
		return roleId;
	}
}
