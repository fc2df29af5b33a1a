// Stand-in for the service-desk platform's SDPAPIForm: what an API call asked for (entity, operation, input data, list info), filled by the API servlet from the request.
package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIForm extends SDPBaseForm {

	private String entity = null;
	private String operationName = null;
	private String apiInputString = null;
	private String format = null;
	private JSONObject listInfoJson = null;
	private HttpServletRequest request = null;

	public SDPAPIForm() {
	}

	/** Reads the call: entity from the path, operation, input data (INPUT_DATA, or input_data) and its list_info. */
	public SDPAPIForm(HttpServletRequest request, String entity, String operationName) {
		this.request = request;
		this.entity = entity;
		this.operationName = operationName;
		this.format = request.getParameter("format");
		this.apiInputString = request.getParameter("INPUT_DATA");
		if (this.apiInputString == null) {
			this.apiInputString = request.getParameter("input_data");
		}
		try {
			if (apiInputString != null && apiInputString.trim().startsWith("{")) {
				JSONObject input = new JSONObject(apiInputString.trim());
				this.listInfoJson = input.optJSONObject("list_info");
			}
		} catch (Exception e) {
			this.listInfoJson = null;
		}
	}

	public String getEntity() {
		return entity;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getApiInputString() {
		return apiInputString;
	}

	public String getFormat() {
		return format;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public JSONObject getListInfoJson() {
		return listInfoJson;
	}

	public void setListInfoJson(JSONObject listInfoJson) {
		this.listInfoJson = listInfoJson;
	}

	/**
	 * The fields given for the entity in the input data: {"<entity>": {...}} or {"<entity>": [{...}, ...]}
	 * (the index-th one). Empty when the input has none.
	 */
	public Map<String, Object> getEntityInputMap(int index) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			if (apiInputString == null || entity == null) {
				return map;
			}
			JSONObject input = new JSONObject(apiInputString.trim());
			Object value = input.opt(entity);
			JSONObject fields = null;
			if (value instanceof JSONArray) {
				fields = ((JSONArray) value).optJSONObject(index);
			} else if (value instanceof JSONObject && index == 0) {
				fields = (JSONObject) value;
			}
			if (fields != null) {
				for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
					String key = keys.next();
					map.put(key, fields.get(key));
				}
			}
		} catch (Exception e) {
			map.clear();
		}
		return map;
	}
}
