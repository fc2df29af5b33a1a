/*
 * Accepts v1 API calls for a multi-account desk and fills in the account and site that the parent
 * servlet's doPost expects. service first refuses restricted APIs under the SCP license. It then
 * wraps the request so a parsed PUT body answers getParameter, and picks an XML, JSON or HTML
 * helper. Next it looks up the check for the call in checksMap, turns account and site names into
 * ids, and wraps the request again so the input data carries those ids before doPost runs.
 * checksMap is filled once by init from AccountSiteCheck.xml and is only read per request.
 * redirectToV3 turns a v1 call into v3 calls as v1tov3Mappings.json describes, with processInput
 * and processOutput translating fields in each direction.
 */
package com.calvodex.mspdesk.mspapi.servlet;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIHTMLUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIJSONUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIXMLUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.servlet.SDPAPIServlet;
import com.calvodex.servicedesk.sdpapi.util.MSPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MSPAPIServlet extends SDPAPIServlet {
	private static final long serialVersionUID = 6461593744143306515L;
	
	/**
	 * Any failure while loading the checks is only printed, so the servlet still starts with an
	 * empty or partly filled checksMap.
	 */
	public void init(){
		try{
			loadMandatoryCheckXML();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Steps run in this order: license restriction, PUT body parsing, parameter wrapping, format
	 * choice, pre-operations, then the account and site checks. A call with no entry in checksMap
	 * skips the checks and goes straight to doPost. Every handled error is written back in the
	 * requested format and ends the call.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		try {
			if (ServiceDeskUtil.isSCPLicense()) {
				// The restriction applies only when the license check passes and the config value
				// is exactly "true". Anything else lets every API through.
				String restrictAPIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictUnsecureAPI","APIV1");
				if("true".equals(restrictAPIs)){
					String path = request.getServletPath();
					path += request.getPathInfo();
					String method = request.getMethod();
					if(MSPAPIAuthenticationUtil.getInstance().isAllowedAPI(path,method,false) == false){
						String errorMsg = "API restricted for Path:" + path + " Method:" + method;
						logger.info(errorMsg);

						MSPAPIUtil.getInstance().sendResponse("Failure",errorMsg,request.getMethod(),response,request.getParameter("format"));
						return;
					}
				}
			}

		}catch(Exception e) {	
			try{
				e.printStackTrace();
				MSPAPIUtil.getInstance().sendResponse("Failure","Operation is not supported",request.getMethod(),response,request.getParameter("format"));
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}

		HashMap<String, String> paramsMap = null;

		try{
			// Only PUT bodies are parsed by hand, because the Servlet API fills getParameter from
			// form bodies only for POST.
			if("PUT".equals(request.getMethod())) {
				paramsMap = parseQueryParameters(request);
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception parsing PUT request");
			ex.printStackTrace();
		}

		// Serves parameters from the parsed PUT body when present; json data may come as "data" or "INPUT_DATA".
		final HashMap<String, String> parametersMap = paramsMap;
		request = new HttpServletRequestWrapper(request){
			@Override
			public String getParameter(String paramName){
				String returnStr =  super.getParameter(paramName);
				// An OPERATION_NAME value outside supportedSDPOperations is replaced by the HTTP
				// method, so downstream code sees "PUT", "GET" and so on.
				if ("OPERATION_NAME".equals(paramName) && !MSPAPIUtil.supportedSDPOperations.contains(returnStr)) {
					return getMethod();
				}
				if(parametersMap != null){
					if((("data".equals(paramName)) || ("INPUT_DATA".equals(paramName)))  && ("json".equals(parametersMap.get("format")))){
						returnStr = parametersMap.get("data");
						if(returnStr == null){
							returnStr = parametersMap.get("INPUT_DATA");
						}
						return returnStr;
					}
					// Once a PUT body was parsed, every other name is answered only from that
					// body, and query-string values are not consulted.
					return parametersMap.get(paramName);
				}else{
					if((("data".equals(paramName)) || ("INPUT_DATA".equals(paramName)))  && ("json".equals(super.getParameter("format")))){
						returnStr = super.getParameter("data");
						if(returnStr == null){
							returnStr = super.getParameter("INPUT_DATA");
						}
						return returnStr;
					}
					return super.getParameter(paramName);
				}
			}
		};

		MSPAPIFormatUtil apiUtil = null;
		String format = request.getParameter("format");
		// A null, blank or any-case "xml" format selects XML. "json" and "html" must match in
		// lower case. Any other value leaves apiUtil null.
		if((format == null) || ("".equals(format.trim())) || "xml".equals(format.toLowerCase())){
			format = "xml";
			apiUtil = MSPAPIXMLUtil.getInstance();
		}else if("json".equals(format)){
			apiUtil = MSPAPIJSONUtil.getInstance();
		}
		else if("html".equals(format)){
			apiUtil = MSPAPIHTMLUtil.getInstance();
		}
		String requestPath = request.getPathInfo();
		String module = MSPAPIUtil.getInstance().getModuleFromPath(requestPath);

		String operation = request.getMethod();
		ArrayList<String> urlTokenList = MSPAPIUtil.getInstance().getURLTokenList(requestPath);
		// The operation comes from the HTTP method combined with the URL tokens of the path info.
		operation = MSPAPIUtil.getInstance().getOperation(operation,urlTokenList).toString();
		String submodule = "";
		int submoduleIndex = 0;
		// For the request and change modules the submodule is the second URL token, and for other
		// modules it is the first. For example, tokens [a, b] under request give submodule "b".
		if("request".equals(module) || "change".equals(module)) {
			submoduleIndex = 1;
		}
		// The change module accepts JSON only, so an XML call is refused before any account or
		// site lookup.
		if(("change".equals(module)) && (format.equals("xml"))){
			try{
				MSPAPIUtil.getInstance().sendErrorResponse("Failed", "JSON format is only supported for "+module, operation, response, format);
				return;
			}catch(Exception ex){
				ex.printStackTrace();
				throw new IOException("JSON format is only supported for" +module,ex);
			}
		}
		// A path with too few tokens leaves submodule as "", which still forms a valid checksMap
		// key.
		try{
			submodule = urlTokenList.get(submoduleIndex);
		}catch(IndexOutOfBoundsException iob){
			logger.log(Level.FINE, "No submodule found");
		}
		try {
			// A failure here keeps the unwrapped request, so the call goes on without the derived
			// account and site names.
			request = handlePreOperations(request, module, submodule, operation,apiUtil);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occured in pre-operations of the input data, Proceeding with the Original input data");
			e.printStackTrace();
		}
		// The key is built the same way as in loadMandatoryCheckXML. For example, module m,
		// submodule s and operation o give "m::s::o".
		OperationCheck check = checksMap.get(module+"::"+submodule+"::"+operation);
		if(check == null){
			super.doPost(request, response);
			return;
		}
		try{
			Long siteId = null;
			Long accountId = null;
			String accountName = "";
			String data = apiUtil.getData(request);

			String accountParam = check.getAccountParamName();
			if(accountParam != null){
				boolean accountMandatory = check.isAccountMandatory();
				accountName = apiUtil.getElementValue(accountParam, data, accountMandatory, "0");
				// An account of "0", or an absent optional account, maps to id 0. Any other name
				// must resolve, or the call ends with an error. An absent mandatory account leaves
				// accountId null.
				if(((accountName == null) && (accountMandatory == false)) || ("0".equals(accountName))){
					accountName = "0";
					accountId = 0L;
				}else if(accountName != null){
					accountId = AccountUtil.getInstance().getMSPAccountId(accountName.trim());
					if(accountId == null){
						MSPAPIUtil.getInstance().sendErrorResponse("Failed","Account with the specified name not found",operation,response,format);
						return;
					}
				}
			}
			String siteParam = check.getSiteParamName();
			if(siteParam != null){
				boolean siteMandatory = check.isSiteMandatory();
				String siteName = apiUtil.getElementValue(siteParam,data,siteMandatory,"0");
				// Site "-1" with account "0" becomes id -1. A null or "0" site leaves siteId
				// unset. Any other site name is resolved within the named account, or the call
				// ends with an error.
				if(("0".equals(accountName)) && ("-1".equals(siteName))){
					siteId = -1L;
				}else if((siteName != null) && !"0".equals(siteName)) {
					siteId = AccountUtil.getInstance().getSiteId(accountName.trim(),siteName.trim());
					if(siteId == null){
						MSPAPIUtil.getInstance().sendErrorResponse("Failed","The site '"+siteName+"' is not found in the account '"+accountName+"'",operation,response,format);
						return;
					}
				}
			}
			// The id-injecting wrapper is added only when at least one id was resolved. Otherwise
			// the request reaches doPost unchanged.
			if((accountId != null) || (siteId != null)){
				request = setAccountAndSite(request,accountId,siteId);
			}
			super.doPost(request, response);
			return;
		}catch(SDPAPIException sdpex){
			try{
				MSPAPIUtil.getInstance().sendErrorResponse("Failed",sdpex,operation,response,format);
				sdpex.printStackTrace();
			}catch(Exception e) {
				e.printStackTrace();
			}
			return;
		}catch(Exception e){
			try{
				MSPAPIUtil.getInstance().sendErrorResponse("Failed",e,operation,response,format);
				e.printStackTrace();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
	}
	
	/**
	 * Runs only for POST. When a check exists and the data lacks the account or site parameter, it
	 * derives both, from the requester's email or from the account name plus asset. It then
	 * converts the ids back to names, and the returned wrapper writes those names into the JSON
	 * details. Non-POST requests are returned as they are.
	 */
	private HttpServletRequest handlePreOperations(HttpServletRequest request, String module, String subModule, String operation,MSPAPIFormatUtil apiUtil) throws Exception {
		if("POST".equals(request.getMethod())){
			final String data = apiUtil.getData(request);
			Properties detailsProps = apiUtil.getElementAsProperties(data, null);
			String accountName = null;
			String siteName = null;
			OperationCheck check = checksMap.get(module+"::"+subModule+"::"+operation);
			String accountParam = null;
			String siteParam = null;
			if(check != null){
				accountParam = check.getAccountParamName();
				siteParam = check.getSiteParamName();

				// Missing either one of the two parameters is enough to trigger the derivation,
				// and both values are then recomputed.
				if(!detailsProps.containsKey(accountParam) || !detailsProps.containsKey(siteParam)) {
					Long accountId = null;
					Long siteId = null;

					// A requester email takes precedence over an account name. The account is
					// taken from the requester's site unless that site id is -1.
					if(detailsProps.containsKey("requesteremail")){
						Long userIDForMail = ServiceDeskUtil.getInstance().getUserIdForMail((String)detailsProps.get("requesteremail"));
						logger.log(Level.FINE, "userIDForMail:{0}", userIDForMail);
						if(userIDForMail != null){
							siteId = ServiceDeskUtil.getInstance().getRequesterSite(userIDForMail);
							if(siteId != -1){
								accountId = AccountUtil.getInstance().getAccountForSite(siteId);
							}
						}
					} else if(detailsProps.containsKey(accountParam)){
						accountId = AccountUtil.getInstance().getMSPAccountId(detailsProps.getProperty(accountParam).trim());
						// The asset's site is used only when the asset name resolves within the
						// account. Otherwise the account's default site is used.
						if(detailsProps.containsKey("asset")){
							Long assetId = MSPAssetUtil.getInstance().getResourceIDForAccount(detailsProps.getProperty("asset").trim(),accountId);
							if(assetId != null){
								siteId = CommonAssetUtil.getInstance().getAssetSiteId(assetId);
							}
						}
						if(siteId == null){
							siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
						}
					}
					logger.log(Level.INFO, "accountId is {0} and siteId is {1}", new Object[]{accountId, siteId});
					accountName = AccountUtil.getInstance().getAccountName(accountId);
					siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
				}
			}
			final String faccountName = accountName;
			final String fsiteName = siteName;
			final String faccountParam = accountParam;
			final String fsiteParam = siteParam;

			// Only "data" and "INPUT_DATA" are rewritten. Input that is not JSON, such as XML,
			// fails to parse and is returned unchanged from the catch. The wrapper is returned
			// even when no check matched, and it then adds nothing.
			HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(request){
				@Override
				public String getParameter(String paramName){
					String returnValue = super.getParameter(paramName);
					if(returnValue == null){
						return null;
					}
					try{
						if(("data".equals(paramName)) || ("INPUT_DATA".equals(paramName))){
							// Adds the resolved account and site names to the JSON details.
							JSONObject obj = new JSONObject(returnValue.trim());
							JSONObject operationObj = obj.getJSONObject("operation");
							JSONObject detailsObj = operationObj.getJSONObject("details");
							// A put replaces any value the caller already gave under the same
							// parameter name.
							if((faccountName != null) && (faccountParam != null)){
								detailsObj.put(faccountParam, faccountName);
							}
							if((fsiteName != null) && (fsiteParam != null)){
								detailsObj.put(fsiteParam, fsiteName);
							}
							returnValue = obj.toString();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					return returnValue;
				}
			};
			return wrapper;
		}
		return request;
	}

	/**
	 * Reads the body as form-encoded pairs. Lines are joined with "\n" and the final newline is
	 * dropped. For example, the body "a=1&b=x%20y" gives {a=1, b=x y}. A pair without "=" is
	 * skipped, and a repeated name keeps its last value. Names and values are decoded with the
	 * request's character encoding, or UTF-8 when the request sets none.
	 */
	private HashMap<String, String> parseQueryParameters(HttpServletRequest request) throws Exception {
		HashMap<String, String> returnValue = new HashMap<String, String>();
		BufferedReader br = request.getReader();
		String line = null;
		StringBuffer queryString = new StringBuffer();

		while((line = br.readLine()) != null) {
			queryString.append(line);
			queryString.append("\n");
		}
		String query = null;
		String[] params = null;

		try{
			// Drops the "\n" appended after the last line, so "a=1\n" becomes "a=1".
			query = queryString.substring(0,queryString.length()-1);
			params = query.split("&");
		}catch(StringIndexOutOfBoundsException sio){
			logger.log(Level.FINE, "Query String is empty");
		}

		String charset = (request.getCharacterEncoding() != null) ? request.getCharacterEncoding() : "UTF-8";
		for(String param : params){
			try{
				// The name ends at the first "=" and the value is everything after it. For
				// example, "a=b=c" gives name a and value "b=c".
				String name = URLDecoder.decode(param.substring(0,param.indexOf("=")),charset);
				String value = URLDecoder.decode(param.substring(param.indexOf("=")+1,param.length()),charset);
				returnValue.put(name, value);
			}catch(StringIndexOutOfBoundsException si){
				logger.log(Level.FINE, "Could not parse param: {0}", param);
			}
		}

		return returnValue;
	}

	/**
	 * Under the SCP license nothing is loaded, so checksMap stays empty and service passes every
	 * call straight to doPost. For each Operation element only the first Account and first Site
	 * descendant count.
	 */
	private void loadMandatoryCheckXML() throws Exception {
		if (ServiceDeskUtil.isSCPLicense()) {
			return;
		}
		
		Element root = MSPAPIUtil.getXMLRootElement("AccountSiteCheck.xml");
		NodeList operations = root.getElementsByTagName("Operation");
		Element operation = null;
		String name = null;
		String module = null;
		String submodule = null;
		for(int i = 0; i<operations.getLength(); i++){
			operation = (Element)operations.item(i);
			name = operation.getAttribute("name");
			module = operation.getAttribute("module");
			submodule = operation.getAttribute("submodule");

			NodeList accountList = operation.getElementsByTagName("Account");
			Element accountElement = null;
			String accountParam = null;
			boolean accountMandatory = false;
			if(accountList.getLength() > 0){
				accountElement = (Element)accountList.item(0);
				// getAttribute returns "" for an absent attribute, so a missing paramName becomes
				// an empty name rather than null.
				accountParam = accountElement.getAttribute("paramName");
				// Boolean.valueOf is true only for "true" in any case, so an absent or misspelled
				// flag means not mandatory.
				accountMandatory = Boolean.valueOf(accountElement.getAttribute("mandatory"));
			}
			NodeList siteList = operation.getElementsByTagName("Site");
			Element siteElement = null;
			String siteParam = null;
			boolean siteMandatory = false;
			if(siteList.getLength() > 0){
				siteElement = (Element)siteList.item(0);
				siteParam = siteElement.getAttribute("paramName");
				siteMandatory = Boolean.valueOf(siteElement.getAttribute("mandatory"));
			}
			// A later Operation with the same module, submodule and name replaces the earlier
			// check.
			checksMap.put(module+"::"+submodule+"::"+name,new OperationCheck(accountParam,accountMandatory,siteParam,siteMandatory));
		}
	}

	/**
	 * Returns a wrapper that changes two kinds of parameter. For the change module, OPERATION_NAME
	 * becomes ADD, UPDATE or GET_ALL. The input data gains accountId and siteId in its details, as
	 * JSON for format json or as XML for INPUT_DATA when format is absent or xml. Any error
	 * returns the value unchanged.
	 */
	private HttpServletRequest setAccountAndSite(HttpServletRequest request,Long accountId,Long siteId) {
		final Long fAccountId = accountId;
		final Long fSiteId = siteId;

		HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(request){
			@Override
			public String getParameter(String paramName){
				String returnValue = super.getParameter(paramName);
				if(returnValue == null){
					return null;
				}
				try{
					String requestPath = request.getPathInfo();
					String module = MSPAPIUtil.getInstance().getModuleFromPath(requestPath);
					// The wrapped request already maps unsupported OPERATION_NAME values to the
					// HTTP method, which is why method names are compared here, ignoring case.
					if((paramName.equalsIgnoreCase("OPERATION_NAME")) && (module.equalsIgnoreCase("change"))){
						if(returnValue.equalsIgnoreCase("post")){
							returnValue = "ADD";
						}else if(returnValue.equalsIgnoreCase("put")){
							returnValue = "UPDATE";
						}else if(returnValue.equalsIgnoreCase("get")){
							ArrayList<String> urlTokenList = MSPAPIUtil.getInstance().getURLTokenList(requestPath);
							// A get keeps its value when the path has tokens, and becomes GET_ALL
							// only when it has none.
							if(urlTokenList.isEmpty()){
								returnValue = "GET_ALL";
							}
						}
					}else {
						String format = super.getParameter("format");
						if(("json".equalsIgnoreCase(format)) && (("data".equals(paramName)) || ("INPUT_DATA".equals(paramName)))){
							// Adds the account and site ids to the JSON details.
							JSONObject obj = new JSONObject(returnValue.trim());
							JSONObject operationObj = obj.getJSONObject("operation");
							JSONObject detailsObj = operationObj.getJSONObject("details");
							if(fAccountId != null) {
								detailsObj.put("accountId", fAccountId.toString());
							}
							if(fSiteId != null) {
								detailsObj.put("siteId", fSiteId.toString());
							}
							returnValue = obj.toString();
						}else if(((format == null) || ("XML".equalsIgnoreCase(format))) && ("INPUT_DATA".equals(paramName))){
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							factory.setIgnoringComments(true);
							// External general and parameter entities are switched off before the
							// input is parsed.
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							DocumentBuilder builder = factory.newDocumentBuilder();
							builder.setEntityResolver(new EntityResolver(){
								public InputSource resolveEntity(String publicId, String systemId){
									try{
										new File("localhost.dtd").createNewFile();
										return new InputSource(new FileInputStream("localhost.dtd"));
									}catch(Exception e){
										e.printStackTrace();
										return null;
									}
								}
							});
							Document xmlDoc = builder.parse(new InputSource(new StringReader(returnValue)));
							NodeList nodeList = xmlDoc.getElementsByTagName("details");
							// Only the first details element receives the ids. Without one, the
							// document is written back with no additions.
							if(nodeList.getLength() > 0){
								Element detailsNode = (Element)nodeList.item(0);
								if(fAccountId != null) {
									Element accountEle = xmlDoc.createElement("accountId");
									accountEle.setTextContent(fAccountId.toString());
									detailsNode.appendChild(accountEle);
								}
								if(fSiteId != null) {
									Element siteEle = xmlDoc.createElement("siteId");
									siteEle.setTextContent(fSiteId.toString());
									detailsNode.appendChild(siteEle);
								}
							}
							DOMSource domSource = new DOMSource(xmlDoc);
							StringWriter writer = new StringWriter();
							StreamResult result = new StreamResult(writer);
							TransformerFactory tf = TransformerFactory.newInstance();
							Transformer transformer = tf.newTransformer();
							transformer.transform(domSource, result);
							writer.flush();
							returnValue = writer.toString();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}

				return returnValue;
			}
		};
		return wrapper;
	}

	/**
	 * Keyed "module::submodule::operation". It is written only during init and read by service and
	 * handlePreOperations on every request.
	 */
	private HashMap<String,OperationCheck> checksMap = new HashMap<String,OperationCheck>();
	/*
	   example:
	   <Operation name="" module="" submodule="">
	   <Account paramName=""  mandatory=""/>
	   <Site paramName=""  mandatory=""/>
	   </Operation>
	 */
	private static Logger logger = Logger.getLogger(MSPAPIServlet.class.getName());

	/**
	 * Inner class that holds the account and site checks to be performed for an operation.
	 */
	class OperationCheck {
		OperationCheck(String accountParamName,boolean accountMandatory,String siteParamName,boolean siteMandatory){
			this.accountParamName = accountParamName;
			this.accountMandatory = accountMandatory;
			this.siteParamName = siteParamName;
			this.siteMandatory = siteMandatory;
		}

		/**
		 * This method returns account name parameter.
		 * 
		 * @return accountParamName
		 */
		public String getAccountParamName(){
			return accountParamName;
		}

		/**
		 * This method returns site name parameter.
		 * 
		 * @return siteParamName
		 */
		public String getSiteParamName(){
			return siteParamName;
		}

		/**
		 * This method determines if account should be specified or not.
		 * 
		 * @return true if the account is mandatory
		 */
		public boolean isAccountMandatory(){
			return accountMandatory;
		}

		/**
		 * This method determines if site should be specified.
		 * 
		 * @return true if the site is mandatory
		 */
		public boolean isSiteMandatory(){
			return siteMandatory;
		}

		/**
		 * This method converts all the properties of this OperationCheck to a string.
		 * 
		 * @return the string form of this check
		 */
		@Override
		public String toString(){
			StringBuffer buffer = new StringBuffer();
			buffer.append("[Account name parameter: ");
			buffer.append(accountParamName);
			buffer.append(", Is account mandatory: ");
			buffer.append(accountMandatory);
			buffer.append(", Site name parameter: ");
			buffer.append(siteParamName);
			buffer.append(", Is site mandatory: ");
			buffer.append(siteMandatory);
			buffer.append("]");
			return buffer.toString();
		}
		/**
		 * Both names are null when the Operation has no Account or Site element, and service then
		 * skips that lookup.
		 */
		private String accountParamName = null;
		private String siteParamName = null;
		private boolean accountMandatory = false;
		private boolean siteMandatory = false;
	}

	/**
	 * Returns false to decline the call, which happens when neither OpManager integration nor the
	 * converter flag is on, the mappings file is missing, the module has no mapping, or a DELETE
	 * lacks exactly one URL token. Past those checks it always writes a JSON response wrapped in
	 * "operation" and returns true, even when the v3 call fails.
	 */
	protected Boolean redirectToV3(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm)throws Exception{
		JSONObject outputJsonObject = new JSONObject();
		Long entityId=null;
		try{
			boolean isOPMIntegrated =  IntegrationUtil.getInstance().isMEAppIntegrated("OpManager") ;
			boolean isConverterEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Integration", "EnableV1APIConverter");
			if(!isOPMIntegrated && !isConverterEnabled){
				logger.log(Level.INFO,"Product is not integrated with SDP MSP");
				return false;
			}			
			String mappingsFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator + "v1tov3Mappings.json";
			String operationName = apiForm.getOperationName(); 
			Boolean isArray=false;
			String successMessage="";
			if(new File(mappingsFilePath).exists() == false){
				return false;
			}
			// The mappings file is read and parsed again on every call, so edits apply without a
			// restart.
			String mappingsJsonString = new String(Files.readAllBytes(Paths.get(mappingsFilePath)));
			JSONObject mappingsJsonObject = new JSONObject(mappingsJsonString);
			String module = apiForm.getEntity();
			if(mappingsJsonObject.has(module) == false){
				return false;
			}
			ArrayList<String> urlTokenList = SDPAPIUtil.getInstance().getURLTokenList(request.getPathInfo());			
			String submodule = "";
			int submoduleIndex = 0;
			if("request".equals(module) || "change".equals(module)) {
				submoduleIndex = 1;
			}
			try{
				submodule = urlTokenList.get(submoduleIndex);
			}catch(IndexOutOfBoundsException iob){
				logger.log(Level.FINE, "No submodule found");
			}
			// A submodule that has its own mapping entry replaces the module. Later code uses
			// module equal to submodule to tell this case from an action name.
			if(!submodule.equals("") &&  mappingsJsonObject.has(submodule)) {
				module=submodule;
			}
			EntityOperation oper = EntityOperation.GET;
			JSONObject moduleMappings = mappingsJsonObject.getJSONObject(module);
			APIRequest apiCFGetResponse = null;
			// DELETE needs exactly one URL token, the entity id, and moves the entity to trash.
			if("DELETE".equalsIgnoreCase(operationName)){
				if(urlTokenList.size() !=1){
					return false;
				}
				entityId= Long.parseLong(urlTokenList.get(0)) ;
				apiCFGetResponse = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAPICall(moduleMappings.getString("entity_name"), entityId, EntityOperation.DELETE, null, null, "move_to_trash", false, MDHThreadLocal.getUserId(), false, null);
				oper = EntityOperation.DELETE;
			}else if("POST".equalsIgnoreCase(operationName)){
				String urlPath = null;
				// With a parent_entity mapping the first token is the parent id. For example,
				// parent "p", id 5 and plural "cs" give the path "/p/5/cs".
				if(moduleMappings.has("parent_entity")){
					String parentEntity = moduleMappings.getString("parent_entity");
					entityId = Long.parseLong(urlTokenList.get(0));
					urlPath = "/" + parentEntity + "/" + entityId + "/" + moduleMappings.getString("entity_plural_name");
				}				
				JSONObject inputData = new JSONObject();
				processInput(inputData, moduleMappings, apiForm);
				apiCFGetResponse = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAddAPI(moduleMappings.getString("entity_name"), urlPath, inputData, null, false,false, true, false, null, false,true);
				oper = EntityOperation.ADD;
			}else if("PUT".equalsIgnoreCase(operationName)){
				entityId= Long.parseLong(urlTokenList.get(0)) ;
				// A submodule without its own mapping is treated as an action name and matched
				// against the mapping's operations list. A match supplies the success message and
				// runs that action as an update.
				if("".equals(submodule)==false&&module.equals(submodule)==false) {
					String operation=submodule;
					JSONArray allowedOperations = moduleMappings.getJSONArray("operations");
					for(Object op:allowedOperations){
						JSONObject operationObj = (JSONObject) op;
						String operationNameStr = operationObj.getString("operation");
						if(operationNameStr.equals(operation)){
							successMessage=operationObj.getString("successMessage");
							apiCFGetResponse = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAPICall(moduleMappings.getString("entity_name"), entityId, EntityOperation.UPDATE, null, null, operation, false, MDHThreadLocal.getUserId(), true, null);
							break;
						}
					}
				}else {
					JSONObject inputData = new JSONObject();
					processInput(inputData, moduleMappings, apiForm);
					apiCFGetResponse = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeUpdateAPI(moduleMappings.getString("entity_name"), entityId, "/" + moduleMappings.getString("entity_plural_name"), inputData, MDHThreadLocal.getUserId(),false,false, true, false, null, false,false);					
				}
				oper = EntityOperation.UPDATE;
			}else {
				// Any other operation counts as a read. A first token means a single fetch by id,
				// and no tokens means a list built from list_info, which sets isArray.
				if(urlTokenList.size() > 0){
					entityId = Long.parseLong(urlTokenList.get(0)) ;
					apiCFGetResponse = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeGetAPI(moduleMappings.getString("entity_name"), entityId, "/" + moduleMappings.getString("entity_plural_name"), MDHThreadLocal.getUserId(), false, false , false, null);
				}else{
					JSONObject listInfo = new JSONObject();
					processInput(listInfo, moduleMappings, apiForm);
					apiCFGetResponse = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall(moduleMappings.getString("entity_name"), new JSONObject().put("list_info", listInfo), null, "/" + moduleMappings.getString("entity_plural_name"), null, MDHThreadLocal.getUserId(), false, false, null, null, null, false);
					isArray=true;
				}
				
			}
			JSONObject resultJson = apiCFGetResponse.result.getResultJSON(oper);
			JSONObject resultObject = new JSONObject();
			if(com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.isAPICallSuccessfull(apiCFGetResponse) == false){
				// On failure, the first message in response_status.messages becomes the v1
				// message.
				String errorMsg = resultJson.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
				resultObject.put("status", "Failed");
				resultObject.put("message", errorMsg);
				outputJsonObject.put("result", resultObject);
			}else{	
				resultObject.put("status", "Success");
				// The ${entity_id} placeholder is filled with the id. For example, "Item
				// ${entity_id} saved" with id 42 gives "Item 42 saved". Action calls use their own
				// message, and other calls use the per-operation one from successMessage.
				if(entityId!=null) {
					if(!"".equals(submodule)&&module.equals(submodule)==false&&"".equals(successMessage)==false) {
						resultObject.put("message", successMessage.replace("${entity_id}", entityId.toString()));
					}else {
						resultObject.put("message", moduleMappings.getJSONObject("successMessage").getString(operationName).replace("${entity_id}", entityId.toString()));
					}
				}else {
					resultObject.put("message", moduleMappings.getJSONObject("successMessage").getString(operationName));
				}
				outputJsonObject.put("result", resultObject);				
				processOutput(outputJsonObject, resultJson,moduleMappings, operationName,entityId,isArray);
			}
		} catch(Exception e){
			// An exception replaces any partial output with a result that holds only the message
			// and has no status field.
			outputJsonObject = new JSONObject();
			JSONObject resultObject = new JSONObject();
			resultObject.put("message", e.getMessage());
			outputJsonObject.put("result", resultObject);
			e.printStackTrace();
		}
		JSONObject finalOutputJsonObject = new JSONObject();
		finalOutputJsonObject.put("operation", outputJsonObject);
		super.writeOutputInResponse(request, response, finalOutputJsonObject.toString(), apiForm);
		return true;
	}

	/**
	 * Fills the given object from the v1 JSON input's operation.details. A GET fills list_info
	 * paging, account search and filter fields. Other operations copy mapped fields into the v3
	 * input. A null input string adds nothing.
	 */
	private void processInput(JSONObject listInfo, JSONObject moduleMappings,SDPAPIForm apiForm) throws Exception {
		String inputDataV1Str = apiForm.getApiInputString();		
		if(inputDataV1Str != null){
			JSONObject inputDataV1 = new JSONObject(inputDataV1Str);
			JSONObject inputDataV1Details = inputDataV1.getJSONObject("operation").getJSONObject("details");
			if(inputDataV1Details != null) {
				String operationName = apiForm.getOperationName();
				if("GET".equalsIgnoreCase(operationName)){
					if(inputDataV1Details.has("limit")) {
						String rowCount = inputDataV1Details.getString("limit");
						listInfo.put("row_count", rowCount);
					}
					if(inputDataV1Details.has("from")) {
						String from =  inputDataV1Details.getString("from");
						// A v1 offset of "0" is sent as "1", and other values pass unchanged.
						listInfo.put("start_index", from.equals("0")?"1":from);
					}
					// The account name becomes an equality search on account.name.
					if(inputDataV1Details.has("account")) {
						String account =  inputDataV1Details.getString("account");
						JSONObject searchRule = new JSONObject();
						searchRule.put("field", "account.name");
						searchRule.put("values", account);
						searchRule.put("condition", "eq");
						listInfo.put("search_criteria", searchRule);
					}
					if(inputDataV1Details.has("filterby")) {
						String filterby =  inputDataV1Details.getString("filterby");
						JSONObject filterByJson = new JSONObject();
						filterByJson.put("name", filterby);
						listInfo.put("filter_by", filterByJson);
					}
				}
				else{
					if(inputDataV1Details.has("notes")){
						// When notes are given, fields are read from the nested notes.note object
						// instead of the details.
						inputDataV1Details = inputDataV1Details.getJSONObject("notes").getJSONObject("note");
					}
					JSONArray output_fields_mapping = moduleMappings.getJSONArray("field_mappings");
					for(Object mappingsObject : output_fields_mapping){
						JSONObject outputMapping = (JSONObject) mappingsObject;
						String old_name = outputMapping.getString("old_name");
						// input_name, when present, overrides old_name as the field read from the
						// v1 input.
						if(outputMapping.has("input_name"))
						{
							old_name = outputMapping.getString("input_name");
						}
						if(inputDataV1Details.has(old_name))
						{
							String new_name = outputMapping.getString("new_name");
							String type = outputMapping.getString("type");
							if("JSONObject".equalsIgnoreCase(type)){
								// A JSONObject mapping nests the value one level. For example,
								// new_name "a/b" with value 3 gives "a": {"b": 3}, and only the
								// first two path segments are used.
								String[] path = new_name.split("/");	
								JSONObject obj = new JSONObject();								
								obj.put(path[1], inputDataV1Details.get(old_name));
								listInfo.put(path[0], obj);								
							}
							else{
								listInfo.put(new_name,inputDataV1Details.get(old_name));
							}
						}
					}
				}
			}			
		}
	}

	/**
	 * Maps v3 results back to v1 field names under "details", always as an array, even for one
	 * entity. DELETE produces no details.
	 */
	private void processOutput(JSONObject outputJsonObject, JSONObject resultJson ,JSONObject moduleMappings,String operationName ,Long entityId,Boolean isArray) throws Exception {
		if("DELETE".equalsIgnoreCase(operationName)){
			return;
		}
		JSONArray apiCFResultJSONArray = new JSONArray();
		if(isArray == false)
		{
			if(resultJson.has(moduleMappings.getString("entity_name"))){
				JSONObject entityObj = (JSONObject) resultJson.get(moduleMappings.getString("entity_name"));
				apiCFResultJSONArray.put(entityObj);
			}
			else
			{
				// When the call's result does not contain the entity itself, it is fetched again
				// by id.
				JSONObject entityObj = getEntityJsonObject(moduleMappings, entityId);
				apiCFResultJSONArray.put(entityObj);
			}
		}
		else{
			apiCFResultJSONArray = (JSONArray) resultJson.get(moduleMappings.getString("entity_plural_name"));
		}
		JSONArray output_fields_mapping = moduleMappings.getJSONArray("field_mappings");
		JSONArray outputJSONArray = new JSONArray();
		for(Object object : apiCFResultJSONArray){
			JSONObject resultJsonObject = (JSONObject) object;
			JSONObject outputObject = new JSONObject();
			for(Object mappingsObject : output_fields_mapping){
				JSONObject outputMapping = (JSONObject) mappingsObject;
				String old_name = outputMapping.getString("old_name");
				String new_name = outputMapping.getString("new_name");
				String type = outputMapping.getString("type");
				String default_value = "";
				if(outputMapping.has("default_value")) {
					default_value = outputMapping.getString("default_value");
				}
				if(!"JSONObject".equals(type)){
					// org.json's NULL equals null, so a missing or JSON-null v3 field falls back
					// to default_value, which is "" unless the mapping sets one.
					outputObject.put(old_name, resultJsonObject.has(new_name) && !resultJsonObject.get(new_name).equals(null)  ? resultJsonObject.get(new_name) : default_value);
				}else{
					String[] path = new_name.split("/");
					// A nested mapping reads a string one level down. For example, new_name "s/n"
					// on {"s": {"n": "X"}} yields "X".
					outputObject.put(old_name, resultJsonObject.has(path[0]) && !resultJsonObject.get(path[0]).equals(null) ? resultJsonObject.getJSONObject(path[0]).getString(path[1]) : default_value);
				}				
			}
			outputJSONArray.put(outputObject);
		}
		outputJsonObject.put("details", outputJSONArray);
	
	}

	/**
	 * Runs a fresh v3 GET for the id and returns the object stored under the mapping's
	 * entity_name.
	 */
	private JSONObject getEntityJsonObject(JSONObject moduleMappings, Long entityId) throws Exception {
		APIRequest apiCFGetResponse = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeGetAPI(moduleMappings.getString("entity_name"), entityId, "/" + moduleMappings.getString("entity_plural_name"), MDHThreadLocal.getUserId(), false, false , false, null);
		JSONObject resultJson = apiCFGetResponse.result.getResultJSON(EntityOperation.GET);
		JSONObject entityJson=(JSONObject) resultJson.get(moduleMappings.getString("entity_name"));
		return entityJson;
	}	
	
	
}
