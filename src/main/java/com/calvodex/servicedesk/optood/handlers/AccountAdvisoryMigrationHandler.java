/*
 * Migrates account advisories and renames each advisory's attributes into the customer advisory
 * model. getTransformedEntityData moves the payload from "account_advisory" to "advisory" and
 * records the advisory's URL in instance state. getMetaDataJSON then reports that URL, so it has
 * to be called after the transform for the same record.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountAdvisoryMigrationHandler extends DefaultEntityMigrationHandler
{
	private static Logger logger = Logger.getLogger(AccountAdvisoryMigrationHandler.class.getName());
	public AccountAdvisoryMigrationHandler()
	{
		logger.log(Level.INFO, "AccountAdvisoryMigrationHandler instantiated");
	}
	/**
	 * Holds the URL of the last transformed advisory and starts empty. It is shared across calls,
	 * so it is only correct for the most recent record.
	 */
	private String advisoryUrl = "";
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName)
	{
		JSONObject meta = new JSONObject();
		meta.put("entity", entityName);
		meta.put("url", advisoryUrl); //No I18N
		return meta;
	}
	
	public Map<String, String> getOPtoODAtrributeMap() throws Exception
	{
		// Each key is a source attribute name, and its value is the name the attribute takes in
		// the target, for example account_id becoming customer.
		Map<String, String> renamedAttributes = new HashMap<String, String>();
		renamedAttributes.put("advisory_message", "description");
		renamedAttributes.put("created_time", "performed_time");
		renamedAttributes.put("added_by", "performed_by");
		renamedAttributes.put("account_id", "customer");
		renamedAttributes.put("advisory_enabled", "ispublic");
		return renamedAttributes;
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityJson) throws Exception
	{
		super.getTransformedEntityData(entityJson);

		// The transform works on a copy made through a string round trip, so the caller's JSON is
		// not modified.
		JSONObject modifiedJson = new JSONObject(entityJson.toString());
		if (entityJson.has("account_advisory")) //No I18N
		{
			JSONObject advJson = modifiedJson.getJSONObject("account_advisory");//No I18N
			modifiedJson.put("advisory", advJson);//No I18N
			modifiedJson.remove("account_advisory");
			
			// Assumes that an advisory carries a customer object with an id. getJSONObject and
			// getString throw if either is missing.
			JSONObject accountJson = advJson.getJSONObject("customer");  //No I18N
			String acId = accountJson.getString("id"); //No I18N
			String advisoryId = advJson.getString("id");  //No I18N
			//Updating Advisory URL with valid URL reference
			advisoryUrl = "customers/" + acId +"/advisories/" + advisoryId;
		}

		return modifiedJson;
	}
}
