// Stand-in for the service-desk platform's SDPAPIUtil: the v1 API's utilities (technician key, path, roles, failure answers); the util class the API uses is named in sdpapi-modules.properties.
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;

public class SDPAPIUtil {

	private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());

	private static SDPAPIUtil sdpAPIUtil = null;

	protected SDPAPIUtil() {
	}

	/**
	 * The API util: the class named "util" in sdpapi-modules.properties (through its own getInstance()),
	 * else this class.
	 */
	public static synchronized SDPAPIUtil getInstance() {
		if (sdpAPIUtil == null) {
			String utilClass = getRegistry().getProperty("util");
			if (utilClass != null) {
				try {
					Method getInstance = Class.forName(utilClass.trim()).getMethod("getInstance");
					sdpAPIUtil = (SDPAPIUtil) getInstance.invoke(null);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to create the API util " + utilClass, e);
				}
			}
			if (sdpAPIUtil == null) {
				sdpAPIUtil = new SDPAPIUtil();
			}
		}
		return sdpAPIUtil;
	}

	private static Properties registry = null;

	/** The API registry (src/main/resources/sdpapi-modules.properties): the util classes and each module's executor. */
	public static synchronized Properties getRegistry() {
		if (registry == null) {
			Properties props = new Properties();
			try (InputStream in = SDPAPIUtil.class.getResourceAsStream("/sdpapi-modules.properties")) {
				if (in != null) {
					props.load(in);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Unable to read sdpapi-modules.properties", e);
			}
			registry = props;
		}
		return registry;
	}

	/** A product setting from mspdesk.properties (a -D system property wins), or the given default. */
	private static String setting(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value != null) {
			return value;
		}
		Properties settings = new Properties();
		try (InputStream in = SDPAPIUtil.class.getResourceAsStream("/mspdesk.properties")) {
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			logger.log(Level.FINE, "Unable to read mspdesk.properties", e);
		}
		return settings.getProperty(name, defaultValue);
	}

	/**
	 * After a user's sign-in: his key (the one he has, else a new one) with his details and roles, as the answer
	 * of the sign-in in the format asked for, or a message why he may not use the API. The platform's own answer is
	 * not here: none.
	 */
	public String authenticateUserAndPopulateRoles(String userName, String format, String requestFrom, String domainName, HttpServletRequest request) {
		return null;
	}

	/** Whether the v1 API is on: setting sdpapi.enabled (on unless set to false). */
	public boolean isSDPAPIEnabled() {
		return !"false".equalsIgnoreCase(setting("sdpapi.enabled", "true"));
	}

	/** Whether closing a request asks for a comment: setting request.close.confirmation (off unless set to true). */
	public boolean isCloseConfirmationEnabled() {
		return "true".equalsIgnoreCase(setting("request.close.confirmation", "false"));
	}

	/** Whether requesters may use the mobile app: setting requester.mobileapp.access (allowed unless set to false). */
	public Boolean canRequesterAccessMobileApp(Long userId) {
		return !"false".equalsIgnoreCase(setting("requester.mobileapp.access", "true"));
	}

	/** Login through Active Directory: AD can't be reached here, so it is off. */
	public boolean isADAuthenticationEnabled() {
		return false;
	}

	/** The AD domain of a user: AD can't be reached here, so none. */
	public String searchDomain(String userName, boolean searchAll) {
		return null;
	}

	/** The user of a login name (and domain, when given), from AaaLogin; null when there is none. */
	public Long getUserIdForUserDomainNames(String userName, String domainName) throws Exception {
		if (userName == null) {
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0, false);
		if (domainName != null && domainName.length() > 0) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
		}
		DataObject loginDO = DataAccess.get("AaaLogin", criteria);
		if (!loginDO.containsTable("AaaLogin")) {
			return null;
		}
		return (Long) loginDO.getFirstValue("AaaLogin", "USER_ID");
	}

	/**
	 * The key's rows (TechnicianKeyDefinition with its AaaLogin) when the key is known and active; an empty
	 * DataObject otherwise. A known key's technician is loaded as the caller.
	 */
	public DataObject authenticateTech(String techKey, String requestFrom, String operationName, SDPAPIForm apiForm) throws SDPAPIException, Exception {
		return authenticateTech(techKey, requestFrom, operationName);
	}

	public DataObject authenticateTech(String techKey, String requestFrom, String operationName) throws Exception {
		if (techKey == null || techKey.trim().length() == 0) {
			return DataAccess.constructDataObject();
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition"));
		query.addJoin(new Join("TechnicianKeyDefinition", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "*"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.setCriteria(new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIANKEY"), techKey.trim(), 0));
		DataObject keyDO = DataAccess.get(query);
		if (!keyDO.containsTable("TechnicianKeyDefinition")) {
			return DataAccess.constructDataObject();
		}
		Row keyRow = keyDO.getFirstRow("TechnicianKeyDefinition");
		Object status = keyRow.get("STATUS");
		Object validity = keyRow.get("VALIDITY");
		boolean expired = validity instanceof Number && ((Number) validity).longValue() != -1 && ((Number) validity).longValue() < System.currentTimeMillis();
		if ((status != null && !"active".equalsIgnoreCase(status.toString())) || expired) {
			return DataAccess.constructDataObject();
		}
		loadTechCredentials(keyDO);
		return keyDO;
	}

	/**
	 * Loads the key's technician as the caller. The sign-in filter names the technician of the request's key
	 * before the API runs, so nothing more is loaded here.
	 */
	public void loadTechCredentials(DataObject keyDO) throws Exception {
		logger.log(Level.FINE, "Technician of the key: {0}", getTechnicianID(keyDO));
	}

	/** The technician (AaaLogin.USER_ID) of a key's rows. */
	public Long getTechnicianID(DataObject keyDO) throws Exception {
		if (keyDO == null || !keyDO.containsTable("AaaLogin")) {
			return null;
		}
		Object userId = keyDO.getFirstValue("AaaLogin", "USER_ID");
		return userId == null ? null : ((Number) userId).longValue();
	}

	/**
	 * The user's name ("name", AaaUser.FIRST_NAME) and role names ("roles", AaaRole.NAME through
	 * AaaLogin, AaaAccount and AaaAuthorizedRole).
	 */
	public Hashtable getRolesForUser(Long userId) throws Exception {
		Hashtable details = new Hashtable();
		ArrayList roles = new ArrayList();
		DataObject userDO = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
		if (userDO.containsTable("AaaUser")) {
			Object name = userDO.getFirstValue("AaaUser", "FIRST_NAME");
			if (name != null) {
				details.put("name", name);
			}
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
		query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
		DataObject roleDO = DataAccess.get(query);
		if (roleDO.containsTable("AaaRole")) {
			for (Iterator it = roleDO.getRows("AaaRole"); it.hasNext();) {
				roles.add(((Row) it.next()).get("NAME"));
			}
		}
		details.put("roles", roles);
		return details;
	}

	/** Whether the role code the client holds is still that of the technician's roles. */
	public boolean checkForRoleCode(int roleCode, Long technicianID) throws Exception {
		ArrayList roles = (ArrayList) getRolesForUser(technicianID).get("roles");
		int currentCode = roles.hashCode();
		if (currentCode < 0) {
			currentCode = currentCode * -1;
		}
		return currentCode == roleCode;
	}

	/** The module of a v1 path: its first part, e.g. "/admin/account/5" gives "admin". */
	public String getModuleFromPath(String path) {
		ArrayList<String> parts = splitPath(path);
		return parts.isEmpty() ? "" : parts.get(0);
	}

	/** The parts of a v1 path after the module, e.g. "/admin/account/5" gives [account, 5]. */
	public ArrayList<String> getURLTokenList(String path) {
		ArrayList<String> parts = splitPath(path);
		if (!parts.isEmpty()) {
			parts.remove(0);
		}
		return parts;
	}

	private ArrayList<String> splitPath(String path) {
		ArrayList<String> parts = new ArrayList<String>();
		if (path != null) {
			for (String part : path.split("/")) {
				if (part.trim().length() > 0) {
					parts.add(part.trim());
				}
			}
		}
		return parts;
	}

	public void logAndThrowAPIException(Level level, String message) throws SDPAPIException {
		logger.log(level, message);
		throw new SDPAPIException(message);
	}

	public void logAndThrowAPIException(Level level, String message, Exception e) throws SDPAPIException {
		logger.log(level, message, e);
		throw new SDPAPIException(message);
	}

	public void sendErrorResponse(String status, String message, String operation, HttpServletResponse response, String format) throws Exception {
		sendResponse(status, message, operation, response, format);
	}

	public void sendErrorResponse(String status, Exception e, String operation, HttpServletResponse response, String format) throws Exception {
		sendResponse(status, e.getMessage(), operation, response, format);
	}

	/**
	 * Answers with the status and message of the operation, {"operation":{"name":..,"result":{"status":..,
	 * "message":..}}}, in the format asked for: json, html, or xml (the default).
	 */
	public void sendResponse(String status, String message, String operation, HttpServletResponse response, String format) throws Exception {
		JSONObject result = new JSONObject();
		result.put("status", status);
		result.put("message", message == null ? "" : message);
		JSONObject operationJson = new JSONObject();
		operationJson.put("name", operation == null ? "" : operation);
		operationJson.put("result", result);
		JSONObject output = new JSONObject();
		output.put("operation", operationJson);
		writeOutput(response, output.toString(), format);
	}

	/**
	 * Writes an answer in the format asked for: json, html or xml (the default). An answer given in another
	 * form (a JSON tree {...} or an xml document) is turned into the one asked for: xml one element per key
	 * (under a "response" element when the tree has several), html nested tables.
	 */
	public void writeOutput(HttpServletResponse response, String output, String format) throws IOException {
		String fmt = (format == null || format.trim().length() == 0) ? "xml" : format.trim().toLowerCase();
		String body = output == null ? "" : output.trim();
		boolean isJSON = body.startsWith("{");
		boolean isXML = body.startsWith("<") && !body.toLowerCase().startsWith("<html");
		try {
			if ("json".equals(fmt)) {
				response.setContentType("application/json");
				if (isXML) {
					body = XML.toJSONObject(body, XMLParserConfiguration.KEEP_STRINGS).toString();
				}
			} else if ("html".equals(fmt)) {
				response.setContentType("text/html");
				if (isJSON || isXML) {
					JSONObject tree = isJSON ? new JSONObject(body) : XML.toJSONObject(body, XMLParserConfiguration.KEEP_STRINGS);
					StringBuilder html = new StringBuilder("<html><body>");
					writeHTML(tree, html);
					body = html.append("</body></html>").toString();
				}
			} else {
				response.setContentType("text/xml");
				if (isJSON) {
					JSONObject tree = new JSONObject(body);
					body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + (tree.length() == 1 ? XML.toString(tree) : XML.toString(tree, "response"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to write the answer as " + fmt, e);
		}
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(body);
		out.flush();
	}

	private void writeHTML(Object value, StringBuilder html) {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			html.append("<table border=\"1\">");
			for (String key : obj.keySet()) {
				html.append("<tr><th>").append(StringEscapeUtils.escapeHtml4(key)).append("</th><td>");
				writeHTML(obj.get(key), html);
				html.append("</td></tr>");
			}
			html.append("</table>");
		} else if (value instanceof JSONArray) {
			for (Object item : (JSONArray) value) {
				writeHTML(item, html);
			}
		} else {
			html.append(StringEscapeUtils.escapeHtml4(String.valueOf(value)));
		}
	}
}
