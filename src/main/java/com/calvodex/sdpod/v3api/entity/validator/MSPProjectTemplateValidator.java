/*
 * On updates of a project template, removes members from other accounts when the template goes
 * from one associated account to several or to all. The inherited preprocessing runs first. Then
 * the members list API is paged through with a filter that excludes the MSP organization, the IDs
 * are collected, and one bulk delete removes them. Any failure in that part is logged and reported
 * as error 4004.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPProjectTemplateValidator extends DefaultEntityValidator {
    private static Logger logger = Logger.getLogger(MSPProjectTemplateValidator.class.getName());

    public MSPProjectTemplateValidator(Entity entity)
    {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        // This runs outside the try, so its exceptions propagate unchanged rather than becoming
        // 4004.
        super.validateAndPreProcess(oldBean, newBean);

        try {
            APIRequest apiRequest = APIContext.getAPIRequest();

            // Triggers only when the old template had exactly one account and the new one has more
            // accounts or has checkall set.
            if ((EntityOperation.UPDATE == apiRequest.operation) && oldBean.getJSONArray("associated_accounts").length() == 1 &&
                    (newBean.getJSONArray("associated_accounts").length() > 1 || newBean.getBoolean("checkall"))) {
                /* When a single account template is edited to multiple accounts or all accounts,
                 * remove the members that do not belong to the MSP organization. */
                String reqPath = "/" + "project_templates" + "/" + newBean.getId() + "/" + "members";
                int start_index = 1;
                int row_count = 100;
                Boolean hasMoreRows = true;
                JSONObject list_info = new JSONObject();

                // Selects members whose user's account is not the MSP organization.
                JSONObject searchCriteriaJSON = new JSONObject();
                searchCriteriaJSON.put("field", "user.account.id");
                searchCriteriaJSON.put("condition", "is not");
                searchCriteriaJSON.put("value", AccountUtil.getInstance().getMSPOrganization());

                list_info.put("row_count", row_count);
                list_info.put("start_index", start_index);
                list_info.put("search_criteria", searchCriteriaJSON);

                List<Long> memberIds = new ArrayList<Long>();
                // Pages hold 100 rows each, so start_index goes 1, 101, 201 and so on until
                // list_info reports no more rows. Every page's IDs are collected before anything
                // is deleted.
                while (hasMoreRows) {
                    APIRequest response = SDPAPIUtil.invokeListAPICall("project_template_member", list_info, reqPath, apiRequest.userId, false, false);
                    JSONObject[] resultData = (JSONObject[]) response.er.getData();
                    for (JSONObject key : resultData) {
                        memberIds.add(key.getLong("id"));
                    }
                    hasMoreRows = response.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
                    list_info.put("start_index", start_index += row_count);
                }
                logger.log(Level.INFO, "On editing project template from single to multiple accounts, members removed are "+ memberIds);
                // The bulk delete is skipped when no member matched.
                if (!memberIds.isEmpty()) {
                    Long[] idsToBeDeleted = memberIds.toArray(new Long[memberIds.size()]);
                    SDPAPIUtil.invokeBulkDelete("project_template_member", idsToBeDeleted, reqPath, apiRequest.userId, false, false, false, null, false);
                }
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while fetching project member list", e);
            // The original exception appears only in the log; the caller sees the generic 4004.
            throw new SDPAPIException(4004);
        }
    }
}
