/*
 * Form bean that extends AddCIForm and carries an account definition between a page and the code
 * that reads it: address, organization contact, site, time zone, mail sender, login URLs,
 * advisory, domain names, sales and feature flags. Nearly every member is a field with a plain
 * getter and setter, so values pass through unchanged. The one exception is getDescription, which
 * rewrites a null or blank description to "-" and depends on bulkUpdateButton, so the order in
 * which those two are set matters. Several fields start with defaults that a getter returns until
 * a setter replaces them.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class AccountDefForm extends AddCIForm 
{

    private static Logger logger = Logger.getLogger(AccountDefForm.class.getName());
	private String doorNumber=null;
	private String street=null;
	private String landmark=null;
	private String city=null;
	private String postalCode=null;
	private String state=null;
	/**
	 * Defaults to "USA", so getCountry returns that value until setCountry runs, even if no
	 * country was submitted; setCountry(null) clears it to null.
	 */
	private String country="USA";
	private String organizationEmail=null;
	private String organizationPhone=null;
	private String organizationFax=null;
	private String organizationUrl=null;
	private String accountName;
	/**
	 * These six have no default, so each getter returns null until its setter runs; nothing in
	 * this class derives one from another.
	 */
	private String itemID,divToShow,addButton,addAndAddNew,updateButton,updateAndAddNew;
	private String siteName=null;
	private String timeZone;
	
	    public void setDoorNumber(String doorNumber) {
		this.doorNumber = doorNumber;
		}
	    public String getDoorNumber() {
		return doorNumber;
		}

	    public void setStreet(String street) {
		this.street = street;
		}
	    public String getStreet() {
		return street;
		}

	    public void setLandmark(String landmark) {
		this.landmark = landmark;
		}
	    public String getLandmark() {
		return landmark;
		}

	    public void setCity(String city) {
		this.city = city;
		}
	    public String getCity() {
		return city;
		}

	    public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
		}
	    public String getPostalCode() {
		return postalCode;
		}

	    public void setState(String state) {
		this.state = state;
		}
	    public String getState() {
		return state;
		}

	    public void setCountry(String country) {
		this.country = country;
		}
	    public String getCountry() {
		return country;
		}

	    public void setOrganizationEmail(String organizationEmail) {
		this.organizationEmail = organizationEmail;
		}
	    public String getOrganizationEmail() {
		return organizationEmail;
		}

	    public void setOrganizationPhone(String organizationPhone) {
		this.organizationPhone = organizationPhone;
		}
	    public String getOrganizationPhone() {
		return organizationPhone;
		}

	    public void setOrganizationFax(String organizationFax) {
		this.organizationFax = organizationFax;
		}
	    public String getOrganizationFax() {
		return organizationFax;
		}

	    public void setOrganizationUrl(String organizationUrl) {
		this.organizationUrl = organizationUrl;
		}
	    public String getOrganizationUrl() {
		return organizationUrl;
		}
		
	    public String getItemID() {
		return itemID;
		}
	    
	
	    
	    public String getDivToShow() {
		return divToShow;
		}
	    public String getAddButton() {
		return addButton;
		}
	    public String getAddAndAddNew() {
		return addAndAddNew;
		}
	    public String getUpdateButton() {
		return updateButton;
		}
	    public String getUpdateAndAddNew() {
		return updateAndAddNew;
		}

	  
	    
	    public void setItemID(String itemID) {
		this.itemID = itemID;
		}
		
	    public void setDivToShow(String divToShow) {
		this.divToShow = divToShow;
		}
	    
	    public void setAddButton(String addButton) {
		this.addButton = addButton;
		}
	    
	    public void setAddAndAddNew(String addAndAddNew) {
		this.addAndAddNew = addAndAddNew;
		}
	    
	    public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
		}
	    
	    public void setUpdateAndAddNew(String updateAndAddNew) {
		this.updateAndAddNew = updateAndAddNew;
		}
	    
	    
	    
		/**
		 * @return the accountName
		 */
		public String getAccountName() {
			return accountName;
		}
		/**
		 * @param accountName the accountName to set
		 */
		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}
		
		/**
		 * @return the siteName
		 */
		public String getSiteName() {
			return siteName;
		}
		
		/**
		 * @param siteName the siteName to set
		 */
		public void setSiteName(String siteName) {
			this.siteName = siteName;
		}
	
	   
	  	public String getTimeZone() {
		return timeZone;
		}
	    
	  	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
		}
	  	
	    /**
	     * Stored exactly as given, with no format check on the address; the getter returns null
	     * until it is set.
	     */
	    private String supportMailAddress = null;

		public void setSupportMailAddress(String supportMailAddress){
                this.supportMailAddress = supportMailAddress;
		}

          
                public String getSupportMailAddress(){
                return supportMailAddress;
                }

		private String senderName = null;

		/**
		 * The parameter is named sender, but it fills senderName, the field that getSenderName
		 * returns.
		 */
		public void setSenderName(String sender){
                this.senderName = sender;
		}

		public String getSenderName(){
                return senderName;
		}
	
	
		private String headSubmit;

		public String getHeadSubmit(){
                         return headSubmit;
		}

		public void setHeadSubmit(String headSubmit){
                         this.headSubmit = headSubmit;
		}

                /**
                 * Starts as "Default". The accessors are getHeadCheck and setHeadCheck with a
                 * capital C, so bean-style access uses the property name headCheck even though the
                 * field is all lower case.
                 */
                private String headcheck = "Default";

                public String getHeadCheck(){
                return headcheck;
                }

                public void setHeadCheck(String headcheck){
                this.headcheck = headcheck;
                }



                private String logSubmit;
         
                public String getLogSubmit(){
                     return logSubmit;                        
                }

                public void setLogSubmit(String logSubmit){
                         this.logSubmit = logSubmit;
                }
        
                /**
                 * Starts as "Default". As with headcheck, the accessors make the bean property
                 * logCheck rather than the lower-case field name.
                 */
                private String logcheck = "Default";

                public String getLogCheck(){
                return logcheck;
                }

                public void setLogCheck(String logcheck){
                this.logcheck = logcheck;
                }

               /**
                * Two separate URLs: setLoginURL and setLoginWebURL write different fields, and
                * neither setter fills in the other, so each stays null until set on its own.
                */
               private String loginURL=null;
               private String loginWebURL=null;
	       

               public void setLoginWebURL(String url)
               {
             		loginWebURL=url;
               }
               
               
                public String getLoginWebURL()
                {
             		return loginWebURL;
                }
	       
		public void setLoginURL(String url)
		{
				loginURL=url;
		}
		
		
		public String getLoginURL()
		{
				return loginURL;
		}
      
             private String defaultSiteName=null;
              
              public String getDefaultSiteName(){
              return defaultSiteName;
              }

              public void setDefaultSiteName(String defaultSiteName){
                      this.defaultSiteName = defaultSiteName;
              }
              
                 private String description = null;

                 /**
                  * Stores the argument as given, including null or blank text; the swap to "-"
                  * happens later, in getDescription.
                  */
                 public void setDescription( String descriptionArg )
                 {
                         description = descriptionArg;
                 }
                 public String getDescription(){
                         // A null description always becomes "-". A blank one becomes "-" only
                         // while bulkUpdateButton is null: with description "  " and
                         // bulkUpdateButton null the result is "-", but with bulkUpdateButton
                         // "Update" the result is "  ". The swap is written back into the field,
                         // so later calls keep returning "-" even if bulkUpdateButton is set
                         // afterwards.
                         if( description == null || (bulkUpdateButton == null && "".equals(description.trim())))
                                 description = "-";
                         return description;
                   }



                 /**
                  * The advisory text and its id are separate fields with separate setters, and
                  * setting one leaves the other as it was.
                  */
                 private String advisory = null;
                 private Long advisoryId;
                 private boolean isEnabled = false;

                 public void setAdvisoryId(Long advisoryId){
                         this.advisoryId = advisoryId;
                 }

                 public Long getAdvisoryId(){
                         return advisoryId;
                 }


                 public void setAdvisory(String advisory){
                         this.advisory = advisory;
                 }

                 public String getAdvisory(){
                         return advisory;
                 }


                 /**
                  * The boolean is exposed through getEnabled rather than isEnabled, so bean-style
                  * access sees a property named enabled; it is false until set.
                  */
                 public void setEnabled(boolean isEnabled){
                         this.isEnabled = isEnabled;
                 }

                 public boolean getEnabled(){
                         return isEnabled;
                 }
                 
                 /**
                  * setDomainNames stores the reference it is given, so changes the caller later
                  * makes to that list show through getDomainNames; null until set.
                  */
                 private ArrayList domainNames = null;
                 
                 public void setDomainNames(ArrayList domainNames){
                         this.domainNames = domainNames;
                 }

                 public ArrayList getDomainNames(){
                         return domainNames;
                 }
                 
                 /**
                  * Besides its own accessors, this value steers getDescription: while it is null,
                  * a blank description is replaced by "-".
                  */
                 private String bulkUpdateButton = null;
                 public String getBulkUpdateButton()
                 {
                     return bulkUpdateButton;
                 }
                 
                 public void setBulkUpdateButton(String bulkUpdateButton)
                 {
                     this.bulkUpdateButton=bulkUpdateButton;
                 }
		 
		/**
		 * Backs the property addFieldsProps: setAddFieldsProps and getAddFieldsProps read and
		 * write this field under a different name, and the Properties object is kept by reference.
		 */
		private Properties integProps = null;
		
	        public void setAddFieldsProps(Properties requestorNames)
		{
			this.integProps=requestorNames;
		}

		public Properties getAddFieldsProps()
		{
		  return integProps;
		}		
		
		 private String salesRep;

		 public void setSalesRep(String salesRep){
		         this.salesRep = salesRep;
		 }

		 public String getSalesRep(){
		         return salesRep;
		  }
	
		  /**
		   * The field is isDCEnabled, but the accessors are setDCServiceEnabled and
		   * getDCServiceEnabled, so the bean property is DCServiceEnabled; it is false until set.
		   */
		  private boolean isDCEnabled = false;
		                 
		  public void setDCServiceEnabled(boolean isDCEnabled){
		         this.isDCEnabled = isDCEnabled;
		  }

		  public boolean getDCServiceEnabled(){
			   return isDCEnabled;
		  }

                  /**
                   * False until set. completeEC and onlyITEC are independent fields, and nothing
                   * here stops both from being true at once.
                   */
                  private boolean completeEC = false;
		                 
                  public void setCompleteEC(boolean completeEC){
                        this.completeEC = completeEC;
		  }

                  public boolean getCompleteEC(){
                        return completeEC;
		  }
		  

		  private boolean onlyITEC = false;
		                 
                  public void setOnlyITEC(boolean onlyITEC){
                        this.onlyITEC = onlyITEC;
		  }

                  public boolean getOnlyITEC(){
                        return onlyITEC;
		  }


                  /**
                   * Both association values below are plain strings with a null default, and this
                   * class neither parses nor checks them.
                   */
                  private String selectCustAssocList = null;

                  public void setSelectCustAssocList(String selectCustAssocList){
                        this.selectCustAssocList = selectCustAssocList;
		  }

                  public String getSelectCustAssocList(){
                        return selectCustAssocList;
		  }
		  

          private String newCustAssoc = null;

          public void setNewCustAssoc(String newCustAssoc){
                this.newCustAssoc = newCustAssoc;
          }
          public String getNewCustAssoc(){
                return newCustAssoc;
          }

		  

}
