/*
 * Reads and writes reference attributes on a V3 entity bean, where each reference is a JSON object
 * section such as {"id": 5, "name": ...}. All helpers are static and take the bean as an argument.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import org.json.JSONObject;

/**
 * Reads and writes the references of a V3 entity bean: an attribute holding {"id":..,"name":..}.
 * (Not the v1 API's com.calvodex.mspdesk.mspapi.util.MSPAPIUtil: that one serves the v1 servlet.)
 */
public class MSPAPIUtil {

	/** The id of the referenced entity, or null when the attribute is absent, null or has no id. */
	public static Long getReferEntityID(EntityBeanObject bean, String attributeName) {
		Object value = getSectionValue(bean, attributeName, "id");
		if (value == null || "".equals(value.toString())) {
			return null;
		}
		// Works through the text of the value, so 5 or "5" give 5L. An empty string counts as
		// absent, and other non-numeric text throws NumberFormatException.
		return Long.valueOf(value.toString());
	}

	/** Puts a reference to the entity with the given id, or an explicit null. */
	public static void setReferEntityID(EntityBeanObject bean, String attributeName, String entity, Long id) {
		if (id == null) {
			// JSONObject.NULL keeps the key with an explicit null, where org.json would drop the
			// key on a plain null.
			bean.put(attributeName, JSONObject.NULL);
			return;
		}
		try {
			bean.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
		} catch (Exception e) {
			// If EntityBeanUtil can't build the entity's object, a bare {"id": id} is stored
			// instead.
			bean.put(attributeName, new JSONObject().put("id", id));
		}
	}

	/** A value inside an object attribute, e.g. ("account","name"); null when either is absent. */
	public static Object getSectionValue(EntityBeanObject bean, String sectionName, String attrName) {
		JSONObject section = bean.optJSONObject(sectionName);
		if (section == null) {
			return null;
		}
		Object value = section.opt(attrName);
		// A JSON null inside the section reads as null as well.
		return JSONObject.NULL.equals(value) ? null : value;
	}
}
