/*
 * Makes UI theme CSS account-specific. getUserCSSName adds an account suffix to the CSS file name.
 * applyCustomizedCssSettings runs the base customization and, when that succeeds for a real
 * account, stores the colors in GlobalPersonalize under "theme_settings__<account>". It inserts a
 * new row when getAccountBasedThemes has no entry for the account and updates the existing row
 * otherwise. getAccountBasedThemes builds and caches a map from account id to that account's
 * stored customization.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MSPCSSUtil extends CSSUtil {
	
	private static MSPCSSUtil mspCssUtil = null;
	
	private static Logger logger = Logger.getLogger(MSPCSSUtil.class.getName());

	private MSPCSSUtil() {}

	/**
	 * Lazy singleton; synchronized so concurrent first calls can't create two instances.
	 */
	public static synchronized MSPCSSUtil getInstance() {
		if (mspCssUtil == null) {
			mspCssUtil = new MSPCSSUtil();
		}
		return mspCssUtil;
	}
	
	/**
	 * Without a request in the thread-local map, "1" is returned; otherwise the session's
	 * persistentAccountId attribute, which can be null.
	 */
	private String getAccountID(){
		HttpServletRequest req = (HttpServletRequest)MSPThreadLocal.get().get("15");
		if(req==null){
			return "1";
			}
			return (String)req.getSession().getAttribute("persistentAccountId");
	}
	
	@Override
	protected String getUserCSSName(JSONObject colors) {
		String userCSSName = super.getUserCSSName(colors);
		// account_id is removed from colors, so it doesn't stay in the object after the name is
		// built; without it, the session account is used.
		String accountId = (String)colors.remove("account_id");
		if(accountId==null){
			accountId = getAccountID();
		}
		if(accountId!=null && !accountId.equals("0")){
			// Every ".css" is stripped before the suffix is added, e.g. "user.css" with account 4
			// becomes "user__4.css"; account "0" or null keeps the base name.
			userCSSName =  userCSSName.replace(".css", "");
			userCSSName = userCSSName+"__"+accountId+".css";
		}
		return userCSSName;
	}

	public String applyCustomizedCssSettings(JSONObject colors,String accID) throws Exception {
		// account_id is placed in colors before the base customization runs.
		colors.put("account_id", accID);
		JSONObject resultJson = new JSONObject(applyCustomizedCssSettings(colors));
		if(resultJson.getBoolean("success") && accID!=null){
			// Persistence only happens for a non-blank account other than "0"; the stored JSON
			// also carries the current allow_user_customization setting.
			if(accID!=null && !accID.equals("0") && !"".equals(accID.trim())){
				colors.put("allow_user_customization", getUserAllowedCustomizeTheme());
				// Whether to insert or update is decided from the cached theme map, not by reading
				// the table directly.
				if(!getAccountBasedThemes().has(accID)){
					DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
					Row row = new Row("GlobalPersonalize");
					row.set("KEY", "theme_settings__"+accID);
					row.set("DATA",colors.toString());
					row.set("CREATEDBY",ServiceDeskUtil.getInstance().getUserId());
					row.set("MODIFIEDBY",ServiceDeskUtil.getInstance().getUserId());
					row.set("CREATEDTIME",new Date().getTime());
					row.set("MODIFIEDTIME",new Date().getTime());
					dObj.addRow(row);
					ResourcesUtil.getInstance().add(dObj);
				}else{
					UpdateQueryImpl updtQueryImpl =  new UpdateQueryImpl("GlobalPersonalize");
					updtQueryImpl.setCriteria(new Criteria(Column.getColumn("GlobalPersonalize", "KEY"),"theme_settings__"+accID, 0));
					updtQueryImpl.setUpdateColumn("DATA",colors.toString());
					updtQueryImpl.setUpdateColumn("MODIFIEDTIME",System.currentTimeMillis());
					updtQueryImpl.setUpdateColumn("MODIFIEDBY",ServiceDeskUtil.getInstance().getUserId());
					ResourcesUtil.getInstance().update(updtQueryImpl);
				}
			}
			
			
		}
		return resultJson.toString();
		
		
		
	}
	
	public JSONObject getAccountBasedThemes()
	{
		ArrayList<String> tableList = new ArrayList<String>();
		tableList.add("AccountDefinition");
		tableList.add("GlobalPersonalize");
		// The cache entry is tied to AccountDefinition and GlobalPersonalize.
		JSONObject accThemeObj = (JSONObject) MSPCacheUtil.getFromCache(MSPCacheUtil.ACCOUNT_BASED_THEMES, tableList, false);
		try {
			// On a cache miss the map is rebuilt from each account's stored customization;
			// accounts with none are left out.
			if(accThemeObj==null || accThemeObj==JSONObject.NULL) {
				accThemeObj = new JSONObject();
				Set accountSet = AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet();
				for (Object accIdObj : accountSet) {
					String accId = accIdObj.toString();
					String key = "theme_settings__"+accId;
					JSONObject data = super.getUICustomization(key);
					if(data!=null && data != JSONObject.NULL) {
						accThemeObj.put(accId, data);
					}
				}
				MSPCacheUtil.addToCache(MSPCacheUtil.ACCOUNT_BASED_THEMES, accThemeObj, tableList);
			}
		} catch (Exception e) {
			// On failure the exception is only logged, and whatever was collected so far is
			// returned without being cached.
			logger.log(Level.INFO,"Exception while populating account based themes : {0}",e);
		}
		return accThemeObj;
	}
}
