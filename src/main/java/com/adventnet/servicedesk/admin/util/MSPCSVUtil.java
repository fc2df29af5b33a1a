/*
 * Extends the CSV requester import with account and site handling. Import itself is passed to the
 * parent unchanged. The overridden hooks resolve accounts and sites by name, creating them when
 * none exists, and choose a department. They then fill account, department and reporting-to
 * entries into the requester JSON that the parent builds, so one CSV row can create account and
 * site records as a side effect.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ConfirmImportForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPCSVUtil extends CSVUtil
{
    private static Logger logger = Logger.getLogger(MSPCSVUtil.class.getName());
    
    /**
     * Shared instance created lazily: getInstance builds it on the first call and returns that
     * same object afterwards.
     */
    private static MSPCSVUtil mspcsvUtil = null;
    
		public static MSPCSVUtil getInstance() throws Exception 
		{
            if (mspcsvUtil == null) {
                mspcsvUtil = new MSPCSVUtil();
            }
            return mspcsvUtil;
        }
		
    public Hashtable importDataFromCSV(final InputStream stream ,final ConfirmImportForm cif) throws Exception
    {

            return super.importDataFromCSV(stream, cif);
            
    }

    
    /**
     * Resolves the department id for an imported user and stores the user's site on the form.
     * Returns "-1" when the account lookup gives -1, so callers can tell that case apart from a
     * real department id.
     */
    protected String getUserDepartment( String deptName ,String siteName ,String accountName ,RequesterDefForm rdf ,boolean isUserAlreadyAvailable  ) throws Exception {
    	Long accountId = null;
    	String siteId = null;
    	String userDept = null ;
    	// With no account name, siteId stays null, the form's site is set to null, and the
    	// department lookup gets no account id.
    	if(accountName != null){
    		accountId = AccountUtil.getInstance().getOrCreateAccount(accountName);
    		if(accountId == -1L)
    		{
    			return "-1";
    		}
    		// A named site is looked up within the account and created under it when absent.
    		// Without a site name, the account's default site is used and its name is fetched, so
    		// the department lookup below can match on the site name.
    		if(null != siteName){
    			Long siteIdLong = AccountUtil.getInstance().getSiteId(accountName, siteName);
    			if(null == siteIdLong){
    				siteId = AccountUtil.getInstance().createSite(siteName,accountId).toString();
    			}
    			else
    				siteId = siteIdLong.toString();
    		}
    		else
    		{
    			siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId).toString();
    			siteName = ServiceDeskUtil.getInstance().getSiteName(Long.parseLong(siteId));
    		}
    	}
    	rdf.setSite(siteId);
    	// A missing department name falls back to the site's unassigned department. Example: no
    	// department and site 12 give the unassigned department of site 12, as a string.
    	if (deptName == null && siteId != null)
    	{
    		userDept = ""+ MSPDeskUtil.getInstance().getUnassignedDepartmentForSite(Long.parseLong(siteId));
    	}
    	else
    	{
    		userDept = getDepartmentID(deptName,siteName,accountId == null ? null : accountId.toString());
    	}
    	return userDept;
    }

    /**
     * Builds on the parent's requester JSON. Each userMapping property holds the column index of a
     * CSV field in data, and "-1" means the field is not mapped. Empty cells count as absent.
     * Throws when an existing user would end up in a different account.
     */
    public JSONObject updateReqForm(Properties userMapping,Vector data,JSONObject userInputData) throws Exception
    {
        super.updateReqForm(userMapping, data, userInputData);
        String account = userMapping.getProperty("account");//1.get matching csv field
        String csvAccount = null;
        if(account != null && !"-1".equals(account)){
                // Example: account mapped to "3" and the row holding "Acme" at index 3 gives
                // csvAccount "Acme".
                csvAccount = (String)data.get(Integer.parseInt(account));//2.get account from csv
                if("".equals(csvAccount)){
                        csvAccount = null;
                }
        }
        // Resolved before the license branches. Under an SCP license it may be replaced by a found
        // or created account, and it then scopes the account check and the reporting-to lookup
        // below.
        Long currentUserAccount  = AccountUtil.getInstance().getMSPAccountId(csvAccount);
        // optLong gives 0 when the JSON has no id; the userId > 0 check further down treats 0 as a
        // new user.
        Long userId = userInputData.optLong("id");
        if(ServiceDeskUtil.isMSPLicense()){
            String dept = userMapping.getProperty("department");
            String site = userMapping.getProperty("office");
            String csvDept = null;
            String csvSite = null;
            if(dept != null && !"-1".equals(dept)){
                    csvDept = (String)data.get(Integer.parseInt(dept));
                    if("".equals(csvDept)){
                            csvDept = null;
                    }
            }
            if(site != null && !"-1".equals(site)){
                    csvSite = (String)data.get(Integer.parseInt(site));
                    if("".equals(csvSite)){
                            csvSite = null;
                    }
            }
            String deptId = null;
            // For non-technicians, the account owning their current site must equal the CSV
            // account, so import cannot move a requester to another account.
            if(userId != null && !UserAdminUtil.getInstance().isTechnician(userId)){
                Long availableUserSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
                Long availableUserAccount = AccountUtil.getInstance().getAccountForSite(availableUserSite);
                if(availableUserAccount != null && !availableUserAccount.equals(currentUserAccount)){
                        throw new Exception("User is already present in another Account");
                }
            }

            // Calls the parent singleton's five-argument lookup with the CSV department, site and
            // account names. When no department resolves, department is set to JSON null
            // explicitly.
            deptId = CSVUtil.getInstance().getDepartmentID(csvDept, csvSite, null, null, csvAccount);
            if(deptId != null){
                    JSONObject departmentJSON = new JSONObject();
                    departmentJSON.put("id", deptId);
                    userInputData.put("department", departmentJSON);
            }else {
                    userInputData.put("department", JSONObject.NULL);
            }
        }
        else if(ServiceDeskUtil.isSCPLicense() && csvAccount!=null && !csvAccount.isEmpty()){
        	currentUserAccount = AccountUtil.getInstance().getOrCreateAccount(csvAccount);
        }
        // The account entry is written only when an account is known. An existing user (id above
        // 0) whose stored requester account differs is rejected first.
        if(currentUserAccount != null){
                if(userId != null && userId > 0L){
                        Long userAccount = AccountUtil.getInstance().getRequesterAccount(userId) ;
                        if(!currentUserAccount.equals(userAccount)){
                                throw new Exception("User is already present in another Account");
                        }
                }
                JSONObject accountJSON = new JSONObject();
                accountJSON.put("id", currentUserAccount);
                userInputData.put("account", accountJSON);
        }


        String reportingTo = userMapping.getProperty("reportingTo");//1.get matching csv field
        String reportingToEMail = userMapping.getProperty("reportingToEMail");//1.get matching csv field

        String csvreportingTo = null;
        String csvreportingToEMail = null;

        Long reportingToid = null;
        // Reporting-to is matched by name, email or both, always within currentUserAccount. When
        // both columns are mapped, the non-empty cells decide which lookup runs; when only one is
        // mapped, that one is used. Example: name "Ann" with an empty email looks up by name only.
        if(reportingTo != null && reportingToEMail != null && !"-1".equals(reportingTo) && ! "-1".equals(reportingToEMail)){
                csvreportingTo = (String)data.get(Integer.parseInt(reportingTo));//2.get reportingTo from csv
                csvreportingToEMail = (String)data.get(Integer.parseInt(reportingToEMail));//2.get reportingToEMail from csv

                if(!"".equals(csvreportingTo) && ! "".equals(csvreportingToEMail)){
                        reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail, csvreportingTo, currentUserAccount);
                }else if (!"".equals(csvreportingTo)){
                        reportingToid = UserAdminUtil.getInstance().getActiveUserId(null, csvreportingTo,currentUserAccount);
                }else if (!"".equals(csvreportingToEMail)){
                        reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail, (String) null,currentUserAccount);
                }

        }else if(reportingToEMail != null && !"-1".equals(reportingToEMail)){
                csvreportingToEMail = (String)data.get(Integer.parseInt(reportingToEMail));//2.get reportingToEMail from csv
                if(!"".equals(csvreportingToEMail)){
                        reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail, (String)null,currentUserAccount);
                }
        }
        else if (reportingTo != null && !"-1".equals(reportingTo)){
                csvreportingTo = (String)data.get(Integer.parseInt(reportingTo));//2.get reportingTo from csv
                if(!"".equals(csvreportingTo)){
                        reportingToid = UserAdminUtil.getInstance().getActiveUserId(null, csvreportingTo,currentUserAccount);
                }
        }

        // reporting_to is added only when a matching active user was found; otherwise the JSON
        // keeps whatever value it already had.
        if(reportingToid != null){
                JSONObject reportingToJSON = new JSONObject();
                reportingToJSON.put("id", reportingToid);
                userInputData.put("reporting_to", reportingToJSON);// No I18N
        }
        return userInputData;
    }
    
    /**
     * Returns the id of the site with the given name, limited to the account when the account's id
     * or name is known. Creates the site when no row matches.
     */
    protected Long getMSPSite(String accountId,String accountName,String siteName,Long siteID) throws Exception
    {
        Long accId = null;
        // An account name without an id is resolved first, creating the account if needed, so the
        // query below can filter on its id.
        if(accountName!=null && accountId==null){
            accId = AccountUtil.getInstance().getOrCreateAccount(accountName);
            accountId = accId.toString();
        }
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDOrganization"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        String[] siteId = {"SITEID"};
        String[] org_Id = {"ORG_ID"};
        Join join2 = new Join("SDOrganization","SiteDefinition",org_Id,siteId,2);
        sqImpl.addJoin(join2);
        
        Criteria cr = new Criteria(Column.getColumn("SDOrganization", "NAME"),siteName,0,false);
        // Without an account id, the site is matched by name across all accounts.
        if(accountId!=null){
            sqImpl.addJoin(new Join("SiteDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));
            cr = cr.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accountId,0,false));
        }
        sqImpl.setCriteria(cr); 
        DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
        if (woDO.containsTable("SDOrganization"))
        {
            // When several rows match, the first SDOrganization row is used.
            Row siteRow = woDO.getFirstRow("SDOrganization");
            siteID = (Long) siteRow.get("ORG_ID");
        }
        else
        {           
            try
            {  
                // When neither an account id nor a name was given, parsing null throws. That
                // exception, or any failure in createSite, is logged, and the passed-in siteID is
                // returned unchanged.
                if(accId==null){
                    accId = new Long(accountId);
                }
                siteID = AccountUtil.getInstance().createSite(siteName,accId);
            } catch (Exception x) {
                logger.log(Level.INFO,"Invalid accountId: " + accountId);
            }
        }
        
        return siteID;
    }
}
