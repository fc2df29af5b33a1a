/*
 * Adds account checks to problem validation. validateAndPreProcess resolves the account from the
 * old and new beans and checks the site against it. validate checks the template and category
 * against the account read from the bean, then the inherited checks run.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

public class MSPProblemValidator extends ProblemValidator {
    Logger logger = Logger.getLogger(MSPProblemValidator.class.getName());
    private static MSPProjectAndChangeAPIValidationUtil mspProjChgValidUtil = MSPProjectAndChangeAPIValidationUtil.getInstance();

    public MSPProblemValidator(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
        // The account ID comes from the bean's account entity. On an add the template and category
        // are always checked; on an update only when diff has their key.
        Long accountID = ((EntityBeanObject)currentBean.getEntityBeanObject("account")).getId();

        if(!isUpdateCall || diff.containsKey("template")) {
            //Template
            MSPCommonTemplateUtil.getInstance("problem_template").validateAccountAndTemplate(accountID, currentBean.getEntityBeanObject("template"), this.entity);
        }

        if(!isUpdateCall || diff.containsKey("category")) {
            //Category
            mspProjChgValidUtil.validateCategoryAndAccount(currentBean.getEntityBeanObject("category"), accountID);
        }

        return super.validate(diff, currentBean, apiRequest);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        // With no new bean, the account and site steps are skipped and only the parent runs.
        if(newBean != null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            boolean isUpdateCall = apiRequest.operation.equals(EntityOperation.UPDATE);
            Long accountID = mspProjChgValidUtil.validateAndGetEntityAccountID(4, oldBean, newBean, isUpdateCall);

            // The returned site ID is ignored; only the validation matters here.
            mspProjChgValidUtil.validateAccountAndSite(newBean, accountID, isUpdateCall);
        }

        super.validateAndPreProcess(oldBean, newBean);
    }
}
