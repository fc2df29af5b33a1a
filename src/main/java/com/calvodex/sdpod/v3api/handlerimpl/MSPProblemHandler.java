/*
 * Tightens problem handling in three places, each of which runs the parent logic first and can
 * only narrow its result. Authorization refuses the "associated_change" operation to
 * non-technicians. The allowed values for the site field are limited to sites whose account is
 * among the accounts of the template named in the request body. History diff rows are hidden when
 * the billing-field permission check for history view fails for that operation and field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProblemHandler extends ProblemHandler {

    /**
     * Used only for a FINE-level trace of the site criteria.
     */
    Logger logger = Logger.getLogger(MSPProblemHandler.class.getName());

    public MSPProblemHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray userGroups, EntityBeanObject entity, APIRequest request) throws Exception {
        // A refusal from the parent is final; this override only adds further refusals.
        if(!super.isAuthorized(info, userGroups, entity, request)){
            return false;
        }
        // The operation name is compared without regard to case. Technicians keep the parent's
        // verdict for this operation.
        if (!ServiceDeskUtil.getInstance().isTechnicianCheck(request.userId) && ("associated_change").equalsIgnoreCase(info.operationName)) {
            return false;
        }
        return true;
    }


    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // Only the "site" field is narrowed; every other referring field gets the parent's
        // criteria unchanged.
        if("site".equals(referringField.getName())){
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            if(inputJSON != null){
                // The template must be a "template" object in the input JSON carrying a numeric
                // "id", because getLong is used to read it.
                JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
                if(filterTemplateJSON != null){
                    Field siteAccountField = EntityFields.getFieldByName(Entity.getByName("site"), "account");
                    List<Long> templateAccounts = MSPCommonTemplateUtil.getInstance("problem_template").getAccountsForTemplate(filterTemplateJSON.getLong("id"));
                    // An empty account list leaves the criteria as they are, so a template with no
                    // mapped accounts does not limit the sites. When the template maps accounts 3
                    // and 9, the parent criteria are merged with a criterion on the site's account
                    // field built from [3, 9].
                    if(templateAccounts.size() > 0){
                        returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), 8));
                    }
                }
            }
            // Logged for every site lookup, whether or not narrowing took place.
            logger.log(Level.FINE, "Problem Site Criteria : {0}", returnCrit);
        }
        return returnCrit;
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception{
        // The parent transform always runs first, even when its result is then discarded.
        Object transformedObj = super.transformHistoryDiffRow(rowData,operationName,fieldOrColumnName,previousValue,currentValue,isEncrypted);
        // Without the billing permission for this operation and field, the row's transformed value
        // is replaced by null.
        if(!MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operationName,fieldOrColumnName)){
            return null;
        }
        return transformedObj;
    }
}
