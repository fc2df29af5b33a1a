/*
 * Extends rule configuration for the MSP edition. Workflow configs that carry attachment dollar
 * variables are registered by module after the parent setup. The attachment dollar variable list
 * can be prefixed with one generated entry per job sheet. Those entries are built only when a
 * global configuration flag is the string "true". Otherwise, or on any exception while building
 * them, the parent's list is returned unchanged.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRuleConfig extends RuleConfig {

    private static Logger logger = Logger.getLogger(MSPRuleConfig.class.getName());

    @Override
    protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, JSONObject ruleConfigJSON, WorkFlowConfig.WorkFlowType workFlowType) throws Exception {
        // A null config returns before the parent setup runs, so nothing is initialised or
        // registered for it.
        if (workflowConfig == null) return;
        super.initWorkFlowConfig(workflowConfig, ruleConfigJSON, workFlowType);
        // The check runs after the parent call, so configs whose attachment_dollar_variables is
        // still null afterwards are left out of entityConfigMap.
        if (workflowConfig.attachment_dollar_variables != null) {
            entityConfigMap.put(workflowConfig.module, workflowConfig);
        }
    }

    /**
     * It appends the jobSheet template attachment dollar variable details with attachment dollar variables
     */
    @Override
    public JSONArray getAttachmentDollarVariables() {
        JSONArray attachDollarVars = super.getAttachmentDollarVariables();
        // A null parent list skips the job sheet lookup entirely and null is returned.
        if (attachDollarVars != null) {
            try {
                String enableDynamicBasedTemplate = GlobalConfigUtil.getInstance().getGlobalConfigValue("Enable_Jobsheet_Template_Specific_Dollar_Variables", "EMailNotification");
                // Any value other than exactly "true", including null, keeps the parent list as
                // is.
                if (!"true".equals(enableDynamicBasedTemplate)) {
                    return attachDollarVars;
                }
                JSONArray attachDollarVarsDynamic = new JSONArray();
                String displayName = SDResourceBundle.getI18nMsg("sdp.msp.jobsheet.attachment");
                // Only JobSheet rows matched by the ISENABLED criteria get an entry.
                DataObject dobj = DataAccessUtil.getInstance().get("JobSheet", new Criteria(Column.getColumn("JobSheet", "ISENABLED"), true, 0));
                dobj.getRowsAsStream("JobSheet").forEach(row -> {
                    String jobSheetName = row.getString("JOBSHEET_NAME");
                    // Example: job sheet "Field-Visit" with id 12 becomes name
                    // "${Jobsheet.FieldVisit_12}" and display name "<label> - FieldVisit". Only
                    // punctuation is removed, so spaces stay.
                    jobSheetName = jobSheetName.replaceAll("\\p{Punct}", "");
                    JSONObject jobsheetAttachmentWithTemplate = new JSONObject();
                    jobsheetAttachmentWithTemplate.put("name", "${Jobsheet." + jobSheetName + "_" + row.get("JOBSHEETID") + "}");
                    jobsheetAttachmentWithTemplate.put("display_name", displayName + " - " + jobSheetName);
                    // Marked "false" so these entries are offered as attachments only, not as
                    // subject variables.
                    jobsheetAttachmentWithTemplate.put("subject_dollar_variables", "false");
                    attachDollarVarsDynamic.put(jobsheetAttachmentWithTemplate);
                });
                // Job sheet entries come first, followed by the parent's variables in their
                // original order.
                attachDollarVarsDynamic.putAll(attachDollarVars);
                return attachDollarVarsDynamic;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to dynamically load attachment dollar variables for request custom trigger notification {0}", e.getMessage());
                return attachDollarVars;
            }
        }
        return attachDollarVars;
    }

}
