/*
 * Extends the inherited admin settings builder with MSP-specific entries. getAdminHomePageDetails
 * takes the parent's JSON, whose "admin_settings" array lists setting ids, and appends more ids
 * chosen by the caller's roles, license type, enabled modules and FeatureConfigurator flags. It
 * then passes the result through removeFeaturesForMSP, which builds a new object holding only an
 * "admin_settings" array, dropping each id found in getMSPHiddenFeatureList. One shared instance
 * is created lazily by getInstance. switchUserGroupToTopicGroup stands apart and issues a delete
 * on one table with no row condition.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAdminSettingsUtil extends AdminSettingsUtil {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static MSPAdminSettingsUtil util = null;
    /**
     * Used only by getMSPHiddenFeatureList, to record module lookups that throw, at FINE level.
     */
    private static Logger logger=Logger.getLogger(MSPAdminSettingsUtil.class.getName());

    public static MSPAdminSettingsUtil getInstance(){
        if(util == null){
            util = new MSPAdminSettingsUtil();
        }
        return util;
    }

    @Override
    public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
        // Entries appended below come after the parent's own entries. Nothing is appended unless
        // the caller passes the role gate further down, but the MSP filter at the end runs for
        // every caller.
        JSONObject adminSettingsJson = super.getAdminHomePageDetails(request);
        SDResourceBundle bnd = new SDResourceBundle(request);
        // Unlike the other role flags, which are read from the request, this one comes from
        // ServiceDeskUtil's own role check.
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        boolean isSDAccountAdmin =request.isUserInRole("SDAccountAdmin"); 
        boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
        boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
        boolean isOrganizationAdmin = MDHSettings.getInstance().isOrganizationAdmin();
        // True when MDH setup is on or the user can reach more than one portal. For example, a
        // user with two accessible portals counts here even when isMDHSetup is false.
        boolean is_mdh_setup = (MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size()>1);
        boolean isSDSiteAdmin =request.isUserInRole("SDSiteAdmin");
        boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
        boolean isCSIConfig = request.isUserInRole("CSIConfig");
        boolean isStatusConfig = request.isUserInRole("StatusConfig");
        boolean isLevelConfig = request.isUserInRole("LevelConfig");
        boolean isModeConfig = request.isUserInRole("ModeConfig");	            
        boolean isImpactConfig = request.isUserInRole("ImpactConfig");	            
        boolean isUrgencyConfig = request.isUserInRole("UrgencyConfig");	            
        boolean isPriorityConfig = request.isUserInRole("PriorityConfig");	            
        boolean isPriorityMatrixConfig = request.isUserInRole("PriorityMatrixConfig");	            
        boolean isCommonRequestConfig = request.isUserInRole("CommonRequestConfig");	            
        boolean isWorkLogConfig = request.isUserInRole("WorkLogConfig");	            
        boolean isIncidentRequestConfig = request.isUserInRole("IncidentRequestConfig");	            
        boolean isTaskConfig = request.isUserInRole("TaskConfig");	            
        boolean isIncidentBusinessRuleConfig = request.isUserInRole("IncidentBusinessRuleConfig");	            
        boolean isServiceLevelAgreementConfig = request.isUserInRole("ServiceLevelAgreementConfig");	            
        boolean isPreventiveMaintenanceTaskConfig = request.isUserInRole("PreventiveMaintenanceTaskConfig");
        boolean isTechnicianAutoAssignConfig = request.isUserInRole("TechnicianAutoAssignConfig");	            
        boolean isDataArchiveConfig = request.isUserInRole("DataArchiveConfig");	            
        boolean isServiceRequestConfig = request.isUserInRole("ServiceRequestConfig");
        boolean isProjectConfig = request.isUserInRole("RLCConfig");

        boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();  

        boolean isConfigureSpace=request.isUserInRole("ConfigureSpace");
        boolean trialLicense = ServiceDeskUtil.getInstance().isTrialLicense();
        
        // Only an SDAdmin, a site admin for whom at least one site is returned for the header, a
        // HelpdeskConfig holder or a ConfigureSpace holder gets extra entries. For anyone else the
        // parent's list goes straight to the filter.
        if(isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites(null, "ForHeader").isEmpty()) || isHelpdeskConfig || isConfigureSpace){
            List siteadminsettings =  ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
            // This is the parent's own array, so each put below extends it in place.
            JSONArray configList = (JSONArray)adminSettingsJson.get("admin_settings");
            // Everything in this block needs SDAdmin. The blocks from the worklog billing check
            // onward also apply to the other roles let through by the gate.
            if(isSDAdmin){
                // Under an SCP license these entries are withheld. The billing block repeats the
                // same check for the account contract entry.
                if(!ServiceDeskUtil.getInstance().isSCPLicense()){
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.site"),"/SetUpWizard.do?forwardTo=mspsite","mspsites"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.department"),"/SetUpWizard.do?forwardTo=mspdepartment","mspdepartment"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.srequest"),"/SetUpWizard.do?forwardTo=mspscheduleReq","mspscheduleReq"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.operatinghours"),"/SetUpWizard.do?forwardTo=mspophours","mspophours"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.holidays"),"/SetUpWizard.do?forwardTo=mspholidays","mspholidays"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.rule"),"/SetUpWizard.do?forwardTo=msprule","msprule"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.sla"),"/SetUpWizard.do?forwardTo=mspsla","mspsla"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.users.requester"),"/SetUpWizard.do?forwardTo=msprequester","msprequester"));
                    configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.worklog.additionalcostitems"),"/app#/admin/modules/worklogadditionalcostitems","worklogadditionalcostitems"));
                }
                
                if(ServiceDeskUtil.IS_TIMESHEET_ENABLED){
                    configList.put(constructConfig(bnd.getString("sdp.admin.timesheet.settings"),"/SetUpWizard.do?forwardTo=TimesheetConfig","timesheet"));
                }
                // At most one account fields entry is added. The portal variant wins when the SCP
                // license and the portal flag both hold; otherwise the CI variant is added if its
                // flag is on. Both use the same label key but different ids.
                if(ServiceDeskUtil.getInstance().isSCPLicense() && FeatureConfigurator.IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED){
                    configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"),"/SetUpWizard.do?forwardTo=accountUDF","account"));
                }else if(FeatureConfigurator.IS_ACCOUNT_CI_ADDITIONAL_ENABLED){
                    configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"),"/SetUpWizard.do?forwardTo=accountCIAddFields","admin_acntCIfieldicon"));
                }
                // The three account group entries share one label key and differ only by route and
                // id.
                if(FeatureConfigurator.IS_ACCOUNT_GROUP_ENABLED){
                    configList.put(constructConfig(bnd.getString("msp.account.group"), "/app#/admin/account-group", "account-group"));
                    configList.put(constructConfig(bnd.getString("msp.account.group"), "/app#/admin/customize-form/account-group-template", "account-group-template"));
                    configList.put(constructConfig(bnd.getString("msp.account.group"), "/app#/admin/additional-fields/account-group-udf", "account-group-udf"));
                }
                // The billing entries depend on the BillingContract module. Inside this block the
                // contract entry also needs a non-SCP license.
                if(ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")){
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.billrule"),"/SetUpWizard.do?forwardTo=billRule","billRule"));
                    configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.serviceplan"),"/SetUpWizard.do?forwardTo=servicePlan","serviceplan"));
                    configList.put(constructConfig(bnd.getString("msp.admin.topup.plan"),"/SetUpWizard.do?forwardTo=topUpPlan", "topUpPlan"));
                    
                    if(!ServiceDeskUtil.getInstance().isSCPLicense()){
                        configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.contract"),"/SetUpWizard.do?forwardTo=accountContract","accountContract"));
                    }
                }
                // The job sheet entry is added for every SDAdmin, whatever the license or modules.
                configList.put(constructConfig(bnd.getString("sdp.msp.jobsheet.admin.link"),"/SetUpWizard.do?forwardTo=jobSheet","jobSheet"));
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.worklog.additionalcostitems"),"/app#/admin/modules/worklogadditionalcostitems","worklogadditionalcostitems"));

                // Needs both the global maps flag and the MapsModule module.
                if(ServiceDeskUtil.IS_MAPS_ENABLED &&  ServiceDeskUtil.getInstance().isModuleEnabled("MapsModule")) {
                    configList.put(constructConfig(bnd.getString("sdp.header.maps.integration"),"/SetUpWizard.do?forwardTo=maps","maps"));
                }


                // Reduces to "not is_mdh_setup, or IT helpdesk". For example, a single-portal user
                // without MDH setup always qualifies, while a user with three portals qualifies
                // only if isITHelpdesk is true.
                if((!is_mdh_setup) 
                   ||
                   (is_mdh_setup && isITHelpDesk)
                )
                {
                    configList.put(constructConfig("sdp.msp.admin.integrations.other","/SetUpWizard.do?forwardTo=integrationsHomePage","integrationsHomePage"));
                    // Checks isMDHSetup directly rather than is_mdh_setup. So a multi-portal IT
                    // helpdesk user without MDH setup still gets this entry when the flag is on.
                    if(!MDHSettings.getInstance().isMDHSetup() && FeatureConfigurator.IS_ZOOM_INTEGRATION_ENABLED) {
                        configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.zoom.integration"),"/SetUpWizard.do?forwardTo=Zoom","zoomsetup"));
                    }
                    if(FeatureConfigurator.IS_ZOHO_ASSIST_VISIBLE_IN_UI && ServiceDeskUtil.getInstance().isZohoAssistEnabled()){
                        // The trial branch passes the addOn value "true", but the four-argument
                        // constructConfig in this class ignores addOn. Both branches therefore put
                        // the same id, "ZohoAssist".
                        if(trialLicense){
                            configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"),"/SetUpWizard.do?forwardTo=ZohoAssist", "ZohoAssist", "true"));
                        }else{
                            configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"),"/SetUpWizard.do?forwardTo=ZohoAssist", "ZohoAssist"));
                        }
                    }
                }
                String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                // The literal is the receiver of equalsIgnoreCase, so a null license type simply
                // matches none of the three names.
                if("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType)){
                    configList.put(constructConfig(bnd.getString("meintegration.mdmp.title"),"/app#/admin/mobiledevicemanagerplus","mobiledevicemanagerplus"));
                }

                // The association ids are added as raw strings, and only in a non-asset build with
                // an Enterprise or MSPEnterprise license. A Professional license gets the device
                // manager entry above but not these.
                if((!isAssetBuild)&&isSDAdmin){
                    if("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType)){
                        configList.put("associations"); 
                        configList.put("association_types");
                    }
                }
            }
            // Needs the WorkLogConfig role and the global parameter Worklog/MarkAsBilledAndPaid to
            // read as true. This applies to any user let through by the gate, not just an SDAdmin.
            if(isWorkLogConfig && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog","MarkAsBilledAndPaid")){
                configList.put(constructConfig(bnd.getString("msp.worklog.billed.through"),"/app#/admin/modules/worklogbillingmodes","worklogbillingmodes"));
            }
            if(isSDAdmin||isHelpdeskConfig){
                configList.put(constructConfig(bnd.getString("msp.request.accounttab"),"/SetUpWizard.do?forwardTo=configureReqAccTab","configureReqAccTab"));
            }
            // These scan entries key on the SDAccountAdmin role, not SDAdmin, and also need the
            // Assets module.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isSDAccountAdmin){
                configList.put(constructConfig(bnd.getString("sdp.admin.credentialslibrary.title"),"/SetUpWizard.do?forwardTo=credentials","credentialslibrary"));
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),"/SetUpWizard.do?forwardTo=domain","windowsdomainscan"));
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.networkscan"),"/SetUpWizard.do?forwardTo=network","networkscan"));		                    
                configList.put(constructConfig(bnd.getString("sdp.common.admin.DistributedAssetScan"),"/SetUpWizard.do?forwardTo=ExportImport","distributedassetscan"));
            }
            if(isSDAccountAdmin){
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.activedirectory"),"/SetUpWizard.do?forwardTo=activeDirectory","activedirectory"));
                configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.LDAP"),"/SetUpWizard.do?forwardTo=LDAP","ldap"));
                configList.put(constructConfig(bnd.getString("sdp.admin.group.user"),"/app#/admin/modules/usergroups","usergroups"));
            }
            // Stores back the same array that was extended in place.
            adminSettingsJson.put("admin_settings",configList);
        }
        // Runs for every caller, including those who failed the role gate. The returned object
        // carries only "admin_settings", so any other key the parent set is not kept.
        JSONObject mspadminSettingsJson = removeFeaturesForMSP(adminSettingsJson);
        return mspadminSettingsJson;
    }


    public void switchUserGroupToTopicGroup() throws Exception{
        // The null Criteria gives the delete no row condition on SolutionUGMapping.
        DataAccess.delete("SolutionUGMapping",(Criteria)null);	
    }

    /**
     * Returns only the id. Name, URL and addOn have no effect on what ends up in the settings
     * list.
     */
    protected String constructConfig(String configName,String configUrl,String id,String addOn) throws Exception{
        return id;
    }

    /**
     * Copies the kept entries into a new array and leaves the input untouched. Order is preserved.
     * For example, [a, chats, b] with the Chat module disabled becomes [a, b].
     */
    protected JSONObject removeFeaturesForMSP(JSONObject adminSettingsJson) throws Exception{
        JSONObject mspadminSettingsJson = new JSONObject();
        JSONArray msp_configlist = new JSONArray();
        JSONArray configList = (JSONArray)adminSettingsJson.get("admin_settings");
        List<String> hidden_features = new ArrayList<>();
        // The hidden list is rebuilt on every call, so changes to module or flag state take effect
        // on the next request.
        hidden_features = getMSPHiddenFeatureList();
        int size = configList.length();

        for(int i=0;i<size;i++){
            // Each element is cast to String, so a non-string entry in admin_settings throws
            // ClassCastException and the whole call fails.
            String feature_var = (String)configList.get(i);
            if(hidden_features.contains(feature_var)){
            } 
            else{
            	msp_configlist.put(feature_var);
            }
        }
        mspadminSettingsJson.put("admin_settings",msp_configlist);
        return mspadminSettingsJson;
    }	 

    /**
     * The module and ServiceDeskUtil checks run inside a try. If one throws, the list keeps
     * whatever was added before the failure and the remaining module checks are skipped. The
     * FeatureConfigurator flag checks after the try always run.
     */
    protected List<String> getMSPHiddenFeatureList() throws Exception{
        List<String> hidden_features = new ArrayList<>();
        try{
            // A disabled AutomationBundle hides twenty-two automation-related ids at once.
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")){
                hidden_features.add("taskcustomtriggers");
                hidden_features.add("task_webhook");
                hidden_features.add("tcf");
                hidden_features.add("requestcustommenu");
                hidden_features.add("customtriggers");
                hidden_features.add("rlc");
                hidden_features.add("custom-schedules");
                hidden_features.add("webhooks");
                hidden_features.add("rcf");
                hidden_features.add("csf");
                hidden_features.add("cbf");
                hidden_features.add("gff");
                hidden_features.add("request_timer");
                hidden_features.add("notecustomtriggers");
                hidden_features.add("notificationcustomtriggers");
                hidden_features.add("approvallevelcustomtriggers");
                hidden_features.add("approvalcustomtriggers");
                hidden_features.add("ntcf");
                hidden_features.add("ncf");
                hidden_features.add("alcf");
                hidden_features.add("acf");
                hidden_features.add("zcf");
            }
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("Chat"))
                hidden_features.add("chats");

            if(!ServiceDeskUtil.getInstance().isModuleEnabled("TechnicianAutoAssign"))
                hidden_features.add("technicianautoassign");
            // A disabled Survey module hides five ids, including emailsettings.
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")){
                hidden_features.add("surveysettings");  // No I18N
                hidden_features.add("surveyglobalrules");  // No I18N
                hidden_features.add("surveyreports");  // No I18N
                hidden_features.add("usersurveyrelated");  // No I18N
                hidden_features.add("emailsettings");  // No I18N
            }
            if(!ServiceDeskUtil.getInstance().isPageScriptEnabled()){
                hidden_features.add("pagescripts");
            }
            if(!ServiceDeskUtil.getInstance().isGlobalFAFREnabled()){
                hidden_features.add("fafr-incident-templates");
            }
        }catch(Exception ex){
            logger.log(Level.FINE, ex.getMessage());
        }

        if(!FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI){
            hidden_features.add("jira"); 
        }
        if(!FeatureConfigurator.IS_MICROSOFTTEAMS_VISIBLE_IN_UI){
            hidden_features.add("microsoftteams"); 
        }
        if(!FeatureConfigurator.IS_KEYMANAGERPLUS_VISIBLE_IN_UI){
            hidden_features.add("keymanagerplus"); 
        }
        if(!FeatureConfigurator.IS_OUTLOOKOFFICE_VISIBLE_IN_UI){
            hidden_features.add("outlookoffice"); 
        }
        
        if(!FeatureConfigurator.IS_MSCALENDAR_VISIBLE_IN_UI){
            hidden_features.add("mscalendar"); 
        }
        if(!FeatureConfigurator.IS_ADSSP_INTEGRATION_ENABLED){
            hidden_features.add("adselfserviceplus"); 
        }
        if(!FeatureConfigurator.IS_OFFICE_365_ENABLED){
            hidden_features.add("office365"); 
        }
        if(!FeatureConfigurator.IS_SOFTWARE_METERING_ENABLED){
            hidden_features.add("softwaremetering"); 
        }
        // This id is hidden for every caller, with no condition.
        hidden_features.add("solarwindssettings");        
        if(!FeatureConfigurator.IS_GLOBAL_VARIABLE_ENABLED){
            hidden_features.add("globalvariables"); 
        }
        if(!FeatureConfigurator.IS_GLOBAL_VARIABLE_ENABLED){
            hidden_features.add("globalvariables"); 
        }
        if(!FeatureConfigurator.IS_WHATSAPP_INTEG_ENABLED){
            hidden_features.add("whatsapp");
        }
        // The list may hold the same id more than once. That does not change the contains check in
        // removeFeaturesForMSP.
        return hidden_features;
    }
}
