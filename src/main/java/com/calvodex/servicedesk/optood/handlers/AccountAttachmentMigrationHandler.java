/*
 * Rewrites account attachments as customer attachments during migration. Metadata URLs and file
 * paths have "account" replaced by "customer". Each attachment is copied into a new JSON carrying
 * its name, uploader, module, timestamps, ids and file paths. Copying stops once the running size
 * total reaches the per-record limit. The module and base path come from the inherited
 * entityDetails transient values.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAttachmentMigrationHandler extends AttachmentMigrationHandler{
	private static Logger logger = Logger.getLogger(AccountAttachmentMigrationHandler.class.getName());
	public AccountAttachmentMigrationHandler()
	{
		logger.log(Level.INFO, "AccountAttachmentMigrationHandler instantiated");
	}
	
	public JSONObject getMetaDataJSON(String url, String entityName)
	{
		JSONObject meta = new JSONObject();
		meta.put("entity", entityName);
		// String.replace changes every occurrence of "account", not only the first.
		url = url.replace("account", "customer");
		meta.put("url", url);//No I18N
		return meta;
	}
	
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
	{
		// The result always carries an "attachment" key, which holds an empty array when the input
		// has no attachments.
		JSONObject returnJSON = new JSONObject();

		JSONArray attachmentArray = new JSONArray();
		
		if (entityData.optJSONObject("attachment") != null) {
			JSONArray entityArray=entityData.optJSONObject("attachment").optJSONArray("attachments");
			
			if(entityArray!=null)
			{
				
				// Migrating the attachment
				Long size = 0L;
				Iterator iter = entityArray.iterator();
				while (iter.hasNext())
				{
					JSONObject attachmentData = (JSONObject)iter.next();
					// A missing size counts as 0.
					Long attachmentSize = attachmentData.optLong("attachmentsize");
					size += attachmentSize;
					// Stop once the total attachment size per record reaches the limit
					if(size >= 48000000L)
					{
						break;
					}
					JSONObject attachmentJSON = new JSONObject();
					String attachmentName = attachmentData.optString("name");
					attachmentJSON.put("name", attachmentName);//No I18N
					
					// Setting Attached By
					JSONObject attachedBy = new JSONObject();
					// Without an uploader, an empty attached_by object is still written.
					if (attachmentData.optJSONObject("attached_by") != null) {
						attachedBy.put("name", attachmentData.optJSONObject("attached_by").optString("name"));
						attachedBy.put("id", attachmentData.optJSONObject("attached_by").optLong("id"));
					}
					attachmentJSON.put("attached_by", attachedBy);//No I18N
					
					// Configurable module value
					attachmentJSON.put("module", entityDetails.getTransientValue("module") != null ? entityDetails.getTransientValue("module") : attachmentData.optString("module")); //No i18N
					
					// Setting Attached On
					attachmentJSON.put("attached_on", attachmentData.optJSONObject("attached_on")); //No i18N 
					
					// Setting Entity
					attachmentJSON.put("entity", "customer");//No I18N
					
					// Setting Id
					attachmentJSON.put("id", attachmentData.optLong("id"));
					attachmentJSON.put("authentication_id", attachmentData.optLong("authentication_id"));
					
					// Updating attachment path
					if(attachmentData.optString("path") != null)
					{
						// The regex replaces the first dot and the character after it, for example
						// ".." in "../x". quoteReplacement keeps any backslash or dollar sign in
						// the attachment path literal.
						attachmentJSON.put("file_path_op", attachmentData.optString("path").replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getAttachmentPath())));
					}
					
					// The path is the transient base path, then the attachment id, then the file
					// name.
					String filePath =  entityDetails.getTransientValue("file_path") + "/" +  attachmentData.optString("id") + "/" +attachmentName;
					// This also rewrites "account" inside the file name itself, although the
					// "name" field keeps the original name.
					filePath = filePath.replace("account", "customer");
					attachmentJSON.put("file_path", filePath);
										
					// An empty or missing description is left out, not written as blank.
					if(!"".equals(attachmentData.optString("description"))){
						attachmentJSON.put("description", attachmentData.optString("description"));
					}
					
					attachmentArray.put(attachmentJSON);
				}
			}
		}
		returnJSON.put("attachment", attachmentArray);

		return returnJSON;
	}
}
