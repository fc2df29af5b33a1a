/*
 * Wraps the field-and-form rules actions of FieldFormRulesAction with a licence gate and adds
 * per-account rule scoping. Each request-handling override first calls checkIfActionIsAllowed,
 * then either delegates to the parent or forwards to AuthError with an under-licensed message.
 * When an existing rule is saved, its RuleAccountMapping rows are replaced from the
 * "ruleSelAccounts" parameter, and RuleData.ALL_ACCOUNTS is set inside one user transaction. Rule
 * listing for template "-1" runs with an empty MSPThreadLocal map, and the caller's map is
 * restored afterwards.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPFieldFormRulesAction extends FieldFormRulesAction {

    /**
     * The check applies only under an SCP licence; otherwise every action is allowed. INCIDENT and
     * SERVICE modules need the AutomationBundle module, and PAGESCRIPT needs page scripts enabled.
     * For example, module "INCIDENT" without AutomationBundle gives false. A module such as
     * "PROBLEM" gives true unless page script settings apply. Errors from the checks are rethrown
     * unchecked.
     */
    private boolean checkIfActionIsAllowed(HttpServletRequest request){
        if(ServiceDeskUtil.isSCPLicense()){
            String module = request.getParameter("module");
            try {
                return (ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") ||  !("INCIDENT".equals(module) || "SERVICE".equals(module))) && (!"PAGESCRIPT".equals(module) || ServiceDeskUtil.getInstance().isPageScriptEnabled()); // NO I18N
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    private ActionForward getAuthErrorActionFwd(ActionMapping mapping, HttpServletRequest request) {
        // This message is what the AuthError page receives when the licence check fails.
        request.setAttribute("ErrorMsg", "Under-licensed to perform this operation");
        return mapping.findForward("AuthError");
    }

    @Override
	public ActionForward NewRuleList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.NewRuleList(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public ActionForward getSampleScript(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.getSampleScript(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
    public ActionForward setTemplateRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.setTemplateRules(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public ActionForward getRulesList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.getRulesList(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public ActionForward saveRuleData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.saveRuleData(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public ActionForward deleteRule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.deleteRule(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public ActionForward copyRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.copyRules(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public ActionForward changeRuleType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.changeRuleType(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public ActionForward changeRulesStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.changeRulesStatus(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public ActionForward updateScript(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        return checkIfActionIsAllowed(request) ? super.updateScript(mapping,form,request,response) : getAuthErrorActionFwd(mapping,request);
    }

    @Override
	public JSONObject getTemplateFieldJSON(String module,String tempId,JSONObject fieldObject,HttpServletRequest request) throws Exception {
        // The parent builds the field JSON first, then MSPDeskUtil adjusts it. The order matters,
        // because the second call works on the parent's output.
        JSONObject fieldJSON = super.getTemplateFieldJSON(module,tempId,fieldObject,request);
        return MSPDeskUtil.getInstance().getRuleFieldJSON(module,tempId,fieldJSON,request);
    }

    @Override
	public Long saveRule(HttpServletRequest request, JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId) throws Exception {
        // Account mappings are touched only when an existing rule id is passed in. A new rule
        // keeps whatever the parent save stored.
        Long ruleid = super.saveRule(request, ruleObject, tempId, module, jsCode, ruleId);
        if(ruleId!=null) {
        	// Existing mappings for the rule are deleted in a transaction that is committed only
        	// after the rows added below are written, so they replace them rather than add to them.
        	// A failure rolls back and aborts the save.
        	Criteria ruleAccCrit = new Criteria(Column.getColumn("RuleAccountMapping", "RULEID"),new Long(ruleId),0);
        	try {
        		ResourcesUtil.getInstance().getUserTransaction().begin();
        		ResourcesUtil.getInstance().delete(ruleAccCrit);
        	}catch(Exception e) {
        		ResourcesUtil.getInstance().getUserTransaction().rollback();
                throw new Exception();
            }
      	
            // A comma-separated list of account ids. It is read after the old mappings are
            // deleted, but those deletes are not committed until the new rows are written.
            String selectedAccounts= request.getParameter("ruleSelAccounts");
            
            try {
            	// Loads all RuleAccountMapping rows into one DataObject, so the new rows can be
            	// added and written with a single update.
            	SelectQuery sq = new SelectQueryImpl(Table.getTable("RuleAccountMapping"));
        		sq.addSelectColumn(Column.getColumn("RuleAccountMapping", "*"));
        		DataObject dob = ResourcesUtil.getInstance().get(sq);
        		
        		boolean isAllAccountRule=false;
        		// Each id becomes one active mapping row. For example, "3,7" adds two rows for
        		// accounts 3 and 7. A non-numeric id makes Long.parseLong throw, which rolls
        		// everything back.
        		if((selectedAccounts!=null) && !("".equals(selectedAccounts))) {
        			String[] accIdArray=selectedAccounts.split(",");
                    if(accIdArray!=null){
                        for(int i=0;i<accIdArray.length;i++){
                        	Row ruleAccMappingRow=new Row("RuleAccountMapping");
                    		Long accountId=Long.parseLong(accIdArray[i]);
                    		ruleAccMappingRow.set("RULEID", ruleId);
                    		ruleAccMappingRow.set("ACCOUNTID", accountId);
                    		ruleAccMappingRow.set("INACTIVE", Boolean.FALSE);
                    		dob.addRow(ruleAccMappingRow);
                        }
                    }
        			
        		}else {
        			// An empty or absent list means the rule covers every account. No mapping rows
        			// are added, and ALL_ACCOUNTS becomes true.
        			isAllAccountRule=true;
        		}
        		
        		ResourcesUtil.getInstance().update(dob);
        		
        		// Stores the all-accounts flag on the rule, using the id returned by the parent
        		// save.
        		UpdateQueryImpl updateQuery = new UpdateQueryImpl("RuleData");
        		updateQuery.setUpdateColumn("ALL_ACCOUNTS", isAllAccountRule);
        	    updateQuery.setCriteria(new Criteria(Column.getColumn("RuleData", "RULEID"), ruleid, 0));
        	    ResourcesUtil.getInstance().update(updateQuery);
        	    // The commit also makes the earlier mapping deletes final.
        	    ResourcesUtil.getInstance().getUserTransaction().commit();
            }catch(Exception e) {
            	e.printStackTrace();
            	// Rolls back both the deletes and the new rows, then rethrows so the save is
            	// reported as failed.
            	ResourcesUtil.getInstance().getUserTransaction().rollback();
            	throw e;
            }
        }
        return ruleid;
    }


    @Override
	public JSONObject ruleList(HttpServletRequest request) {
        JSONObject allDataJson = new JSONObject();
        String templateId = request.getParameter("templateId");
        // Template "-1" is listed with an empty MSPThreadLocal map in place of the current one.
        if("-1".equals(templateId)) {
            HashMap mspThreadLocalMap = MSPThreadLocal.get();
            try{
                MSPThreadLocal.set(new HashMap());
                allDataJson = super.ruleList(request);
            }
            finally {
                // The caller's map is put back in the finally block, even when the parent listing
                // throws, so later work on this thread sees its original MSP state.
                MSPThreadLocal.set(mspThreadLocalMap);
            }
        }
        else{
            allDataJson = super.ruleList(request);
        }
        return allDataJson;
    }

	/**
	 * Adds "RULEACCS" only when the rule has at least one account. When MSPDeskUtil returns null
	 * or an empty array, the key is left absent rather than set empty.
	 */
	protected void includeAccountsInRuleJson(JSONObject ruleJson,Long ruleId){
        JSONArray ruleAccs = MSPDeskUtil.getInstance().getAccountsForRuleJSONArray(ruleId.toString());
        if(ruleAccs != null && !ruleAccs.isEmpty()){
            ruleJson.put("RULEACCS",ruleAccs);
        }
    }
}
