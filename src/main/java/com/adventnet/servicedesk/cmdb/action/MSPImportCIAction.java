/*
 * Imports CSV rows as Account or Technician records, and scopes requester and asset imports to an
 * account; every other import goes to the parent import action. execute and getSiteName adjust
 * what the parent produces. importDataFromCSV reads the file row by row and skips the header. It
 * sends each row through importData to updateAccForm or updateTechForm, based on the otherMapTo
 * parameter. Every field's column position arrives as a request parameter, so the request carries
 * the column mapping for the whole import. Rows that fail are counted and written to two per-user
 * CSV files.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides hooks of ImportCIAction, so its methods run inside the parent's import flow and must
 * keep the parent's return contracts.
 */
public class MSPImportCIAction extends ImportCIAction
{
    private Logger logger = Logger.getLogger(MSPImportCIAction.class.getName());
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception
    {
        // The parent runs first, and only its showImportCIForm and parseCSVHeader forwards are
        // rewritten; any other forward is returned unchanged.
        ActionForward af = super.execute(mapping, form, req, res);
        String forward = af.getName();
        if ("showImportCIForm".equals(forward) || "parseCSVHeader".equals(forward))
        {
            String from = req.getParameter("from");
            String path = af.getPath();
            if ("accountImport".equals(from))
            {
                // Appending ciTypeId makes the form load the edited Account CI type's fields; the
                // Technician and Requester branches below follow the same pattern with their own
                // type.
                path = path + "?ciTypeId=" + CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"));
                af = new ActionForward(path);
                // All three branches set requesterImport to "true"; only the account branch also
                // supplies the map of account custom-field API names to display names.
                req.setAttribute("requesterImport", "true");
                req.setAttribute("accountAdditionalFields",getAccountAdditionalFields());
            }
            else if ("techImport".equals(from))
            {
                path = path + "?ciTypeId=" + CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Technician"));
                af = new ActionForward(path);
                req.setAttribute("requesterImport", "true");
            }
            else if ("requesterImport".equals(from))
            {
                path = path + "?ciTypeId=" + CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Requester"));
                af = new ActionForward(path);
                req.setAttribute("requesterImport", "true");
            }
        }
        return af;
    }
    
    @Override
    protected String getSiteName(Vector data, HttpServletRequest req, String index) throws Exception
    {
        // If the parent finds a blank site name, the siteId parameter fills it, but only when that
        // parameter is present and is not the literal text "null".
        String siteName = super.getSiteName(data, req, index);
        String siteId = req.getParameter("siteId");
        if ("".equals(siteName.trim()) && !"null".equals(siteId) && siteId != null)
        {
            siteName = ServiceDeskUtil.getInstance().getSiteName(new Long(siteId));
        }
        return siteName;
    }
    @Override
protected void importDataFromCSV(String csvfile,HttpServletRequest req,ImportCIForm sForm) throws Exception
{	
		// Only Account and Technician imports are handled here; a missing or different otherMapTo
		// falls through to the parent implementation at the end.
		String otherMapTo = req.getParameter("otherMapTo");
		if (otherMapTo != null && ("Account".equals(otherMapTo) || "Technician".equals(otherMapTo)))
		{
			BufferedWriter failedRecords = null;
      BufferedWriter failedRecordsWithError = null;
			Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
			
			try{

				// Both failure files sit under a relative path keyed by the logged-in user id, so
				// imports by different users write to separate files. The first holds the raw
				// failed rows; the second numbers each row and puts its error message above it.
				failedRecords = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedCI(s)list_" + loggedUserID + ".csv")), "UTF8"));
        failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedCI(s)listwitherrors_" + loggedUserID + ".csv")), "UTF8"));

				CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(csvfile)));
				String row = null;
				int totalRecord = 0;
				int failedRecord = 0;
				
				// The loop ends only when the reader throws EOFException. Any other exception
				// counts one failed row, and reading moves on to the next line.
				while(true){
					Vector data = null;
					try{
						data = reader.getAllFieldsInLine();
						// totalRecord counts every line read, the header included. A file with a
						// header and three data rows reaches 4 before EOF is hit.
						totalRecord++;
						if(sForm.getCiTypeId()!=null && totalRecord > 1)
            {
              sForm.getDateFormat();
              // The role check runs only without an SCP license; if it throws, the row counts as
              // failed.
              if (!ServiceDeskUtil.isSCPLicense()) {
                CSVAssetUtil.getInstance().userRoleBaseCheck(sForm, data, loggedUserID, req);
              }
							importData(sForm, req, data);
            }
					}catch(EOFException eof){
						reader.close();
						failedRecords.flush();
            failedRecordsWithError.flush();
						logger.log(Level.INFO,"the record="+totalRecord);
						// Subtracting one drops the header from the count. With a header, three
						// rows and one failure, the request gets 3 total, 2 succeeded and 1
						// failed.
						totalRecord--;
						req.setAttribute("totalRecords",new Long(totalRecord));
						req.setAttribute("successRecords",new Long(totalRecord - failedRecord));
						req.setAttribute("failedRecords",new Long(failedRecord));
						break;
					}catch(Exception ex){
						failedRecord++;
						ex.printStackTrace();
						// A row is written to the failure files only when getStringData returns
						// non-null. The number before the message matches the running failure
						// count, e.g. "2) message".
						row = getStringData(data);
						if (row != null)
						{
							failedRecords.write(row + "\n");
              failedRecordsWithError.write(failedRecord + ") " + ex.getMessage() + "\n" + row + "\n");
                  
						}
	
						row=null;
					}
					
				}
				
				
			}catch (Exception e)
			{
				// Errors outside the per-row handling are only printed, so the count attributes on
				// the request stay unset in that case.
				e.printStackTrace();
			}finally{
				if(failedRecords!=null)
				{
					failedRecords.close();
				}
        if(failedRecordsWithError!=null)
				{
					failedRecordsWithError.close();
				}
			}	
			// The uploaded CSV is deleted once the import finishes, even after an error caught
			// above.
			File deleteFile = new File(csvfile);
			boolean fileDeleted = deleteFile.delete();
			logger.log(Level.INFO,"The file got deleted : {0}",fileDeleted+"");
	}
	else{
		super.importDataFromCSV(csvfile,req,sForm);
	}

}

private void  importData(ImportCIForm cif,HttpServletRequest req, Vector data) throws Exception
{
			// The dispatch matches importDataFromCSV's guard; any other otherMapTo value imports
			// nothing.
			String otherMapTo = req.getParameter("otherMapTo");
			if("Technician".equals(otherMapTo))
			{
				logger.log(Level.INFO,"Inside Technician Import");
					// updateTechForm rolls back and rethrows failures from adding the CI, so such
					// rows are counted as failed by the caller. Index parsing errors also
					// propagate.
					updateTechForm(cif, req, data);
			} else if ("Account".equals(otherMapTo))
			{
				logger.log(Level.INFO,"Inside Account Import");
					updateAccForm(cif, req, data);
			} 
		
}

private boolean updateTechForm(ImportCIForm sForm, HttpServletRequest req, Vector data) throws Exception
{
//get the sequence of data from the MVC
			int iname = Integer.parseInt(req.getParameter("displayName"));
			int fname = Integer.parseInt(req.getParameter("firstName"));
			int mname = Integer.parseInt(req.getParameter("middleName"));
			int lname = Integer.parseInt(req.getParameter("lastName"));
			int ireportingTo = Integer.parseInt( req.getParameter("reportingTo"));
			int ireportingToEmail = Integer.parseInt( req.getParameter("reportingToEMail"));
			int iemp = Integer.parseInt( req.getParameter("empId"));
			int ijobTitle = Integer.parseInt(req.getParameter("jobTitle"));
			int iemail = Integer.parseInt( req.getParameter("emailId"));
			int iphone = Integer.parseInt(req.getParameter("phone"));
			int imobile = Integer.parseInt( req.getParameter("mobile"));
			int ismsMailId = Integer.parseInt( req.getParameter("smsEmailId"));
			int icostPerHour = Integer.parseInt( req.getParameter("costPerHour"));
      String dateFormat = sForm.getDateFormat();
			
			TechnicianDefForm tdf  = new TechnicianDefForm();
			 tdf.setDataFromCSVFile(true);
			
			// All of the row's CI attribute values are attached too, converted with the form's
			// date format, alongside the named fields set below.
			HashMap ciDetailsHash = getCIAttributeValuesAsHashMap(req,data,dateFormat);		
			tdf.setAllCIDataHash(ciDetailsHash);
			
			String firstName=null;
			String middleName=null;
			String lastName=null;
			String fullName = null;
			String reportingTo = null;
			String reportingToEmail=null;
			
			// Each column is checked against every index. An index that matches no column, e.g.
			// -1, leaves that field unset, and a column mapped to two fields sets both.
			for(int j=0;j<data.size();j++)
			{
			        String strData = (String)data.get(j);
			        
			        if(j==iemp)
			        {
			        	tdf.setEmployeeID(strData);  
			      
					}
					
					if(j==ijobTitle)
			        {
			        	tdf.setJobTitle(strData);
					}
					
			        if(j==fname)
					{
						 firstName=strData;
						tdf.setFirstName(strData);
			              }
			 		if(j==mname)
					{
						middleName = strData;
						tdf.setMiddleName(strData);
					}
					if(j==lname)
					{
						 lastName=strData;
						tdf.setLastName(strData);
					}
					if(j==iname)
					{
						fullName=strData;
					}
					if(j==iemail)
					{
						tdf.setEmail(strData);
					}
					if(j==iphone)
					{
						tdf.setPhone(strData);
					}
					if(j==imobile)
					{
						tdf.setMobile(strData);
					}
					if(j==ismsMailId)
					{
						tdf.setSmsID(strData);
					}
					if(j==icostPerHour)
					{
						// Cost and both reporting-to values pass through
						// LocaleUtil.getValueString, not the raw cell text.
						tdf.setCost(LocaleUtil.getInstance().getValueString(strData));
										
					}
					if(j==ireportingTo)
					{
						reportingTo=LocaleUtil.getInstance().getValueString(strData);
					}
					if(j==ireportingToEmail)
					{
						reportingToEmail=LocaleUtil.getInstance().getValueString(strData);
					}
					
			       
			    
			}
			
			
			// Without a display-name column value, the name is built from its parts. First "Ana"
			// and last "Ruiz" give "Ana Ruiz". A middle name alone gives " K", which the trim
			// below removes. If every part is empty, the name becomes "Name Not Provided".
			if(fullName == null || fullName.equals(""))
			{
				fullName = "";
				if( firstName!=null && !firstName.equals("") ){
					fullName = firstName;
				}
				if( middleName != null && ! middleName.equals("") ){
					fullName = fullName+" "+middleName;
				}
				if( lastName != null && ! lastName.equals("") ){
					fullName = fullName+" "+lastName;
				}
				if(fullName == null || fullName.equals("")){
					fullName = "Name Not Provided";
				}
			}
			
		
			// Empty reporting-to cells become null, so the manager lookup runs only when a name or
			// email was actually given.
			if ("".equals(reportingTo))
			{
				reportingTo = null;
			}
			if ("".equals(reportingToEmail))
			{
				reportingToEmail = null;
			}
			
			if (reportingTo != null || reportingToEmail != null)
			{
				// The manager is looked up by email and name as an active user of the organization
				// from getMSPOrganization. No match leaves reportingToid null rather than failing
				// the row.
				Long reportingToid = UserAdminUtil.getInstance().getActiveUserId(reportingToEmail,reportingTo,AccountUtil.getInstance().getMSPOrganization());
				if (reportingToid != null )
				{
					tdf.setReportingToid(reportingToid.toString());
				}
				else
				{
					tdf.setReportingToid(null);
				}
			}
			tdf.setFullName(fullName.trim());
			// Every imported technician gets the "General" department of the default site of the
			// available organization.
			tdf.setDeptName(AssetUtil.getInstance().getDepartmentId("General",ServiceDeskUtil.getInstance().getSiteName(
		MSPFactory.getAccountUtil().getDefaultSiteForAccount(ServiceDeskUtil.getInstance().getAvailableOrganization())))+"");
		
		DataObject addTechDO = null;
	try{
		// The CI type id and CI name must be set before handleAddCI, and the CI name is the
		// trimmed full name.
		Long userCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Technician"));
				tdf.setCiTypeId(userCITypeId.toString());
				tdf.setCiName(tdf.getFullName());
		    addTechDO = CMDBUtil.getInstance().handleAddCI(tdf);
				return true;
		}catch(Exception ex)
		{
			// Rolling back and then rethrowing undoes this row's partial work and still lets
			// importDataFromCSV count it as failed.
			ServiceDeskUtil.getInstance().rollback("Exception adding Technician");
			System.out.println("Error adding... Continuing");
			ex.printStackTrace();
			throw ex;
		}
	
}

private boolean updateAccForm(ImportCIForm sForm, HttpServletRequest req, Vector data) throws Exception
{
	
	
		  ServiceDeskUtil.getInstance();
		  // With an SCP license, the login URL, support email and default site indexes are set to
		  // -1 without reading their parameters. Loop positions start at 0, so -1 never matches
		  // and those fields stay unset.
		  Boolean isSCP = ServiceDeskUtil.isSCPLicense();
			//get the sequence of data from the MVC
			
			int iaccountName =  Integer.parseInt(req.getParameter("accountName"));
			int idescription = Integer.parseInt(req.getParameter("description"));
      int iloginURL = (!isSCP) ? Integer.parseInt(req.getParameter("loginURL")) : -1; //suppressed in SCP, hence scenario of loginURL not coming here
			int idoor = Integer.parseInt(req.getParameter("door"));

			int istreet = Integer.parseInt(req.getParameter("street"));
			int icity =  Integer.parseInt(req.getParameter("city"));
			int istate =  Integer.parseInt(req.getParameter("state"));
			int ipostalCode=   Integer.parseInt(req.getParameter("postalCode"));
			int icountry =    Integer.parseInt(req.getParameter("country"));

			int iemailId =    Integer.parseInt(req.getParameter("emailId"));
			int iphone =   Integer.parseInt(req.getParameter("phone"));
			int ifax =  Integer.parseInt(req.getParameter("fax"));
			int iwebURL =    Integer.parseInt(req.getParameter("webURL"));
      int isupportEmail =    (!isSCP) ? Integer.parseInt(req.getParameter("supportEmail")) : -1;
      int domainName =   Integer.parseInt(req.getParameter("domainName"));
      int idefaultSiteName =   (!isSCP) ? Integer.parseInt(req.getParameter("defaultSiteName")) : -1;
			
			String dateFormat = sForm.getDateFormat();
      ArrayList domains = null;
			AccountUtil accountUtil = AccountUtil.getInstance();
			AccountDefForm accountForm = accountUtil.getAccountDefForm();
			
			String firstName=null;
			String lastName=null;
			
			// The map goes from country id to country name and is used to turn the country
			// column's text into an id.
			HashMap<Long, String> countriesMap = AccountUtil.getInstance().getAllCountries();
			for(int j=0;j<data.size();j++)
			{
			        String strData = (String)data.get(j);
			      
			        if(j==iaccountName)
					{
						// The row fails if the lowercased account name contains "<script" or
						// "</script". For example, "Acme <Script>" throws and is recorded with
						// this message.
						String script_pattern = ".*</{0,1}script.*";

						if(strData.toLowerCase().matches(script_pattern)){
							throw new Exception("Script tags found in the input data might XSS vulnerability");
						}
						accountForm.setAccountName(strData);
						
			              }
			 		if(j==idescription)
					{
						accountForm.setDescription(strData);
					}
					if(j==iloginURL)
					{
            // All spaces are removed from the login URL, so "acme portal" is stored as
            // "acmeportal".
            accountForm.setLoginURL(strData.replaceAll(" ",""));
					}
					
					if ( j == idoor )
          {
						accountForm.setDoorNumber( strData );
					}
	
					if(j==istreet){
						accountForm.setStreet(strData);
					}
					if(j==icity)
					{
						accountForm.setCity(strData);
					}
					if(j==istate)
					{
						accountForm.setState(strData);
					}
					if(j==icountry)
					{
            // anyMatch stops at the first country whose name matches, ignoring case, so "india"
            // sets the id for "India". A name with no match leaves the country unset.
            countriesMap.entrySet().stream().anyMatch((e1) -> {
                if (e1.getValue().equalsIgnoreCase(strData)) {
                    accountForm.setCountry(e1.getKey().toString());
                    return true;
                }
                return false;
          });
					}
					if(j==ipostalCode)
					{
						accountForm.setPostalCode(strData);   
					}
					if(j==iemailId)
					{
						accountForm.setOrganizationEmail(strData);
					}
					if(j==iphone)
					{
						accountForm.setOrganizationPhone(strData);
					}
			        if(j==ifax)
					{
							accountForm.setOrganizationFax(strData);	
					}
					if(j==iwebURL)
					{
			            accountForm.setOrganizationUrl(strData);
					}
					if(j==isupportEmail)
          {
						accountForm.setSupportMailAddress(strData);
					}
					if (j== domainName && strData != null)
          {
            // Domains are split on commas without trimming. "a.com,b.com" gives two entries, and a
            // cell holding ", b.com" keeps the leading space.
            domains = new ArrayList(Arrays.asList(strData.split(",")));
          }
          if(j==idefaultSiteName)
          {
            accountForm.setDefaultSiteName(strData);
          }
			}
			// An empty description cell still sets "" here, so the default text applies only when
			// no column maps to the description.
			if (accountForm.getDescription() == null) {
				accountForm.setDescription("Account created through CSV import");
			}
			DataObject addedCatg = null;
      try
      {
        // Adding or updating the account, its custom fields and its mail domains all run in one
        // user transaction, committed at the end or rolled back in the catch.
        ResourcesUtil.getInstance().getUserTransaction().begin();
        
			//Custom fields in CI section
		HashMap ciDetailsHash = getCIAttributeValuesAsHashMap(req,data,dateFormat);	//Generalize for All CI's
			accountForm.setAllCIDataHash(ciDetailsHash);
      accountForm.setCiName(accountForm.getAccountName());
			accountForm.setCiTypeId(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account")).toString());
			String ciTypeId =  CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account")).toString();		
			// The name lookup chooses between update and create. An existing account with that
			// name is updated in place. Otherwise a new one is added, its id is read from the
			// SDOrganization row, and the portal mapping is saved with it.
			Long accountId = getAccountIdFromAccountName(accountForm.getAccountName());
			Long itemID=null;
			if(accountId!=null){
				itemID = accountId;
				AccountUtil.getInstance().updateAccount(accountForm,accountId,ciTypeId,null,false);
			}
			else{		
			
						addedCatg = AccountUtil.getInstance().addAccountInfo(accountForm,null);
			itemID = new Long(addedCatg.getFirstRow( "SDOrganization" ).get( "ORG_ID" ).toString());
				DataObject addDO = AccountUtil.getInstance().addOrUpdatePortalAccountMapping(accountForm,itemID,req, ciTypeId, "add");
        if (ServiceDeskUtil.isSCPLicense()) 
              {
                // Only with an SCP license, the default topic group mapping is merged into the
                // same DataObject before the save.
                addDO.merge(AccountUtil.getInstance().getTopicGroupsAccountMappingDO(itemID, true)); //default topic group mapping
              }
				accountUtil.saveChangesToDB(accountForm, itemID,false, addDO);
				accountUtil.populateSystemLogsForAccount(accountForm);			
			
			}
			// Custom fields and domains are applied to itemID on both paths, so a re-import also
			// refreshes them for an existing account.
			HashMap  UDFData = constructAccUDFFieldsMap(req, data, dateFormat);
			AccountUtil.getInstance().addOrUpdateUDFFieldsData(itemID, UDFData);
      if (domains != null)
      {
        accountUtil.updateMailDomains(itemID, domains);
      }
        ResourcesUtil.getInstance().getUserTransaction().commit();
        return true;
      }
      catch (Exception e)
      {
          // After the rollback the exception is rethrown, so importDataFromCSV writes the row to
          // the failure files.
          ServiceDeskUtil.getInstance().rollback("Exception adding account");
          
            e.printStackTrace();
            throw e;
      }
	}


@Override
protected Long getAssetIdToUpdate(String strData,String siteId) throws Exception
{
	// Without a siteId the parent's lookup applies. With one, the search covers every site of the
	// account that owns the given site, not only that site.
	if(siteId ==null)
	{
		return super.getAssetIdToUpdate(strData,siteId);
	}
	Long accId =  AccountUtil.getInstance().getAccountForSite(new Long(siteId));
	
	
	SelectQueryImpl sql =new SelectQueryImpl (Table.getTable("Resources"));
	sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
	sql.addJoin(new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},2));
	sql.addJoin(new Join("ResourceLocation","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));
	// The resource must belong to that account and carry the CSV value as its name. No matching
	// row returns null, and a value that is found is parsed as a Long.
	Criteria crit = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accId,0);
	crit = crit.and(new Criteria(Column.getColumn("Resources","RESOURCENAME"),strData,0));
	
	sql.setCriteria(crit);
		String value = DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sql));
	if(value == null){
		return null;
	}
	return new Long(value);
}
@Override
protected JSONObject convertCSVDataToJson(HttpServletRequest req, Vector data, JSONObject userInputData,String dateFormat) throws Exception 
{
// The parent builds the base JSON first. An "id" in it marks an existing user, whose account is
// checked against the one resolved below.
userInputData = super.convertCSVDataToJson(req, data, userInputData, dateFormat);

	String csvDept = null;
  String csvSite = null;
  String csvAccount = null;
	Long userId = null;
	if (userInputData.has("id"))
	{
		userId = (Long) userInputData.get("id");
	}
	String dept = req.getParameter("department");
  String site = req.getParameter("office");
  // Department and site columns are read only with an MSP license. "-1" means the column is not
  // mapped, and an empty cell counts the same as no value.
  if(ServiceDeskUtil.isMSPLicense())
  {
    if (dept != null && !"-1".equals(dept))
    {
      csvDept = (String)data.get(Integer.parseInt(dept));
      if ("".equals(csvDept))
      {
        csvDept = null;
      }
    }
    if (site != null && !"-1".equals(site))
    {
      csvSite = (String)data.get(Integer.parseInt(site));
      if ("".equals(csvSite))
      {
        csvSite = null;
      }
    }    
  }
	// The account column is read under any license, and an empty cell again becomes null.
	String account = req.getParameter("accountId");
	if (account != null && !"-1".equals(account))
	{
    csvAccount = (String)data.get(Integer.parseInt(account));
    if ("".equals(csvAccount))
    {
      csvAccount = null;
    }
	}
	// Department and account are resolved only if a CSV value is present or siteSelect is "1".
	if(csvDept != null || csvSite != null || csvAccount != null || "1".equals(req.getParameter("siteSelect")))
	{
		String deptId = null;
		Long accountId=null;
		// With siteSelect "1", the account id comes from the accountName parameter and the site id
		// from siteId. Their names fill csvAccount and csvSite only where the CSV left them empty.
		// Both names are appended to the row vector, so the caller's row grows by two columns.
		if ("1".equals(req.getParameter("siteSelect")))
		{
			accountId = Long.parseLong(req.getParameter("accountName"));
      String accountName = AccountUtil.getInstance().getAccountName(accountId);
      if(csvAccount == null)
      {
        csvAccount = accountName;
      }
      data.addElement(accountName);
      Long siteId = Long.parseLong(req.getParameter("siteId"));
      String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
      if(csvSite == null)
      {
        csvSite = siteName;
      }
			data.addElement(siteName);

		}
	if(!ServiceDeskUtil.isSCPLicense())
	{
		// An existing requester who is not a technician must already belong, through their site's
		// account, to the account named in the CSV. Otherwise the row fails.
		if (userId  != null)
		{
			accountId = AccountUtil.getInstance().getMSPAccountId(csvAccount);
			if(!UserAdminUtil.getInstance().isTechnician(userId))
			{

				Long availableUserSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
				Long availableUserAccount = AccountUtil.getInstance().getAccountForSite(availableUserSite);
				if (!availableUserAccount.equals(accountId))
				{
					throw new Exception ("User is already present in another Account");
				}
			}
		}
		// The department id is resolved from the department, site and account names; if none is
		// found, no department is added to the JSON.
		deptId = CSVUtil.getInstance().getDepartmentID(csvDept, csvSite, null, null, csvAccount);
		if (deptId != null)
		{
			JSONObject departmentJSON = new JSONObject();
			departmentJSON.put("id", deptId);
			userInputData.put("department", departmentJSON);
		}
	}
	else if(csvAccount != null && !csvAccount.isEmpty())
	{
		// With an SCP license, the account named in the CSV is looked up or created, and no
		// department is set.
		accountId = AccountUtil.getInstance().getOrCreateAccount(csvAccount);
	}
		if (accountId != null)
		{
			// For an existing user, the resolved account must equal the user's current requester
			// account. Both checks run on the non-SCP path, which is a separate check from the
			// site-based one above.
			if ( userId != null ) 
			{
			  Long userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
				if (!accountId.equals(userAccount))
				{
					throw new Exception ("User is already present in another Account");
				}
			}
			// The account goes into the JSON as {"id": accountId}, matching the department entry's
			// shape.
			JSONObject accountJSON = new JSONObject(); 
			accountJSON.put("id", accountId);
			userInputData.put("account", accountJSON);
		}
	}
return userInputData;
	}

	private HashMap getAccountAdditionalFields() throws Exception
{
	// Each account custom field maps from its API name to its display name. A repeated API name
	// keeps the last display name.
	JSONArray accUdf = AccountUtil.getInstance().getAccountUDFFieldsInJsonArray();
	HashMap UDFFileds = new HashMap();
	for (int i = 0; i < accUdf.length();i++)
	{
		JSONObject customField = accUdf.getJSONObject(i);
		String api_name = customField.getString("name");
		String fieldName = customField.getString("display_name");
		UDFFileds.put(api_name,fieldName);
	}
	return UDFFileds;
}

private HashMap constructAccUDFFieldsMap(HttpServletRequest req, Vector data, String dateFormat) throws Exception {
  HashMap returnMap = new HashMap();
  JSONArray accUdf = AccountUtil.getInstance().getAccountUDFFieldsInJsonArray();
  for (int i = 0; i < accUdf.length(); i++)
  {
    JSONObject customField = accUdf.getJSONObject(i);
    String api_name = customField.getString("name");
    // Each custom field's API name is itself a request parameter holding its column index. -1
    // skips the field, and a missing parameter makes parseInt throw, failing the row.
    int selectedCol = Integer.parseInt( req.getParameter(api_name ) );
    if ( selectedCol != -1 )
    {
      String udfData = (String) data.get( selectedCol );
      // Date fields are recognised by "udf_date_" in the API name. A non-blank value is converted
      // to a long using the user's date format and sent as {"value": "<long>"}, and a blank date
      // is left out.
      if(api_name.contains("udf_date_"))
      {
        if(!"".equals(udfData.trim()))
        {
          //send date data in JSON object
          udfData = (ServiceDeskUtil.getInstance().getDateStringAsLong(ServiceDeskUtil.getInstance().getUserId(),udfData,dateFormat)).toString();
          JSONObject dateObj = new JSONObject(); 
          dateObj.put("value", udfData);
          returnMap.put(api_name, dateObj);
        }
        //If date data is empty, don't send it as value.
      }
      else if(AccountUtil.getInstance().isValidAccountUDFFieldValue(udfData, customField))
      {
        returnMap.put(api_name, udfData); 
      }  
    }
  }
  return returnMap;
}
/**
 * The account is looked up by ORG_NAME, joined to PortalAccounts on ORG_ID to ACCOUNTID. The first
 * row's ORG_ID is returned, or null when no AccountDefinition row comes back.
 */
private Long getAccountIdFromAccountName(String accName) throws Exception{
		SelectQueryImpl sql =new SelectQueryImpl (Table.getTable("AccountDefinition"));
		sql.addJoin(new Join("AccountDefinition","PortalAccounts",new String[]{"ORG_ID"},new String[]{"ACCOUNTID"},1));
		sql.setCriteria(new Criteria(Column.getColumn("AccountDefinition","ORG_NAME"),accName,0,false));
		sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID"));
		DataObject accDo = DataAccessUtil.getInstance().get(sql);
		if ( accDo != null && accDo.containsTable("AccountDefinition"))
		{
			Row accRow = accDo.getFirstRow("AccountDefinition");
			Long accId = (Long)accRow.get("ORG_ID");
			return accId;
		}
		return null;
	}
}
