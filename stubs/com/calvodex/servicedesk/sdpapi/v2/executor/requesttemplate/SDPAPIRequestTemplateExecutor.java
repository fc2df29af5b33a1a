// Stand-in for the service-desk platform's SDPAPIRequestTemplateExecutor: the request-template module of the API (/sdpapi/requesttemplate[/<id>]), on table RequestTemplate_List (TEMPLATEID, TEMPLATENAME, SHOWTOREQUESTER) and its accounts (TemplateAccountMapping).
package com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.V3Overrides;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIListUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIReferEntityUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIRequestTemplateExecutor {

	protected SDPAPIForm apiForm = null;

	/** The template row the server logic added. */
	private Row addedTemplate = null;

	public SDPAPIRequestTemplateExecutor(SDPAPIForm apiForm) throws Exception {
		this.apiForm = apiForm;
	}

	/** Field name to field type of a request template's input: its name and whether requesters see it. */
	public HashMap getFieldTypeMap() throws Exception {
		HashMap attributeToType = new HashMap();
		attributeToType.put("name", "String");
		attributeToType.put("show_to_requester", "Boolean");
		return attributeToType;
	}

	/**
	 * Adds the template given by the call's input ("name", "show_to_requester") to RequestTemplate_List, with a row of
	 * TemplateAccountMapping for each of its "associated_accounts" (by id or name).
	 */
	public void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception {
		String name = requestWrapper.getParameter("name");
		if (name == null || name.trim().length() == 0) {
			throw new SDPAPIException("The field name is mandatory");
		}
		Row template = new Row("RequestTemplate_List");
		template.set("TEMPLATENAME", name.trim());
		template.set("SHOWTOREQUESTER", Boolean.valueOf(requestWrapper.getParameter("show_to_requester")));
		addedTemplate = DataAccess.add(template);
		String accounts = requestWrapper.getParameter("associated_accounts");
		if (accounts != null && accounts.trim().startsWith("[")) {
			for (Object account : new JSONArray(accounts)) {
				Object idOrName = idOrName(account);
				DataObject named = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), String.valueOf(idOrName), QueryConstants.EQUAL));
				Object accountId = named.containsTable("AccountDefinition") ? named.getFirstValue("AccountDefinition", "ORG_ID") : Long.valueOf(String.valueOf(idOrName));
				Row mapping = new Row("TemplateAccountMapping");
				mapping.set("TEMPLATEID", addedTemplate.get("TEMPLATEID"));
				mapping.set("ACCOUNTID", accountId);
				DataAccess.add(mapping);
			}
		}
	}

	/**
	 * Runs the call: GET lists the templates of the template query (RequestTemplateQueryUtil.getAllTemplatesDOSQL),
	 * paged by the call's list_info through SDPAPIListUtil and kept to the account its list parameter AccountName
	 * names (TemplateAccountMapping), or gives the one of the id in the path with its layouts (addAccountFieldInLayout
	 * changes them for the call's input); POST checks the input of the "requesttemplate" entity against
	 * getFieldTypeMap (a Boolean field takes true or false, a ReferEntity_ field one of the allowed values
	 * SDPAPIReferEntityUtil gives) and runs the server logic on it. Answers {"request_templates": ..., "response_status": {...}}.
	 */
	public Object performOperation(ArrayList<String> urlTokenList) throws Exception {
		String operation = apiForm.getOperationName();
		JSONObject output = new JSONObject();
		if ("GET".equalsIgnoreCase(operation)) {
			SelectQuery query = ((RequestTemplateQueryUtil) V3Overrides.newInstance(RequestTemplateQueryUtil.class)).getAllTemplatesDOSQL(false);
			query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), true));
			boolean single = !urlTokenList.isEmpty();
			if (single) {
				try {
					query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), Long.valueOf(urlTokenList.get(0)), QueryConstants.EQUAL)));
				} catch (NumberFormatException e) {
					throw new SDPAPIException("Invalid request template id " + urlTokenList.get(0));
				}
			} else {
				Map listParams = SDPAPIListUtil.getInstance().getListParams(null, apiForm.getListInfoJson(), new HashMap());
				int from = listParams.get("from") == null ? 0 : Integer.parseInt(listParams.get("from").toString());
				int limit = listParams.get("limit") == null ? 0 : Integer.parseInt(listParams.get("limit").toString());
				if (from > 0 || limit > 0) {
					query.setRange(new Range(from + 1, limit));
				}
				if (listParams.get("AccountName") != null) {
					SelectQuery ofAccount = new SelectQueryImpl(Table.getTable("TemplateAccountMapping"));
					ofAccount.addSelectColumn(Column.getColumn("TemplateAccountMapping", "TEMPLATEID"));
					ofAccount.addJoin(new Join("TemplateAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
					ofAccount.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), listParams.get("AccountName").toString(), QueryConstants.EQUAL));
					query.setCriteria(and(query.getCriteria(), new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), new DerivedColumn("TEMPLATEID", ofAccount), QueryConstants.IN)));
				}
			}
			DataObject templates = DataAccess.get(query);
			JSONArray list = new JSONArray();
			if (templates.containsTable("RequestTemplate_List")) {
				for (Iterator<Row> it = templates.getRows("RequestTemplate_List"); it.hasNext();) {
					list.put(toJSON(it.next()));
				}
			}
			if (single && list.length() == 0) {
				throw new SDPAPIException("Request template with id " + urlTokenList.get(0) + " not found");
			}
			if (single) {
				list.getJSONObject(0).put("layouts", layouts(list.getJSONObject(0)));
				output.put("request_templates", list.get(0));
				String input = apiForm.getApiInputString();
				addAccountFieldInLayout(input != null && input.trim().startsWith("{") ? new JSONObject(input.trim()) : new JSONObject(), output);
			} else {
				output.put("request_templates", list);
			}
		} else if ("POST".equalsIgnoreCase(operation)) {
			Map input = apiForm.getEntityInputMap(0);
			HashMap fieldTypes = getFieldTypeMap();
			for (Object key : input.keySet()) {
				String type = (String) fieldTypes.get(key);
				Object value = input.get(key);
				if ("Boolean".equals(type) && !"true".equalsIgnoreCase(String.valueOf(value)) && !"false".equalsIgnoreCase(String.valueOf(value))) {
					throw new SDPAPIException("The field " + key + " takes true or false");
				}
				if (type != null && type.startsWith("ReferEntity_")) {
					checkReferEntityValue((String) key, type, value);
				}
			}
			invokeServerLogic(new SDPAPIV2Util().getInputAsRequestWrapper(input, apiForm));
			output.put("request_templates", toJSON(addedTemplate));
		} else {
			throw new SDPAPIException("Operation " + operation + " is not supported");
		}
		output.put("response_status", new JSONObject().put("status", "success").put("status_code", 2000));
		return output.toString();
	}

	/** A reference given as {"id": ..} or {"name": ..}, or a plain value. */
	private static Object idOrName(Object item) {
		if (!(item instanceof JSONObject)) {
			return item;
		}
		return ((JSONObject) item).has("id") ? ((JSONObject) item).get("id") : ((JSONObject) item).opt("name");
	}

	/** Changes the layouts of a template got for the call's input; the platform changes none. */
	public void addAccountFieldInLayout(JSONObject inputData, JSONObject outputJSON) {
	}

	/**
	 * The form layouts of a template: the technicians' one, and the requesters' one when the template is shown to
	 * them; each has the section of the requester and the section of the request (subject, description).
	 */
	private JSONArray layouts(JSONObject template) {
		JSONArray layouts = new JSONArray();
		for (String name : template.getBoolean("show_to_requester") ? new String[]{"technician_layout", "requester_layout"} : new String[]{"technician_layout"}) {
			layouts.put(new JSONObject().put("name", name).put("sections", new JSONArray()
					.put(section("Requester Details", "requester")).put(section("Request Details", "subject", "description"))));
		}
		return layouts;
	}

	private JSONObject section(String name, String... fields) {
		JSONArray sectionFields = new JSONArray();
		for (int i = 0; i < fields.length; i++) {
			sectionFields.put(new JSONObject().put("name", fields[i]).put("position", new JSONObject().put("row", String.valueOf(i + 1)).put("col", "1")));
		}
		return new JSONObject().put("name", name).put("fields", sectionFields);
	}

	private static Criteria and(Criteria a, Criteria b) {
		return a == null ? b : a.and(b);
	}

	/** Each value given for a refer-entity field (one, or an array) must be the id or name of one of its allowed values. */
	private void checkReferEntityValue(String field, String type, Object value) throws Exception {
		JSONArray allowedValues = SDPAPIReferEntityUtil.getInstance().getReferEntityAllowedValues(type, apiForm);
		JSONArray given = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
		for (Object item : given) {
			Object idOrName = idOrName(item);
			boolean allowed = false;
			for (Object allowedValue : allowedValues) {
				JSONObject allowedJSON = (JSONObject) allowedValue;
				if (String.valueOf(idOrName).equals(allowedJSON.optString("id")) || String.valueOf(idOrName).equals(allowedJSON.optString("name"))) {
					allowed = true;
					break;
				}
			}
			if (!allowed) {
				throw new SDPAPIException("Invalid value " + idOrName + " for the field " + field);
			}
		}
	}

	private JSONObject toJSON(Row template) {
		JSONObject json = new JSONObject();
		json.put("id", String.valueOf(template.get("TEMPLATEID")));
		json.put("name", template.get("TEMPLATENAME") == null ? "" : template.get("TEMPLATENAME"));
		json.put("show_to_requester", Boolean.TRUE.equals(template.get("SHOWTOREQUESTER")));
		return json;
	}
}
