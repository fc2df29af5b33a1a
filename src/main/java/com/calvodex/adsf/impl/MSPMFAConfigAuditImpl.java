/*
 * Wraps access rule updates for multi-factor authentication. An attempt to enable it is refused
 * while the utility says two-factor authentication must stay disabled. Otherwise the base update
 * runs and account-specific rules are synchronized afterwards. A single instance is created lazily
 * by getInstance.
 */
package com.calvodex.adsf.impl;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.MSPTFAUtil;

import org.json.JSONObject;

public class MSPMFAConfigAuditImpl extends MFAConfigAuditImpl
{
	public static MSPMFAConfigAuditImpl getInstance()
	{
		if(instance == null)
		{
			instance = new MSPMFAConfigAuditImpl();
		}
		return instance;
	}

	@Override
	public JSONObject updateAccessRuleSettings(final JSONObject requestObject) throws Exception
	{
		final MSPTFAUtil msptfaUtil = MSPTFAUtil.getInstance();
		// is_mfa_enabled under data.attributes is read only when disabling is required, because of
		// the short-circuit.
		if (msptfaUtil.needToDisableTFA() && requestObject.getJSONObject("data").getJSONObject("attributes").getBoolean("is_mfa_enabled"))
		{
			final JSONObject response = new JSONObject().put("status", "failure");
			final SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			// The failure message joins two localized strings for the current user, separated by
			// ". ".
			response.put("status_msg", bnd.getString("tfa.enable.failure") + ". " + bnd.getString("tfa.global.enable.failure"));
			return response;
		}

		else
		{
			// The copy is made by serializing the request before the base update. The sync
			// therefore works on the request as received, independent of anything the base call
			// does to requestObject.
			final JSONObject requestObjectCopy = new JSONObject(requestObject.toString());
			final JSONObject jsonObject = super.updateAccessRuleSettings(requestObject);
			msptfaUtil.syncAccountSpecificAccessRules(requestObjectCopy);
			return jsonObject;
		}
	}

	private static volatile MSPMFAConfigAuditImpl instance = null;

}
