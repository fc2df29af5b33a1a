/*
 * Adds customer data from a remote DC server to the software package data built by the base form
 * utility. getSWPackageDO builds the package DataObject, then merges in software-to-customer
 * mappings fetched over HTTP. The fetch adds an action and API key to the servlet URL and posts
 * the account names as a JSON array. It parses the XML reply, writes it back to text and converts
 * that into a DataObject. updateDCSoftwareInfo clears the DCSoftwareInfo rows and stores the
 * rebuilt object, so every update makes a remote call.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MSPDCFormUtil extends FormUtil {

	
	 /**
	  * Lone instance, created on the first getInstance call and reused after that.
	  */
	 private static MSPDCFormUtil util = null;
	 private static final Logger LOGGER = Logger.getLogger(MSPDCFormUtil.class.getName());
	 
	 public static MSPDCFormUtil getInstance() throws Exception {
			if (util == null) {
				util = new MSPDCFormUtil();
			}  
			return util;
	}
	

	@Override
	public DataObject getSWPackageDO(Hashtable softwareDetails) throws Exception {
		DataObject dataObject = super.getSWPackageDO(softwareDetails);
		// The mapping rows are merged into the object the base method built, so callers get
		// package and customer data together.
		dataObject = fetchCustomerData(dataObject);
		return dataObject;
	}

	
	private DataObject fetchCustomerData(DataObject dataObject) throws Exception  {
			DataObject swPackageToCustomerDO = getSoftwaresToCustomerMappingsFromDC();
			// The merged object is the one passed in, so the caller's reference now holds the
			// mapping rows as well.
			dataObject.merge(swPackageToCustomerDO);
		return dataObject;
	}


	private DataObject getSoftwaresToCustomerMappingsFromDC() throws Exception {
		String servletUrl = "/DCRequestServlet";
		// The same key is fetched again below for the Authorization header, so it is sent both in
		// the URL and as a header.
		String apiKey = DCCommonUtil.getInstance().getDCApiKey();
		servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "fetchPackagesToCustomers");
		servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);
		int dcBuild = UEMMetaDataUtil.getBuildNumber();
		// Builds below 100105 also get a comma-separated list of account names in the URL; the
		// JSON body is posted for every build.
		if(dcBuild < 100105){
			servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "accountNames", getAccountName());	//Older builds have to be sent account names and not account mapping ids
		}
		Map accountMap = AccountUtil.getInstance().getAllAccounts();
		// The account map's values become the JSON body, e.g. values A and B give ["A","B"].
		List<String> list = new ArrayList<>(accountMap.values()); 
		JSONArray customerArray = new JSONArray(list);
		String customerArr = customerArray.toString();
		String appApiKey =  DCCommonUtil.getInstance().getDCApiKey();
		HashMap<String,String> headers = new HashMap<String, String>();
		headers.put("Content-Type","text/xml; charset=\"UTF-8\"");
		headers.put("Authorization", appApiKey);
		StringEntity bodyEntity=null;
		if (customerArr != null) {
			bodyEntity=new StringEntity(customerArr,ContentType.APPLICATION_JSON);
		}
		String responseFromRemote=DCCommonUtil.getInstance().fetchRemoteResponse(servletUrl.toString(),headers,bodyEntity,"POST");
		
		DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
		LOGGER.log(Level.FINE, "responseFromRemote - {0}", responseFromRemote);

		// A reply that is not well-formed XML throws from here, so getSWPackageDO and
		// updateDCSoftwareInfo fail as well.
		Document doc = builder.parse(new InputSource(new StringReader(responseFromRemote)));
		DOMSource source = new DOMSource(doc);

        StringWriter xmlAsWriter = new StringWriter();
        StreamResult result = new StreamResult(xmlAsWriter);
        // An identity transform writes the parsed DOM back to text, and Xml2DoConverter reads that
        // text rather than the raw reply.
        TransformerFactory.newInstance().newTransformer().transform(source, result);
        StringReader xmlReader = new StringReader(xmlAsWriter.toString());
        InputSource inputSource = new InputSource(xmlReader);

        DataObject dataObject = Xml2DoConverter.transform(inputSource);
		return dataObject;
	}
	
	/**
	 * Joins the account map's values with commas and adds no trailing comma, e.g. X and Y give
	 * "X,Y"; an empty map gives "".
	 */
	private String getAccountName() throws Exception{
		Map accountMap = AccountUtil.getInstance().getAllAccounts();
		Iterator itr = accountMap.keySet().iterator();
		StringBuffer accountNames = new StringBuffer("");
		while(itr.hasNext()){
			String value = (String)accountMap.get(itr.next());
			accountNames.append(value);
			if(itr.hasNext()){
				accountNames.append(",");
			}
		}
		return accountNames.toString();
	}
	
	
	public LinkedHashMap getSoftwareList() throws Exception {
		DataObject softwareDO = super.getSoftwareListDOFromDB();
		// The list comes from the local database through the base class methods; no remote call is
		// made here.
		LinkedHashMap map = super.getSoftwareListFromDO(softwareDO);
		return map;
	}
	
	public void updateDCSoftwareInfo(Hashtable softwareDetails) throws Exception {
		String TABLE_NAME = "DCSoftwareInfo";
	    // deleting the existing rows in the DCSoftwareInfo table
		Criteria delCrit = new Criteria(com.adventnet.ds.query.Column.getColumn(TABLE_NAME,"SOFTWAREID"),new Integer(0),1);
		ResourcesUtil.getInstance().delete(delCrit);
		// This rebuild includes the remote fetch, so if it throws, the delete above has already
		// run.
		DataObject dataObject = getSWPackageDO(softwareDetails);
		ResourcesUtil.getInstance().add(dataObject);
	}
	
}
