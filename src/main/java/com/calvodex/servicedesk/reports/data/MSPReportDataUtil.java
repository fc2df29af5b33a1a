/*
 * Extends the base report data helper with account-related report behaviour. A single shared
 * instance is built lazily by the nested holder class: it first asks ServiceDeskUtil for the class
 * configured under "REPORT_DATA_UTIL" and falls back to a plain instance when none is configured.
 * Callers use that instance to hide the SGT report folder and turn the hidden folder names into
 * query criteria. It also limits the technician list for account managers, pushes account and site
 * filters into report configs and titles, and walks report module parents. Its remaining job is
 * mapping localized account column labels and account UDFs to API field names.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPReportDataUtil extends ReportDataUtil {

    private static Logger logger = Logger.getLogger(MSPReportDataUtil.class.getName());
    
    /**
     * The static block runs once, when getInstance first touches this class, so the lookup is lazy
     * and done a single time. If the lookup throws, or returns an object of another type (the
     * resulting ClassCastException is caught too), instance stays null and getInstance returns
     * null from then on.
     */
    private static class ObjectHolder {

        public static MSPReportDataUtil instance = null;

        static {
            try {
                instance = (MSPReportDataUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
                if (instance == null) {
                    instance = new MSPReportDataUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPReportDataUtil:", e);
            }
        }
    }
    
    public static MSPReportDataUtil getInstance() {

        return ObjectHolder.instance;
    }
    
    /**
     * The constructor is protected, so instances come from the holder, from subclasses or from
     * same-package code.
     */
    protected MSPReportDataUtil() {
        
        
    }
    
    @Override
    public List hideReportFoldersBasedOnModules() throws Exception {
        // This relies on the list returned by the superclass accepting add. The SGT folder name is
        // appended only while the SGT reports feature flag is off.
        List flist = super.hideReportFoldersBasedOnModules();
        if (!FeatureConfigurator.IS_SGT_BASED_REPORTS_ENABLED) {
            flist.add("sdp.report.folder.sgt");
        }
        return flist;
    }
    
    public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedAliases) {
        
        allowedAliases.add("wam");
        allowedAliases.add("ad");
        allowedAliases.add("port_acc");
    }
    
    @Override
    public ArrayList getAllAssociatedTechnicians(Long userID, String module) throws Exception {
        // A user holding the SDAccountManager role gets a one-element list with just their own id,
        // and the userID and module arguments are ignored.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
            ArrayList users = new ArrayList();
            users.add(ServiceDeskUtil.getInstance().getUserId());
            return users;
        }
        else {
            return super.getAllAssociatedTechnicians(userID, module);
        }
    }
    
    public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception {
        // This goes through the overridable hideReportFoldersBasedOnModules, so subclasses change
        // which folders are excluded. With an empty list the caller's criteria come back
        // untouched, and no FOLDER_NAME condition with an empty value array is built.
        List flist = hideReportFoldersBasedOnModules();
            if (flist.size() > 0) {
               return APIFrameworkUtil.mergeCriteria(sdpCrit, new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), flist.toArray(), 9));
            }
        return sdpCrit;
    }
    
    public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String filterSiteID, String filterAccountID) {
        // A null id, the literal text "null" in any case, or "0" means no filter, and the config
        // keeps its previous value. Site and account are checked independently, so both can be
        // set.
        if (filterSiteID != null && !"null".equalsIgnoreCase(filterSiteID) && !"0".equals(filterSiteID)) {
            apiReportConfig.setFilterSiteID(filterSiteID);
        }
        if (filterAccountID != null && !"null".equalsIgnoreCase(filterAccountID) && !"0".equals(filterAccountID)) {
            apiReportConfig.setFilterAccountID(filterAccountID);
        }
    }
    
    public String handleAccountSiteFilterInReportTitle(String reportTitle, String filterSiteID, String filterAccountID) {
        try {
            String suffix = null;
            // The site takes precedence, and the account id is read only when the site id is null.
            // Site "5" gives the suffix "<account of site 5> , <name of site 5>". Unlike the
            // config update above, "null" and "0" are not screened here; parseLong("null") throws
            // and lands in the catch.
            if (filterSiteID != null) {
                Long siteIDL = Long.parseLong(filterSiteID);
                    suffix = MSPFactory.getAccountUtil().getAccountNameFromSite(siteIDL) + " , " + ServiceDeskUtil.getInstance().getSiteName(siteIDL);
                }
            else if (filterAccountID != null){
                suffix = MSPFactory.getAccountUtil().getAccountName(Long.parseLong(filterAccountID));
            }
            if (suffix != null) {
                reportTitle = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.msp.common.for", new Object[] { reportTitle, suffix });
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception when trying to set account/site name in Report Title");
            logger.log(Level.FINE, "Stack Trace : ", ex);
        }
        return reportTitle;
    }
    
    
    /* This method returns the module ID of a column Id
    */
   public Long getColumnModuleID(Long colID) throws Exception {
       // Joins ReportColumnDetails to ReportSubModules on SUBMODULE_ID and filters by COLUMN_ID.
       // Only the first ReportSubModules row is read, and null is returned when no joined row
       // comes back.
       SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
       sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
       sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
       sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
       sql.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
       sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] { "SUBMODULE_ID" }, new String[] { "SUBMODULE_ID" }, 1));
       sql.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), colID, 0));
       DataObject dataObject = DataAccessUtil.getInstance().get(sql);
       if (dataObject.containsTable("ReportSubModules")) {
           return ((Long) dataObject.getFirstRow("ReportSubModules").get("MODULE_ID"));
       }
       return null;
   }
   
   /**
    * Recursively climbs the parent chain from moduleId, using the current user's DesignerObject,
    * until it reaches colModId (true) or a null parent (false). Example: for moduleId 3 with
    * parent 1 and colModId 1, 3 differs from 1, the next call gets 1, and the result is true.
    */
   public boolean checkcolumnModIdIsParent(Long moduleId, Long colModId) throws Exception {
       if (colModId.equals(moduleId)) {
           return true;
       }
       if (moduleId == null) {
           return false;
       }

       return checkcolumnModIdIsParent(DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId()).getParentModuleId(moduleId), colModId);
   }
   
   /**
    * Keys are labels translated through bnd and values are API field paths. If two keys translate
    * to the same label, the later put wins.
    */
   protected void addRequestsColumnsInMap(HashMap<String, String> requestsColumns, SDResourceBundle bnd) {
       
       requestsColumns.put(bnd.getString("sdp.msp.common.account"), "account.name");
       requestsColumns.put(bnd.getString("msp.report.account.city"), "account.city");
       requestsColumns.put(bnd.getString("msp.report.account.door.no"), "account.doornumber");
       requestsColumns.put(bnd.getString("msp.report.account.street"), "account.street");
       requestsColumns.put(bnd.getString("msp.report.account.state"), "account.state");
       requestsColumns.put(bnd.getString("msp.report.account.country"), "account.country.name");
       requestsColumns.put(bnd.getString("msp.report.account.organization.address.postalcode"), "account.postalcode");
       requestsColumns.put(bnd.getString("msp.report.account.email"), "account.emailid");
       requestsColumns.put(bnd.getString("msp.report.account.phone"), "account.landline");
       requestsColumns.put(bnd.getString("msp.report.account.fax"), "account.fax");
       requestsColumns.put(bnd.getString("msp.common.account.url"), "account.weburl");
       requestsColumns.put(bnd.getString("msp.contract.name"), "accountcontract.name");
       requestsColumns.put(bnd.getString("msp.contract.no"), "accountcontract.contract_number");
       requestsColumns.put(bnd.getString("msp.billing.status"), "billing_status.name");
   }
   
   public void modifyAPINamesForMSP(HashMap<String, HashMap<String, String>> columnAPINames) throws Exception {
       // The bundle uses the current user's locale, so the keys match the labels that user sees.
       // Both the "requests" and the "assets" entries are expected to be present in
       // columnAPINames.
       SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
       addRequestsColumnsInMap(columnAPINames.get("requests"), bnd);
       HashMap<String, String> assetsColumns = columnAPINames.get("assets");
       assetsColumns.put(bnd.getString("sdp.msp.common.account"), "account.name");
   }
   
   @Override
   public String getAPINameForUDF(String apiName, String tablename, String moduleName, String fieldType, String chartEvenValue) throws Exception {
       // For the requests module, a UDF whose table name contains AccountAdditionalFields is
       // nested under the account. For example, "udf_char1" becomes
       // "account.accountudf_fields.udf_char1". Every other case is delegated to the superclass.
       if ("requests".equals(moduleName)  && tablename.indexOf("AccountAdditionalFields") > -1) {
           apiName = "account.accountudf_fields."+ apiName;
       }
       else {
           apiName = super.getAPINameForUDF(apiName, tablename, moduleName, fieldType, chartEvenValue);
       }
       
       return apiName;

   }
   
   /**
    * These account fields are plain text values, so getAPINameForNACase keeps them whole instead
    * of trimming their last segment.
    */
   static ArrayList<String> stringTypeAPIFields = new ArrayList(Arrays.asList(new String[] { "account.doornumber", "account.street", "account.state", "account.postalcode", "account.emailid", "account.landline", "account.fax", "account.weburl" }));

   public String getAPINameForNACase(String apiColumnName) {
       if (stringTypeAPIFields.contains(apiColumnName)) {
           return apiColumnName;
       }
       // Other names lose their last dotted segment: "account.country.name" becomes
       // "account.country" and "account.name" becomes "account". A name without a dot comes back
       // unchanged.
       int sepIndex = apiColumnName.lastIndexOf(".");
       return sepIndex == -1 ? apiColumnName : apiColumnName.substring(0, sepIndex);
   }
   
}
