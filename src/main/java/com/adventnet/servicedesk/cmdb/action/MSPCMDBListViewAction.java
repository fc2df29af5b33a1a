/*
 * Extends the CMDB list view with MSP behaviour. execute publishes whether the user holds the
 * ViewRequestsNotInAnySite role, and it also publishes a delimited list of view names, before
 * handing over to the parent. That list holds every CI type chosen by a criterion on MAPTO, plus
 * RequesterView. handleDelete takes over deletion for account CIs, removing each selected
 * account's dependencies and its CI row and logging each outcome. Other CI types are left to the
 * parent.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.CMDBListViewForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class MSPCMDBListViewAction extends CMDBListViewAction {

    private Logger logger = Logger.getLogger(MSPCMDBListViewAction.class.getName());
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The role check is stored as the text "true" or "false" because it is concatenated onto
        // an empty string.
        request.setAttribute("CanViewDefaultTechs",""+ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"));
        String checkAccountViews = getAllAssetCIsView();
        // RequesterView is appended without a trailing delimiter. With views V1 and V2 the
        // attribute is "#--#V1#--#V2#--#RequesterView", and with no rows it is
        // "#--#RequesterView".
        checkAccountViews += "RequesterView";
        request.setAttribute("checkAccountViews",checkAccountViews);	
       return super.execute(mapping, form, request, response);
    }
    /**
     * Only TYPEID and VIEWNAME are selected. The string starts with a leading "#--#" and each
     * VIEWNAME is appended followed by "#--#", so every listed name is enclosed by delimiters on
     * both sides.
     */
    private String getAllAssetCIsView() throws Exception {
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
        Criteria criteria = new Criteria(Column.getColumn("CIType", "MAPTO"),null,1);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("CIType", "VIEWNAME"));
        DataObject componentDO = (DataObject) DataAccessUtil.getInstance().get(sqImpl);
        String list="#--#";
        if(!componentDO.isEmpty()){
            Row row=null;
            Iterator it = componentDO.getRows("CIType");
            while(it.hasNext()){
                row = (Row)it.next();
                list+=(String)row.get("VIEWNAME")+"#--#";
            }
        }
        return list;
    }
    /**
     * Nothing happens, not even the parent's delete, unless ciTypeId is present. A non-numeric
     * ciTypeId throws NumberFormatException.
     */
    @Override
    protected void handleDelete(CMDBListViewForm form,HttpServletRequest request) throws Exception {
    	if(request.getParameter("ciTypeId")!=null){
    		Long ciTypeId = new Long (request.getParameter("ciTypeId"));
    		String ciType = CMDBUtil.getInstance().getCIType(ciTypeId);
    		if(ciType.equals(CMDBUtil.getInstance().getEditedCIType("Account"))){
    	        String[] accList = form.getCheckbox();
    	        logger.log(Level.INFO,"In side delete ");
    	        String accCIID = null;
    	        String orgAccCI = MSPCMDBUtil.getInstance().getCIIDForAccount(AccountUtil.getInstance().getMSPOrganization()).toString();
    	        // The whole batch is refused if nothing is checked or if the MSP organization's
    	        // own account CI is among the checked ids. No CI is deleted in either case.
    	        if(accList!=null && accList.length!=0){
    	        	if(Arrays.asList(accList).contains(orgAccCI)){
    		        	return;
    		        }
    	        }
		        else{
		        	return;
		        }
    	        String ciNameToDisplay="";
                Long accId=null;
                // Each account is deleted on its own. Its dependencies go first through
                // AccountUtil, then the CI row matching its CIID, and then a system-log entry is
                // written.
                for (int i = 0; i < accList.length; i++) {
                    try {
                        ciNameToDisplay  = CMDBUtil.getInstance().getCINameToDisplay(new Long (accList[i]));
                        accCIID=accList[i];
                        Criteria c = new Criteria(Column.getColumn("CI", "CIID"), accCIID,0);
                        //Deleting the dependencies of the account.
                        
                        accId = MSPCMDBUtil.getInstance().getAccountForCI(new Long(accCIID));
                        logger.log(Level.INFO,"The accountid obtained is "+accId);
                    
                        AccountUtil.getInstance().deleteAccountDependencies(accId);
                        MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c);
                        
                        ServiceDeskUtil.getInstance().populateSystemLog("CMDB",CMDBUtil.getInstance().getCITypeName(ciNameToDisplay),"Deleted the CI "+ciNameToDisplay, "", 2, 3);
                    } catch (DataAccessException dae) {
                        SDResourceBundle bndle = new SDResourceBundle(request);
                        String msge = bndle.getString("sdp.msp.admin.account.deleteaccount.failure.referenced");
                        throw new DataAccessException(msge);
                    } catch (Exception ex) {
                        logger.log(Level.INFO,"Account {0} is being used by a module  ",accId);
                    	ex.printStackTrace();
                        ServiceDeskUtil.getInstance().populateSystemLog("CMDB",CMDBUtil.getInstance().getCITypeName(ciNameToDisplay),"Error while Deleting Account "+ciNameToDisplay+" accountid: "+accId,ex.toString(), 1, 3);
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.deleteaccount.failure.defaulterror"), true);
                    }
                }

    		}
    		else{
    			super.handleDelete(form, request);
    		}
    	}
    }
}
