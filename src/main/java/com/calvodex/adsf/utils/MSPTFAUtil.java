/*
 * Works out which two-factor authentication modes and access rule apply to each requester account,
 * and keeps account-based TFA configurations, their account mappings and the access rules behind
 * them in step. Reads go through AccTFAConfig, a cached snapshot holding the configurations, the
 * default configuration, the excluded accounts and a placeholder access rule id; user-level
 * lookups map a user to their requester account and then consult that snapshot. Writes such as
 * addTFAMappingDetails and updateTFAStatus change the AccountBasedTFAConfig and
 * TFAConfigAccountMapping rows, create or update the matching access rule and record audit
 * history. Writes that can leave nothing configured end in disableTFAForZeroEnabled, which
 * switches global TFA off. Several derived maps are cached under fixed CacheUtil keys, and those
 * key names are what tie the readers together.
 */
package com.calvodex.adsf.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.wsmfw.ids.authn.base.common.accessrule.AccessRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of SCPMSPTFAUtil that overrides handleTFADuringStartup; the no-argument
 * isTwoFactorAuthEnabled used below is inherited from that parent.
 */
public class MSPTFAUtil extends SCPMSPTFAUtil
{
	private static Logger logger = Logger.getLogger(MSPTFAUtil.class.getName());
	
	/**
	 * Shared instance returned by getInstance; it is assigned only by the static initializer.
	 */
	private static MSPTFAUtil mspTFAUtil;
	
	/**
	 * Prefers the implementation registered under the TFA_UTIL key, cast to this type. If that
	 * lookup or the cast throws, or the lookup yields null, a plain MSPTFAUtil is used instead, so
	 * getInstance never returns null.
	 */
	static
	{
		try
		{
			mspTFAUtil = (MSPTFAUtil)ServiceDeskUtil.getUtilClassInstance("TFA_UTIL", null);
		} 
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Exception in MSPTFAUtil.getInstance", ex);
		}
		if(mspTFAUtil == null)
		{
			mspTFAUtil = new MSPTFAUtil();
		}
	}
	
	public static MSPTFAUtil getInstance()
	{
		return mspTFAUtil;
	}
	
	/**
	 * Resolves the login and domain to a user id and delegates; a DataAccessException from that
	 * lookup is rethrown unchecked.
	 */
	public boolean isTwoFactorAuthEnabled(String loginName,String domain)
	{
		try 
		{
			return isTwoFactorAuthEnabled(AuthUtil.getUserId(loginName, domain));
		} 
		catch (DataAccessException e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * True only when TFA is on globally (the inherited check) and the user's requester account
	 * resolves to a non-empty mode string. Excluded accounts, and accounts with neither a mapping
	 * nor a default configuration, get null modes and so false.
	 */
	public boolean isTwoFactorAuthEnabled(Long userId)
	{
		try
		{
			if(!isTwoFactorAuthEnabled())
			{
				return false;
			}
			
			String accountModes = getTFAModesForGivenUser(userId);
			if (accountModes == null || accountModes.isEmpty())
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public String getTFAModesForGivenUser(String loginName, String domainName) throws Exception
	{
		return getTFAModesForGivenUser(AuthUtil.getUserId(loginName, domainName));
	}
	
	/**
	 * Maps the user to their requester account and reads that account's modes from the cached
	 * snapshot; the result is null for excluded or unconfigured accounts.
	 */
	public String getTFAModesForGivenUser(Long userId) throws Exception
	{
		Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
		return getTFAModesForAccount(accountId);
	}
	
	public boolean isTFAConfiguredForUser (Long userId)
	{
		try 
		{
			// A null userId falls back to the id that ServiceDeskUtil's own getUserId() reports.
			if(userId == null){
		    userId = ServiceDeskUtil.getInstance().getUserId();
			}
			return isTFAConfiguredForAccount(AccountUtil.getInstance().getRequesterAccount(userId));
		} 
		catch (Exception e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * An account counts as configured when it is not excluded and is either mapped to a snapshot
	 * configuration or covered by the default. For example, account 42 with no mapping counts as
	 * configured only while a default exists.
	 */
	public boolean isTFAConfiguredForAccount(Long accountId) throws Exception
	{
		if(accountId == null)
		{
			return false;
		}
		
		AccTFAConfig accTFAConfig = AccTFAConfig.getAccTFAConfig();
		return !accTFAConfig.excludedAccounts.contains(accountId) && (accTFAConfig.accountBasedConfig.containsKey(accountId) || accTFAConfig.defaultConfig != null);
	}
	
	/**
	 * Resolution order is the excluded list first (null), then the account's own mapping, then the
	 * default configuration, which may itself be null. A null accountId returns null before the
	 * snapshot is loaded.
	 */
	public ModeConfig getTFAModeConfigForAccount(Long accountId) throws Exception
	{
		if(accountId == null)
		{
			return null;
		}
		AccTFAConfig accTFAConfig = AccTFAConfig.getAccTFAConfig();
		
		if(accTFAConfig.excludedAccounts.contains(accountId))
		{
			logger.log(Level.INFO, "TFA excluded for given account");
			return null;
		}
		
		ModeConfig tfaModes = accTFAConfig.accountBasedConfig.get(accountId);
		if(tfaModes == null)
		{
			tfaModes = accTFAConfig.defaultConfig;
		}
		return tfaModes;
	}
	
	public String getTFAModesForAccount(Long accountId) throws Exception 
	{
		ModeConfig modeConfig = getTFAModeConfigForAccount(accountId);
		return modeConfig == null ? null : modeConfig.modes;
	}
	
	/**
	 * When no configuration applies (excluded, unmapped with no default, or no requester account),
	 * the placeholder rule's id is returned in place of null. The log records whether a
	 * configuration was found.
	 */
	public Long getAccessRuleIdForGivenUser(Long userId) throws Exception
	{
		ModeConfig modeConfig = getTFAModeConfigForAccount(AccountUtil.getInstance().getRequesterAccount(userId));
		Long accessRuleId = modeConfig != null ? modeConfig.accessRuleId : AccTFAConfig.getAccTFAConfig().disabledAccessRuleId;
		logger.log(Level.INFO,"userId: {0}, modeConfig!=null: {1}, accessRuleId: {2}", 
				new Object[]{userId, modeConfig!=null, accessRuleId});
		return accessRuleId;
	}
	
	/**
	 * One snapshot entry: the configuration's NAME, its access rule id and its comma-separated
	 * MODES string. A new instance is built for each mapped account, so entries are not shared
	 * between accounts.
	 */
	static class ModeConfig
	{		
		public String configName;
		public Long accessRuleId;
		public String modes;
		public ModeConfig(String configName, Long accessRuleId, String modes)
		{
			this.configName = configName;
			this.accessRuleId = accessRuleId;
			this.modes = modes;
		}
	}
	
	/**
	 * Snapshot of account-based TFA settings, rebuilt from the database whenever the
	 * ACC_TFA_CONFIG cache entry is missing. No code in this class changes its fields after
	 * construction, so readers see the state as of the last rebuild.
	 */
	static class AccTFAConfig
	{
		/**
		 * Account id to the configuration mapped to it. It is filled only from configuration rows
		 * not flagged ISDEFAULT.
		 */
		HashMap<Long, ModeConfig> accountBasedConfig;
		/**
		 * Configuration built from the row flagged ISDEFAULT; if several such rows are read, the
		 * last one iterated is kept.
		 */
		ModeConfig defaultConfig;
		/**
		 * Account ids taken from mapping rows that match the null-CONFIGID criterion. They are
		 * checked before any mapping or default.
		 */
		List<Long> excludedAccounts;
		/**
		 * Id of the placeholder access rule, which is returned for accounts that no configuration
		 * covers.
		 */
		Long disabledAccessRuleId;
		/**
		 * The same display name is used both to find and to create the placeholder rule, so
		 * renaming it makes the next rebuild create a new rule.
		 */
		public static final String DISABLED_ACCESS_RULE_NAME = "@@DISABLED_ACCESS_RULE@@";
		
		private AccTFAConfig(ModeConfig defaultConfig, HashMap<Long, ModeConfig> accountBasedConfig, List<Long> excludedAccounts, Long disabledAccessRuleId)
		{
			this.defaultConfig = defaultConfig;
			this.accountBasedConfig = accountBasedConfig;
			this.excludedAccounts = excludedAccounts;
			this.disabledAccessRuleId = disabledAccessRuleId;
		}
		
		/**
		 * Returns the cached snapshot or rebuilds it. One joined query reads the configurations
		 * passing the ISENABLED criterion together with their mapping rows, a second query reads
		 * the mapping rows matching the null-CONFIGID criterion, and the placeholder rule id is
		 * resolved, creating the rule if needed. Any failure surfaces as a RuntimeException.
		 */
		public static AccTFAConfig getAccTFAConfig()
		{
			try
			{
				AccTFAConfig accTFAConfig = (AccTFAConfig) CacheUtil.getFromCache("ACC_TFA_CONFIG");
				if(accTFAConfig == null)
				{
					HashMap<Long, ModeConfig> accountBasedConfig = new HashMap<Long, ModeConfig>();
					ModeConfig defaultConfig = null;
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AccountBasedTFAConfig"));
					selectQuery.addSelectColumn(Column.getColumn("AccountBasedTFAConfig", "*"));
					selectQuery.addSelectColumn(Column.getColumn("TFAConfigAccountMapping", "*"));
					selectQuery.addJoin(new Join("AccountBasedTFAConfig", "TFAConfigAccountMapping", new String[]{"ID"}, new String[]{"CONFIGID"}, 1));
					selectQuery.setCriteria(new Criteria(Column.getColumn("AccountBasedTFAConfig", "ISENABLED"), true, 0));
					DataAccessUtil dataAccessUtil = DataAccessUtil.getInstance();
					DataObject dataObject = dataAccessUtil.get(selectQuery);
					Iterator<Row> accTFAConfigRowIterator = dataObject.getRows("AccountBasedTFAConfig");
					while(accTFAConfigRowIterator.hasNext())
					{
						Row accTFAConfigRow = accTFAConfigRowIterator.next();
						String tfaModes = (String)accTFAConfigRow.getString("MODES");
						Long accessRuleId = accTFAConfigRow.getLong("ACCESS_RULE_ID");
						String configName = (String)accTFAConfigRow.getString("NAME");
						// A default row contributes no per-account entries; the continue skips any
						// mapping rows it has.
						if(accTFAConfigRow.getBoolean("ISDEFAULT"))
						{
							defaultConfig = new ModeConfig(configName, accessRuleId, tfaModes);
							continue;
						}
						// Each mapping row of this configuration maps its ACCOUNTID to the
						// configuration. An account mapped by two configurations keeps whichever
						// one is iterated last.
						dataObject.getRowsAsStream("TFAConfigAccountMapping", accTFAConfigRow).forEach(configAccMapRow -> accountBasedConfig.put(configAccMapRow.getLong("ACCOUNTID"), new ModeConfig(configName, accessRuleId, tfaModes)));
					}
					
					DataObject dobj = dataAccessUtil.get("TFAConfigAccountMapping", new Criteria(Column.getColumn("TFAConfigAccountMapping", "CONFIGID"), (Object)null, 0));
					List<Long> exclAccounts = dobj.getRowsAsStream("TFAConfigAccountMapping").map(exclRow -> (Long)exclRow.getLong("ACCOUNTID")).collect(Collectors.toList());
					logger.log(Level.INFO, "defaultConfig: {0},\nexclAccounts: {1},\naccountBasedConfig: {2}", new Object[]{defaultConfig, exclAccounts, accountBasedConfig});
					accTFAConfig = new AccTFAConfig(defaultConfig, accountBasedConfig, exclAccounts, getDisabledAccessRuleId());
					// The entry is stored together with the three tables it is derived from,
					// including the access-rule table, because the placeholder id is read from
					// there.
					CacheUtil.addToCache("ACC_TFA_CONFIG", accTFAConfig, Arrays.asList("AccountBasedTFAConfig", "TFAConfigAccountMapping", "IDSFwEndpointAccessRule"));
				}
				return accTFAConfig;
			}
			catch(Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}
		
		/**
		 * Looks the placeholder rule up by display name. If it is absent, the rule is created with
		 * a fixed set of authentication settings, TFA_GOOGLE_AUTHENTICATOR as its only factor and
		 * saveTwoFactorModeConfig as its only resource.
		 */
		private static Long getDisabledAccessRuleId() throws Exception
		{
			Long disabledAccessRuleId = (Long) DBUtilities.getInstance().getResultObject("IDSFwEndpointAccessRule", new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "DISPLAY_NAME"), DISABLED_ACCESS_RULE_NAME, 0), "ACCESS_RULE_ID");
			if(disabledAccessRuleId == null)
			{	
				JSONObject accessRuleDetails = new JSONObject();
				accessRuleDetails.put("DISPLAY_NAME", DISABLED_ACCESS_RULE_NAME);
				accessRuleDetails.put("PRIORITY", 8);
				accessRuleDetails.put("IS_ENABLED", true);
				// Flag 2 is not the value 3 that isMFAEnabled reads as on, so the placeholder rule
				// reports MFA off when consulted.
				accessRuleDetails.put("ACCESS_TYPE_FLAG", 2);
				accessRuleDetails.put("DESCRIPTION", "Disabled Access Rule which we intend to return for tfa excluded accounts");
				//Authentication Settings
				JSONObject authnSettings = new JSONObject();
				authnSettings.put("IS_MFA_TRUST_ALLOWED", false);
				authnSettings.put("MFA_TRUST_PERIOD", 5);
				authnSettings.put("MFA_TRUST_PERIOD_UNIT_TYPE", 2);
				authnSettings.put("MFA_NO_OF_FACTORS", 1);
				authnSettings.put("ACTION_NOT_ENROLLED", 1);
				authnSettings.put("ACTION_PARTIALLY_ENROLLED", 2);
				authnSettings.put("TXN_SESSION_TIMEOUT", 300);
				authnSettings.put("TXN_IDLE_TIMEOUT", 120);
				authnSettings.put("AUTHN_TOKEN_TIMEOUT", 1);
				authnSettings.put("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 2);
				JSONArray authnFactorConfigs = new JSONArray();
				JSONObject authConfJson = new JSONObject();
				authConfJson.put("AUTHN_FACTOR_CONFIG_ID", MFAMigrationHandler.getAuthnFactorConfigId("TFA_GOOGLE_AUTHENTICATOR"));
				authConfJson.put("IS_MANDATORY", false);
				authConfJson.put("VERIFICATION_ORDER", 9);
				authnFactorConfigs.put(authConfJson);
				
				accessRuleDetails.put("AUTHN_SETTINGS", authnSettings);
				accessRuleDetails.put("AUTHN_CONFIG_DETAILS", authnFactorConfigs);
				accessRuleDetails.put("RESOURCE_DETAILS", new JSONArray().put(new JSONObject().put("RESOURCE_NAME", "saveTwoFactorModeConfig")));
				// Created under the same IdentityServer and SensitiveResources pair that
				// addOrUpdateAccessRule uses for configuration rules.
				disabledAccessRuleId = AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", accessRuleDetails);
			}
			return disabledAccessRuleId;
		}
	}
	
	/**
	 * Replaces the response's data array with only the entries whose id equals the global MFA
	 * access rule id from MFAConfigurationUtil. If no entry matches, data becomes an empty array.
	 */
	public void retainDefaultAccessRuleOnlyForMSP(JSONObject mfaResponse)
	{
		JSONArray newDataArr = new JSONArray(1);
		mfaResponse.getJSONArray("data").forEach(accessRuleObj -> {
			JSONObject accessRuleJSON = (JSONObject) accessRuleObj;
			Long accessRuleId = accessRuleJSON.getLong("id");
			if(accessRuleId.equals(MFAConfigurationUtil.getAccessRuleID()))
			{
				newDataArr.put(accessRuleJSON);
			}
		});
		mfaResponse.put("data", newDataArr);
	}
	
    /**
     * Converts the user's comma-separated mode names to provider ids, running one
     * ADSTFAProviderModes query per name; a name with no provider row adds null. The names are
     * split on commas without trimming.
     */
    public List<Long> getEnabledTFAModes(String loginName, String domainName, JSONObject tfaUserDetails) throws Exception
    {
    	String modesList = getTFAModesForGivenUser(loginName, domainName);
    	logger.log(Level.FINE,"modesList : {0}", modesList);
    	List<Long> tfaModes = new ArrayList<Long>();
    
    	Arrays.stream(modesList.split(",")).forEach(modeName -> {
    		try {
    			tfaModes.add(getTwoFactorAuthProviderID(modeName));
    		    }
    			catch(Exception e)
    		    {	
    			throw new RuntimeException(e);
    		}
    	});
    	
    	// If the user's enrolled factor is not among the allowed ids, the enrollment for that
    	// login and domain is deleted. For example, modes with ids 5 and 7 and a PAMMODULE_ID of 9
    	// trigger the deletion.
    	if(tfaUserDetails.has("PAMMODULE_ID"))
    	{
    		Long enrolledFactor = tfaUserDetails.getLong("PAMMODULE_ID");
    		if(!tfaModes.contains(enrolledFactor))
    		{
    			logger.log(Level.INFO, "Deleting User Enrollment since the enrolled mode is no longer associated with the user's account.");
    			Criteria userCrit = new Criteria(Column.getColumn("AaaLogin","NAME"), loginName, 0);
        		userCrit = userCrit.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, 0));
        		ADSTwoFactorHandler.deleteUserEnrollment(userCrit);
    		}
    	}
    	logger.log(Level.FINE,"tfaModes : {0}", tfaModes.toString());
		return tfaModes;
    }
	
	/**
	 * Tests the account's mode string with String.contains. Any exception, including the one
	 * raised when the account has no modes, is logged and answered with false.
	 */
	public boolean isTfaModeEnabledForUser(String loginName, String domainName, String tfaModeName)
	{
		try
		{
			return getTFAModesForGivenUser(loginName, domainName).contains(tfaModeName);
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Exception in isTfaModeEnabledForUser: ", ex);
		}
		return false;
	}
	
	/**
	 * Returns nothing but edits the caller's array in place, dropping providers whose
	 * PAM_MODULE_NAME does not occur in the user's mode string. On failure the array is left as
	 * processed so far and the error is logged.
	 */
	public void getModifiedTFAConfig(String loginName, String domainName, JSONArray tfaProvidersList)
	{
		try
		{
			String enabledSecondFactors = getTFAModesForGivenUser(loginName, domainName);
			int arrLen = tfaProvidersList.length();
			// iterate backwards so that removals do not shift the entries yet to be checked
			for(int itr=arrLen-1;itr>=0 ; itr--)
			{
				if(!enabledSecondFactors.contains(tfaProvidersList.getJSONObject(itr).getString("PAM_MODULE_NAME")))
				{
					tfaProvidersList.remove(itr);
				}
			}
			logger.log(Level.FINE,"tfaProvidersList: {0}",tfaProvidersList);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in getModifiedTFAConfig : ", ex);
		}
	}
	
	/**
	 * Returns the snapshot's own list, so every caller shares the same instance.
	 */
	public List getExcludedAccounts() throws Exception
	{
		return AccTFAConfig.getAccTFAConfig().excludedAccounts;
	}
	
	/**
	 * Runs at startup. It re-applies enablement, passing true, for every mode row in
	 * ADSTFAProviderModes, then switches global TFA off if no configuration is usable, then loads
	 * the snapshot if nothing has cached it yet.
	 */
	@Override
	public void handleTFADuringStartup()
	{
		try
		{
			DataAccessUtil.getInstance().get("ADSTFAProviderModes", (Criteria)null).getRowsAsStream("ADSTFAProviderModes").forEach(tfaModeRow -> {
				MFAMigrationHandler.handleTFAModeEnableDisable((String) tfaModeRow.getString("MODE_NAME"), true);
			});
			disableTFAForZeroEnabled();
			AccTFAConfig.getAccTFAConfig();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Pushes one set of settings from a payload's data.attributes to the access rule of every
	 * AccountBasedTFAConfig row, whatever the row's enabled or default state. ACCESS_TYPE_FLAG
	 * becomes 3 when is_mfa_enabled is true and 2 otherwise; authentication settings and resources
	 * are sent only in the first case.
	 */
	public void syncAccountSpecificAccessRules(JSONObject accessRuleJSON) throws Exception
	{
		JSONObject attrJSON = accessRuleJSON.getJSONObject("data").getJSONObject("attributes");
		JSONObject accessRuleDetails = new JSONObject();
		boolean isMFAEnabled = attrJSON.optBoolean("is_mfa_enabled");
		accessRuleDetails.put("ACCESS_TYPE_FLAG", isMFAEnabled ? 3 : 2);
		if(isMFAEnabled)
		{
			JSONObject authnSettings = new JSONObject();
			boolean isMFATrustEnabled = attrJSON.optBoolean("is_mfa_trust_allowed");
			authnSettings.put("IS_MFA_TRUST_ALLOWED", isMFATrustEnabled);
			// action_not_enrolled is required once MFA is on, because getInt throws if the key is
			// absent.
			authnSettings.put("ACTION_NOT_ENROLLED", attrJSON.getInt("action_not_enrolled"));
			// Trust period and unit are read, and required, only when trust is allowed; otherwise
			// they are left out of the settings.
			if(isMFATrustEnabled)
			{
				authnSettings.put("MFA_TRUST_PERIOD", attrJSON.getInt("mfa_trust_period"));
				authnSettings.put("MFA_TRUST_PERIOD_UNIT_TYPE", attrJSON.getInt("mfa_trust_period_unit_type"));
			}
			accessRuleDetails.put("AUTHN_SETTINGS", authnSettings);
			
			// resource config
			JSONArray resourceNameArr = attrJSON.optJSONArray("resources"); 
			// When resources is absent, no RESOURCE_DETAILS key is sent. Otherwise the names,
			// including the three system resources appended here, are reshaped into RESOURCE_NAME
			// objects.
			if(resourceNameArr != null)
			{
				resourceNameArr.put("saveTwoFactorModeConfig"); // for system specific resources, we need to configure it forcefully.
				resourceNameArr.put("saveAdminConfigTFA");
				resourceNameArr.put("deleteEnrolledUsers");
				JSONArray resourceJSONArr = new JSONArray();
				resourceNameArr.forEach(resourceName -> resourceJSONArr.put(new JSONObject().put("RESOURCE_NAME", resourceName)));
				accessRuleDetails.put("RESOURCE_DETAILS", resourceJSONArr);
			}
		}
		// A failure on any row stops the remaining rows with a RuntimeException; rules already
		// updated stay updated.
		DataAccessUtil.getInstance().get("AccountBasedTFAConfig", (Criteria) null).getRowsAsStream("AccountBasedTFAConfig").forEach(accTfaConfigRow -> {
			try 
			{
				Long accessRuleId = (Long) accTfaConfigRow.getLong("ACCESS_RULE_ID");
				AccessRuleUtil.updateAccessRule(accessRuleId, accessRuleDetails);
			}
			catch (Exception e) 
			{
				throw new RuntimeException(e);
			}
		});
	}
	
	/**
	 * Builds a configuration's access rule by fetching the global MFA rule as a template, renaming
	 * it and stripping the ids that tie its settings and resources to the template. Its factors
	 * are replaced with one per mode, in the given order. A null accessRuleId creates a new rule
	 * and stores its id on tfaRow; otherwise the existing rule is updated.
	 */
	public void addOrUpdateAccessRule(Long accessRuleId, String name, boolean isEnabled, String modes, Row tfaRow) throws Exception
	{
		Long defaultAccessRuleId = MFAConfigurationUtil.getAccessRuleID();
		JSONObject accessRuleDetails = AccessRuleUtil.getAccessRule(defaultAccessRuleId); // clone default mfa access rule;
		accessRuleDetails.put("DISPLAY_NAME", name);
		accessRuleDetails.put("DESCRIPTION", "To support Account based TFA");
		// A disabled configuration gets flag 2; an enabled one keeps whatever flag the template
		// carries.
		if(!isEnabled)
		{
			accessRuleDetails.put("ACCESS_TYPE_FLAG", 2);
		}
		
		JSONObject authnSettingsJSON = accessRuleDetails.getJSONObject("AUTHN_SETTINGS");
		// These ids are stripped so the copied settings do not carry the template's identifiers
		// into the new or updated rule.
		authnSettingsJSON.remove("ENDPOINT_ACCESS_RULE_ID");
		authnSettingsJSON.remove("AUTHN_SETTINGS_ID");
		
		// authn factor setup
		JSONArray authnFactorConfigs = new JSONArray();
		// An AtomicInteger is used because the lambda cannot reassign a local counter.
		// incrementAndGet gives 1 to the first mode, so modes
		// "TFA_MAIL_AUTHENTICATOR,TFA_GOOGLE_AUTHENTICATOR" get VERIFICATION_ORDER 1 and 2.
		AtomicInteger verificationOrderIndex = new AtomicInteger();
		Arrays.stream(modes.split(",")).forEach(modeName -> {
			try 
			{
				JSONObject authConfJson = new JSONObject();
				authConfJson.put("AUTHN_FACTOR_CONFIG_ID", MFAMigrationHandler.getAuthnFactorConfigId(modeName));
				authConfJson.put("IS_MANDATORY", false);
				authConfJson.put("VERIFICATION_ORDER", verificationOrderIndex.incrementAndGet());
				authnFactorConfigs.put(authConfJson);
			}
			catch (Exception e) 
			{
				throw new RuntimeException(e);
			}
		});
		
		accessRuleDetails.put("AUTHN_CONFIG_DETAILS", authnFactorConfigs);
		
		// The template lists resources under RESOURCES. They are moved to RESOURCE_DETAILS, the
		// key the other rule payloads in this class use, with the per-rule ids removed from each
		// entry.
		JSONArray resourceArr = (JSONArray)accessRuleDetails.remove("RESOURCES");
		resourceArr.forEach(resourceObj -> {
			JSONObject resourceJSON = (JSONObject) resourceObj;
			resourceJSON.remove("UNIQUE_ID");
			resourceJSON.remove("ENDPOINT_ACCESS_RULE_ID");
		});
		accessRuleDetails.put("RESOURCE_DETAILS", resourceArr);
		
		// removing authn factor config
		accessRuleDetails.remove("AUTHN_FACTOR_CONFIG_LIST");
		accessRuleDetails.remove("ACCESS_RULE_ID");
		
		if(accessRuleId == null)
		{
			accessRuleId = AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", accessRuleDetails);
			tfaRow.set("ACCESS_RULE_ID", accessRuleId); // make sure the caller invokes update row method for this to take affect
		}
		else
		{
			AccessRuleUtil.updateAccessRule(accessRuleId, accessRuleDetails);
		}
	}
	
	/**
	 * Adds a configuration (null tfaConfigId) or updates one, from a JSON with NAME, ISDEFAULT,
	 * ISENABLED, MODES and optional comma-separated ACCOUNTS. It then rewrites the configuration's
	 * account mappings and returns its id. The access rule is set up before the row is saved, so a
	 * new row is inserted with ACCESS_RULE_ID already filled in. An account value of -1 becomes a
	 * mapping row with a null ACCOUNTID.
	 */
	public Long addTFAMappingDetails(JSONObject tfa, Long tfaConfigId) throws Exception
	{
		logger.log(Level.INFO, "Saving TFA Configuration");
		DataObject tfaDO = null;
		Row tfaRow = null;
		Row mappingRow = null;
		boolean isAdd = true;
		boolean wasDefault = false;
		if (tfaConfigId != null)
		{
			logger.log(Level.INFO, "Going to update the TFA configuration");
			Criteria crit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ID"), tfaConfigId, 0);
			tfaDO = DataAccessUtil.getInstance().get("AccountBasedTFAConfig", crit);
			tfaRow = tfaDO.getRow("AccountBasedTFAConfig");
			// Remembered so the mapping branch below can tell a change of default status from a
			// plain edit.
			wasDefault = (Boolean) tfaRow.get("ISDEFAULT");
			logger.log(Level.INFO, "wasDefault== " + wasDefault);
			isAdd = false;
		} 
		else
		{
			logger.log(Level.INFO, "Going to add the TFA configuration");
			tfaRow = new Row("AccountBasedTFAConfig");
			tfaDO = ResourcesUtil.getInstance().constructDataObject();
		}
		String name = (String) tfa.get("NAME");
		if (name != null)
		{
			tfaRow.set("NAME", name);
		}

		// ISDEFAULT and ISENABLED are required; JSONObject.get throws when either is missing.
		boolean isDefault = (boolean) tfa.get("ISDEFAULT");
		boolean isEnabled = (boolean) tfa.get("ISENABLED");

		tfaRow.set("ISDEFAULT", isDefault);
		tfaRow.set("ISENABLED", isEnabled);
		String modes = (String) tfa.get("MODES");
		tfaRow.set("MODES", modes);
		// update access rule
		addOrUpdateAccessRule(tfaRow.getLong("ACCESS_RULE_ID"), name, isEnabled, modes, tfaRow);
		
		String associatedAccounts = null;
		associatedAccounts = (String) tfa.opt("ACCOUNTS");

		Criteria defaultCrit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ISDEFAULT"), true, 0);
		// The current default row is read before this row is saved, so the result cannot reflect
		// this row's new ISDEFAULT value.
		DataObject previousDefaultDO = DataAccessUtil.getInstance().get("AccountBasedTFAConfig", defaultCrit);

		if (isAdd)
		{
			tfaDO.addRow(tfaRow);
			ResourcesUtil.getInstance().add(tfaDO);
			// The new id is read back from the data object after add, which relies on add filling
			// in the generated ID.
			tfaConfigId = (Long) tfaDO.getFirstRow("AccountBasedTFAConfig").get("ID");
		} 
		else
		{
			tfaDO.updateRow(tfaRow);
			ResourcesUtil.getInstance().update(tfaDO);
		}

		// A fresh data object collects the new mapping rows. It is written at the end, as an add
		// for new configurations and as an update otherwise.
		tfaDO = ResourcesUtil.getInstance().constructDataObject();

		// For a new configuration with accounts, each listed account gets a mapping to this
		// configuration. Existing rows matched by an ACCOUNTID criterion over the same ids are
		// deleted before the new mappings are written. For example, ACCOUNTS "3,-1" yields a row
		// for account 3 and a row with a null account.
		if (isAdd && associatedAccounts != null)
		{
			String[] accountArr = associatedAccounts.split(",");
			List accountList = new ArrayList();
			for (int i = 0; i < accountArr.length; i++)
			{
				Long accountId = Long.parseLong(accountArr[i]);
				Row accountRow = new Row("TFAConfigAccountMapping");
				if(accountId == -1)
				{
					accountId = null;
				}
				accountRow.set("CONFIGID", tfaConfigId);
				accountRow.set("ACCOUNTID", accountId);
				tfaDO.addRow(accountRow);
				accountList.add(accountId);
			}
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TFAConfigAccountMapping", "ACCOUNTID"), accountList.toArray(), 8));
		} 
		else
		{
			// Runs for every update and for a new configuration without ACCOUNTS. Mappings are
			// rewritten only when the configuration is non-default or its default flag changed; an
			// unchanged default keeps its mappings.
			Row prevDefaultRow = null;
			if (!previousDefaultDO.isEmpty())
			{
				prevDefaultRow = previousDefaultDO.getRow("AccountBasedTFAConfig");
			}
			if (wasDefault != isDefault || !isDefault)
			{
				// When a configuration becomes default, its own mappings are dropped, because the
				// default covers accounts without a mapping. The earlier default row, if one was
				// found, is set to non-default and disabled.
				if (isDefault)
				{
					// Make removing the configuration if it exists;

					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TFAConfigAccountMapping", "CONFIGID"), tfaConfigId, 0));
					if (prevDefaultRow != null)
					{
						prevDefaultRow.set("ISDEFAULT", false);
						prevDefaultRow.set("ISENABLED", false);
						previousDefaultDO.updateRow(prevDefaultRow);
						ResourcesUtil.getInstance().update(previousDefaultDO);
					}
				} 
				else
				{
					// A non-default configuration needs accounts, so a missing ACCOUNTS value is
					// rejected here.
					if(associatedAccounts == null)
					{
						throw new ServiceDeskException("Account should not be null");
					}
					// Make removing the configuration if it exists;
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TFAConfigAccountMapping", "CONFIGID"), tfaConfigId, 0));
					String[] accountArr = associatedAccounts.split(",");
					List accountList = new ArrayList();
					for (int i = 0; i < accountArr.length; i++)
					{
						Row accountRow = new Row("TFAConfigAccountMapping");
						Long accountId = Long.parseLong(accountArr[i]);
						if(accountId == -1)
						{
							accountId = null;
						}
						accountRow.set("CONFIGID", tfaConfigId);
						accountRow.set("ACCOUNTID", accountId);
						tfaDO.addRow(accountRow);
						accountList.add(accountArr[i]);
					}
					// After the configuration's own mappings are cleared, other rows matched by
					// the ACCOUNTID criterion over the listed ids are deleted, before the
					// collected rows are written below.
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TFAConfigAccountMapping", "ACCOUNTID"), accountList.toArray(), 8));
				}
			}
		}

		if (isAdd)
		{
			if (tfaDO != null)
			{
				ResourcesUtil.getInstance().add(tfaDO);
			}

		} 
		else
		{
			ResourcesUtil.getInstance().update(tfaDO);
		}
		// Disables non-default configurations left with a null-account mapping, then switches
		// global TFA off if nothing usable remains.
		disableTFAWithOutAccountAssociation();
		return tfaConfigId;
	}
	
	/**
	 * Reads the rule's ACCESS_TYPE_FLAG, treating a missing flag as 2, and reports MFA on only for
	 * 3.
	 */
	public boolean isMFAEnabled(Long accessRuleId)
	{
		try
		{
			JSONObject accessRuleJSON = AccessRuleUtil.getAccessRule(accessRuleId);
			logger.log(Level.FINE, "accessRuleJSON: {0}", accessRuleJSON);
			return accessRuleJSON.optLong("ACCESS_TYPE_FLAG", 2) == 3;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Goes from login to user id, to requester account, to the applicable rule id (possibly the
	 * placeholder rule), then asks whether that rule has MFA on.
	 */
	public boolean isMFAConfiguredForAnyModule(String loginName, String domainName)
	{
		try
		{
			return isMFAEnabled(getAccessRuleIdForGivenUser(AuthUtil.getUserId(loginName, domainName)));
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Selects configurations matching the null-ACCOUNTID and non-default criteria over the joined
	 * mapping rows and sets ISENABLED false on each. The update call runs even when nothing
	 * matched, and the global switch is checked afterwards.
	 */
	public void disableTFAWithOutAccountAssociation() throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountBasedTFAConfig"));
		Join join = new Join("AccountBasedTFAConfig", "TFAConfigAccountMapping", new String[] { "ID" },
				new String[] { "CONFIGID" }, 1); 
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("AccountBasedTFAConfig", "*"));
		sql.addSelectColumn(Column.getColumn("TFAConfigAccountMapping", "ACCOUNTID"));

		Criteria crit = new Criteria(Column.getColumn("TFAConfigAccountMapping", "ACCOUNTID"), null, 0);

		Criteria notDefaultCrit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ISDEFAULT"), false, 0);
		crit = crit.and(notDefaultCrit);

		sql.setCriteria(crit);
		DataObject dataObject = ResourcesUtil.getInstance().get(sql);
		List tempList = new ArrayList();

		if (!dataObject.isEmpty())
		{
			Iterator iter = dataObject.getRows("AccountBasedTFAConfig");
			while (iter.hasNext())
			{
				Row tfaRow = (Row) iter.next();
				tfaRow.set("ISENABLED", false);
				dataObject.updateRow(tfaRow);
			}
		}
		ResourcesUtil.getInstance().update(dataObject);
		disableTFAForZeroEnabled();
	}
	
	/**
	 * Returns PROVIDER_ID from the first ADSTFAProviderModes row for this MODE_NAME, or null when
	 * no row exists.
	 */
	public Long getTwoFactorAuthProviderID(String modeName) throws Exception
    {
		Long modeId = null;
		SelectQuery sq = new SelectQueryImpl(new Table("ADSTFAProviderModes"));
		sq.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"),modeName, 0));
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		if(!dObject.isEmpty())
		{
			modeId = (Long)dObject.getRow("ADSTFAProviderModes").get("PROVIDER_ID"); 
		}
		return modeId;
	}
	
	/**
	 * Reads one configuration and its mapping rows into a JSON for display. The scalar fields are
	 * left out if the id matches no row. ACCOUNTS is an array of MSPSamlUtil account objects, one
	 * per mapping row. MODES goes through String.valueOf, so a null column becomes the text
	 * "null".
	 */
	public JSONObject getTFAProperties(long tfaID) throws Exception
	{
		logger.log(Level.INFO, "Going to get TFA properties");
		JSONObject tfa = new JSONObject();
		DataObject tfaDO = null;
		DataObject tfaMappingDO = null;
		
		Criteria tfaCrit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ID"), tfaID, 0);
		Criteria mappingCrit = new Criteria(Column.getColumn("TFAConfigAccountMapping", "CONFIGID"), tfaID, 0);
		
		tfaDO = DataAccessUtil.getInstance().get("AccountBasedTFAConfig", tfaCrit);
		tfaMappingDO = DataAccessUtil.getInstance().get("TFAConfigAccountMapping", mappingCrit);
		
		if (!tfaDO.isEmpty())
		{
			Row tfaRow = tfaDO.getRow("AccountBasedTFAConfig");
			if (tfaRow != null)
			{
				tfa.put("ID", (Long) tfaRow.get("ID"));
				tfa.put("NAME", (String) tfaRow.get("NAME"));
				tfa.put("ISENABLED", (Boolean) tfaRow.get("ISENABLED"));
				tfa.put("ISDEFAULT", (Boolean) tfaRow.get("ISDEFAULT"));
				tfa.put("MODES", String.valueOf(tfaRow.get("MODES")));
			}
		}

		ArrayList assoAccounts = new ArrayList();
		if (!tfaMappingDO.isEmpty())
		{
			Iterator<Row> exclItr = tfaMappingDO.getRows("TFAConfigAccountMapping");
			while (exclItr.hasNext())
			{
				Row row = exclItr.next();
				assoAccounts.add(row.get("ACCOUNTID"));
			}
		}
		JSONArray accountsJson = new JSONArray();
		if (assoAccounts != null)
		{
			for (int i = 0; i < assoAccounts.size(); i++)
			{
				Long accountId = (Long) assoAccounts.get(i);
				JSONObject accountJson = MSPSamlUtil.getInstance().getAccountJSON(accountId);
				accountsJson.put(accountJson);
			}
		}
		tfa.put("ACCOUNTS", accountsJson);
		logger.log(Level.FINE,"TFA properties are :: {0}", tfa);
		return tfa;
	}
	
	/**
	 * Variant for the edit page: the same fields, but NAME also goes through String.valueOf, and
	 * ACCOUNTS is a comma-joined id string such as "3,7", or an empty string when there are no
	 * mappings. Any failure is logged and answered with null.
	 */
	public JSONObject getTFAPropertiesforEdit(long tfaID)
	{
		logger.log(Level.INFO, "Going to get TFA properties");
		JSONObject tfa = new JSONObject();
		DataObject tfaDO = null;
		DataObject tfaMappingDO = null;
		try
		{
			Criteria tfaCrit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ID"), tfaID, 0);
			Criteria mappingCrit = new Criteria(Column.getColumn("TFAConfigAccountMapping", "CONFIGID"), tfaID, 0);

			tfaDO = DataAccessUtil.getInstance().get("AccountBasedTFAConfig", tfaCrit);
			tfaMappingDO = DataAccessUtil.getInstance().get("TFAConfigAccountMapping", mappingCrit);

			if (!tfaDO.isEmpty())
			{
				Row tfaRow = tfaDO.getRow("AccountBasedTFAConfig");
				if (tfaRow != null)
				{
					tfa.put("ID", (Long) tfaRow.get("ID"));
					tfa.put("NAME", String.valueOf(tfaRow.get("NAME")));
					tfa.put("ISENABLED", (Boolean) tfaRow.get("ISENABLED"));
					tfa.put("ISDEFAULT", (Boolean) tfaRow.get("ISDEFAULT"));
					tfa.put("MODES", String.valueOf(tfaRow.get("MODES")));
				}
			}

			String associatedAccounts = "";
			if (!tfaMappingDO.isEmpty())
			{
				Iterator<Row> exclItr = tfaMappingDO.getRows("TFAConfigAccountMapping");
				// The first id is taken separately so the loop can prefix each following id with a
				// comma. updateTFAStatus relies on the empty-string case to detect a configuration
				// with no accounts.
				associatedAccounts = ((Long) exclItr.next().get("ACCOUNTID")).toString();
				while (exclItr.hasNext())
				{
					Row row = exclItr.next();
					associatedAccounts = associatedAccounts + "," + row.get("ACCOUNTID");
				}
				if (associatedAccounts != null)
				{
					tfa.put("ACCOUNTS", associatedAccounts);
				}
			} 
			else
			{
				tfa.put("ACCOUNTS", associatedAccounts);
			}
			logger.log(Level.INFO, "TFA properties are for Edit/View page::" + tfa);
			return tfa;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.SEVERE, "Exception while getting details of TFA configuration");
		}
		return null;
	}
	
	/**
	 * Turns a comma-separated id string into account names joined the same way; "3,7" becomes the
	 * name of 3, a comma, then the name of 7. Null or empty input gives an empty string, and a
	 * non-numeric id makes parseLong throw.
	 */
	public String getAssociatedAccountNames(String accountids) throws Exception
	{
		
		if(accountids == null || accountids.isEmpty())
		{
			return "";
		}
		if (accountids.indexOf(",") == -1)
		{
			return AccountUtil.getInstance().getAccountName(Long.parseLong(accountids));
		} 
		else
		{
			String[] accountidArr = accountids.split(",");
			String associatedAccountNames = AccountUtil.getInstance().getAccountName(Long.parseLong(accountidArr[0]));
			for (int i = 1; i < accountidArr.length; i++)
			{
				associatedAccountNames = associatedAccountNames + ",";
				associatedAccountNames = associatedAccountNames + AccountUtil.getInstance().getAccountName(Long.parseLong(accountidArr[i]));
			}
			logger.log(Level.INFO, "Printing accids and accnames" + accountids + "---" + associatedAccountNames);
			return associatedAccountNames;
		}
	}
	
	/**
	 * Maps the three known internal mode names to titles from the current user's resource bundle;
	 * any other name is returned unchanged.
	 */
	public String getDisplayNameFromMode(String mode) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if ("TFA_MAIL_AUTHENTICATOR".equals(mode))
		{
			return bnd.getString("ads.login.twofactor.user_email_auth_title");
		} 
		else if ("TFA_GOOGLE_AUTHENTICATOR".equals(mode))
		{
			return bnd.getString("ads.login.twofactor.user_google_auth_title");
		} 
		else if ("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equals(mode))
		{
			return bnd.getString("ads.admin.logon_settings.tfa.backup_verification_code");
		}
		else
		{
			return mode;
		}
	}
	
	/**
	 * Applies getDisplayNameFromMode to each comma-separated entry and joins the results with
	 * commas again, keeping their order.
	 */
	public String getModes(String internalModes) throws Exception
	{
		if (internalModes.indexOf(",") == -1)
		{
			return getDisplayNameFromMode(internalModes);
		} 
		else
		{
			String[] modeArr = internalModes.split(",");
			String displayName = getDisplayNameFromMode(modeArr[0]);
			for (int i = 1; i < modeArr.length; i++)
			{
				displayName = displayName + "," + getDisplayNameFromMode(modeArr[i]);
			}
			return displayName;
		}
	}

	
	/**
	 * Writes one admin audit entry under module account_tfa. Both JSONs present means edit, only
	 * the old one means delete, and only the new one means add. For an edit, each of the five
	 * fields present in both and different adds a FieldDiff, with accounts and modes shown as
	 * names rather than ids; the leading tfa_configuration diff carries the new NAME in both edit
	 * and add.
	 */
	public void addHistory(JSONObject oldJSON, JSONObject newJSON) throws Exception
	{
		logger.log(Level.INFO, "Adding TFA History");
		HashMap<String, Object> paramMap = new HashMap();
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList();
		paramMap.put("module", "account_tfa");

		if (oldJSON != null)
		{
			if (newJSON != null)// update
			{
				paramMap.put("entityId", newJSON.getLong("ID"));
				paramMap.put("operation", "edit");
				fieldDiffArrayList.add(new FieldDiff("tfa_configuration", null, newJSON.getString("NAME")));

				if (newJSON.has("NAME") && oldJSON.has("NAME") && !newJSON.getString("NAME").equals(oldJSON.getString("NAME")))
				{
					fieldDiffArrayList.add(new FieldDiff("name", oldJSON.getString("NAME"), newJSON.getString("NAME")));
				}
				if (newJSON.has("ISDEFAULT") && oldJSON.has("ISDEFAULT") && newJSON.getBoolean("ISDEFAULT") != oldJSON.getBoolean("ISDEFAULT"))
				{
					fieldDiffArrayList.add(new FieldDiff("isdefault", Boolean.valueOf(oldJSON.getBoolean("ISDEFAULT")), Boolean.valueOf(newJSON.getBoolean("ISDEFAULT"))));
				}
				if (newJSON.has("ISENABLED") && oldJSON.has("ISENABLED") && newJSON.getBoolean("ISENABLED") != oldJSON.getBoolean("ISENABLED"))
				{	
					fieldDiffArrayList.add(new FieldDiff("isenabled", Boolean.valueOf(oldJSON.getBoolean("ISENABLED")), Boolean.valueOf(newJSON.getBoolean("ISENABLED"))));
				}
				if (newJSON.has("ACCOUNTS") && oldJSON.has("ACCOUNTS") && !newJSON.getString("ACCOUNTS").equals(oldJSON.getString("ACCOUNTS")))
				{
					fieldDiffArrayList.add(new FieldDiff("associated_accounts", getAssociatedAccountNames(oldJSON.getString("ACCOUNTS")), getAssociatedAccountNames(newJSON.getString("ACCOUNTS"))));
				}
				if (newJSON.has("MODES") && oldJSON.has("MODES") && !newJSON.getString("MODES").equals(oldJSON.getString("MODES")))
				{
					logger.log(Level.INFO," newmodes diff updateee === ");
					fieldDiffArrayList.add(new FieldDiff("modes", getModes(oldJSON.getString("MODES")), getModes(newJSON.getString("MODES"))));
				}
			} 
			else
			// delete
			{
				paramMap.put("entityId", oldJSON.getLong("ID"));
				paramMap.put("operation", "delete");
				paramMap.put("previousValue", oldJSON.getString("NAME"));
				fieldDiffArrayList.add(new FieldDiff("name", oldJSON.getString("NAME"), null));
			}

		} 
		else
		// add
		{
			paramMap.put("entityId", newJSON.getLong("ID"));
			paramMap.put("operation", "add");
			paramMap.put("currentValue", newJSON.getString("NAME"));
			fieldDiffArrayList.add(new FieldDiff("tfa_configuration", null, newJSON.getString("NAME")));
		}
		if (fieldDiffArrayList.size() > 0)
		{
			try
			{
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		
	}
	
	/**
	 * Returns the NAME of the configuration row with this id, read through ResourcesUtil.
	 */
	public String getTFAConfigName(Long tfaId) throws Exception
	{
		Criteria tfa_crit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ID"), tfaId, 0);
		DataObject dob = ResourcesUtil.getInstance().get("AccountBasedTFAConfig", tfa_crit);
		return dob.getFirstRow("AccountBasedTFAConfig").getString("NAME");
	}
	
	/**
	 * Checks a JSON array of account ids against existing assignments and returns the conflicts,
	 * grouped by the configuration that holds each account. When editing (id given), the
	 * configuration's own accounts are discounted; when adding, the excluded accounts are;
	 * accounts under the default are always discounted. Each remaining account goes under its
	 * mapped configuration, or under id -1 with the excluded-accounts label when it is unmapped.
	 * For example, editing config 12 with [3,5,7], where 3 is 12's, 5 is mapped to 20 and 7 is
	 * absent from the account map, gives groups 20 and -1.
	 */
	public JSONArray validateAccounts(Long id, String accounts, SDResourceBundle bnd) throws Exception
	{
		JSONArray returnJson = new JSONArray();
		if (accounts == null || accounts.trim().isEmpty())
		{
			return returnJson;
		}
		JSONArray accArray = new JSONArray(accounts);
		List<Long> accList = new ArrayList<Long>();
		for (int i = 0; i < accArray.length(); i++)
		{
			// optLong gives 0 for entries that are not numbers, so such entries are checked as
			// account 0.
			Long accountId = accArray.optLong(i);
			accList.add(accountId);
		}
		if (id != null)
		{
			List accountTFAList = getAccountsForTFA(id);
			if (accountTFAList != null)
			{
				accList.removeAll(accountTFAList);
			}
		} 
		else
		{
			List exclAccounts = getExcludedAccounts();
			if (exclAccounts != null)
			{
				accList.removeAll(getExcludedAccounts());
			}
		}
		accList.removeAll(getAccountsForDefault());

		if (accList.isEmpty())
		{
			return returnJson;
		}
		// Keyed by configuration id, so each configuration's name lookup and JSON are built once.
		// The output follows HashMap iteration order, not input order.
		HashMap<Long, JSONObject> mappedTFA = new HashMap<Long, JSONObject>();

		for (int i = 0; i < accList.size(); i++)
		{
			Long accountId = accList.get(i);
			Long tfaId = (Long) getAccountTFAMap().get(accountId);
			JSONObject mappedAcc = mappedTFA.get(tfaId);
			if (mappedAcc == null)
			{
				mappedAcc = new JSONObject();
				DataObject dbj = null;
				String name = null;
				if (tfaId != null)
				{
					Criteria crit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ID"), tfaId, 0);
					dbj = DataAccessUtil.getInstance().get("AccountBasedTFAConfig", crit);
					Row row = dbj.getRow("AccountBasedTFAConfig", crit);
					name = (String) row.get("NAME");
				} 
				else
				{
					tfaId = -1L;
					name = bnd.getString("msp.excluded.accounts");
				}
				JSONArray invalidAccounts = new JSONArray();
				mappedAcc.put("id", tfaId);
				mappedAcc.put("name", name);
				mappedAcc.put("accounts", new JSONArray());
				mappedTFA.put(tfaId, mappedAcc);
			}
			JSONArray invalidAccounts = mappedAcc.getJSONArray("accounts");
			invalidAccounts.put(MSPSamlUtil.getInstance().getAccountJSON(accountId));
		}
		
		if(!mappedTFA.isEmpty())
		{
			Iterator<Long> itr = mappedTFA.keySet().iterator();
			while(itr.hasNext()) 
			{
				Long accId = itr.next();
				JSONObject json = mappedTFA.get(accId);
				returnJson.put(json);
			}
		}
		logger.log(Level.INFO, "Validates Accounts returnJson :: "+returnJson);
		return returnJson;
	}
	
	/**
	 * Accounts covered by the given configuration: the computed default list when the id is the
	 * default id, otherwise the TFA_ACCOUNT_MAP entry. An id with no mappings gives null.
	 */
	public List getAccountsForTFA(Long mappingId) throws Exception
	{ 
		List accounts = null;
		if (mappingId.equals(getDefaultId()))
		{
			accounts = getAccountsForDefault();
		} 
		else
		{
			HashMap<Long, List> accountsTFA = (HashMap<Long, List>) CacheUtil.getFromCache("TFA_ACCOUNT_MAP");
			// Calling method to add value into cache, if cache is null
			if (accountsTFA == null)
			{
				// Called for its side effect of caching TFA_ACCOUNT_MAP; its return value is the
				// account-to-configuration map, which is not needed here.
				getAccountTFAMap();
				accountsTFA = (HashMap<Long, List>) CacheUtil.getFromCache("TFA_ACCOUNT_MAP");
			}
			accounts = accountsTFA.get(mappingId);
		}
		logger.log(Level.FINE, "The accounts for given mapping id " + mappingId + "is" + accounts);
		return accounts;
	}
	
	/**
	 * Builds {accounts, status} for the default configuration from MSPDeskUtil account objects.
	 * Any exception is turned into status failure instead of being thrown.
	 */
	public JSONObject getDefaultAccoutsAsJSON(HttpServletRequest request) throws Exception
	{
		JSONObject result = new JSONObject();
		try
		{
			SDResourceBundle bnd = new SDResourceBundle(request);
			List accountList = getAccountsForDefault();
			JSONArray accountsJson = new JSONArray();
			if (accountList != null)
			{
				for (int i = 0; i < accountList.size(); i++)
				{
					Long accountId = (Long) accountList.get(i);
					JSONObject accountJson = MSPDeskUtil.getInstance().getAccountJSON(accountId);
					accountsJson.put(accountJson);
				}
			}
			result.put("accounts", accountsJson);

			result.put("status", "success");
		} 
		catch (Exception ex)
		{
			result.put("status", "failure");
		}
		return result;
	}
	
	/**
	 * Caches the id of the row passing both the ISDEFAULT and ISENABLED criteria under
	 * TFA_DEFAULTID. 0 records that no such row exists, so a missing default is cached instead of
	 * queried on every call, and 0 is turned back into null on return.
	 */
	public Long getDefaultId() throws Exception
	{
		Long id = (Long) CacheUtil.getFromCache("TFA_DEFAULTID");
		if (id == null)
		{
			Criteria crit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ISDEFAULT"), true, 0);
			crit = crit.and(new Criteria(Column.getColumn("AccountBasedTFAConfig", "ISENABLED"), true, 0));
			DataObject dobj = DataAccessUtil.getInstance().get("AccountBasedTFAConfig", crit);

			Row defRow = dobj.getRow("AccountBasedTFAConfig", crit);
			logger.log(Level.FINE, "defRow == "+defRow);
			if (defRow != null)
			{
				id = (Long) defRow.get("ID");
			}

			if (id == null)
			{
				id = 0l;
			}
			ArrayList tables = new ArrayList();
			tables.add("AccountBasedTFAConfig");
			CacheUtil.addToCache("TFA_DEFAULTID", id, tables);
		}
		logger.log(Level.INFO, "The default TFA config id is {0}", id);
		return id == 0l ? null : id;
	}
	
	/**
	 * The default accounts are every account from AccountUtil minus the mapped and the excluded
	 * ones, cached with the mapping and account tables. For example, accounts {1,2,3} with 2
	 * mapped and 3 excluded leave [1]. Callers receive the cached list itself.
	 */
	public List getAccountsForDefault() throws Exception
	{
		List<Long> accountList = (List<Long>) CacheUtil.getFromCache("DEF_ACCOUNT_TFA_MAP");
		if (accountList == null)
		{
			accountList = new ArrayList();
			accountList.addAll(AccountUtil.getInstance().getAllAccounts().keySet());
			accountList.removeAll(getAccountTFAMap().keySet());
			accountList.removeAll(getExcludedAccounts());

			List cacheTbls = new ArrayList();
			cacheTbls.add("TFAConfigAccountMapping");
			cacheTbls.add("AccountDefinition");
			CacheUtil.addToCache("DEF_ACCOUNT_TFA_MAP", accountList, cacheTbls);
		}
		logger.log(Level.INFO, "The accounts configured for default is {0}", accountList);
		return accountList;
	}
	
	/**
	 * Builds two views of the mapping rows that match the CONFIGID criterion in one pass. Account
	 * to configuration is returned and cached as ACCOUNT_TFA_MAP; configuration to account list is
	 * cached as TFA_ACCOUNT_MAP. An account with two rows keeps the last row's configuration in
	 * the first map but appears under both configurations in the second.
	 */
	private HashMap<Long, Long> getAccountTFAMap() throws Exception
	{
		HashMap<Long, Long> accountsTFA = (HashMap<Long, Long>) CacheUtil.getFromCache("ACCOUNT_TFA_MAP");

		if (accountsTFA == null)
		{
			Criteria crit = new Criteria(Column.getColumn("TFAConfigAccountMapping", "CONFIGID"), null, 1);
			DataObject dobj = DataAccessUtil.getInstance().get("TFAConfigAccountMapping", crit);
			accountsTFA = new HashMap<Long, Long>();

			HashMap<Long, List> tfaAccounts = new HashMap<Long, List>();
			
			Iterator<Row> exclItr = dobj.getRows("TFAConfigAccountMapping");
			while (exclItr.hasNext())
			{
				Row exclAccount = exclItr.next();
				Long tfaId = (Long) exclAccount.get("CONFIGID");
				Long accountId = (Long) exclAccount.get("ACCOUNTID");
				accountsTFA.put(accountId, tfaId);

				List<Long> accList = tfaAccounts.get(tfaId);
				if (accList == null)
				{
					accList = new ArrayList<Long>();
					tfaAccounts.put(tfaId, accList);
				}
				accList.add(accountId);
			}
			List cacheTbls = new ArrayList();
			cacheTbls.add("TFAConfigAccountMapping");
			logger.log(Level.INFO, "TFA_ACCOUNT_MAP map :: "+tfaAccounts);
			logger.log(Level.INFO, "ACCOUNT_TFA_MAP map :: "+accountsTFA);
			CacheUtil.addToCache("TFA_ACCOUNT_MAP", tfaAccounts, cacheTbls);
			CacheUtil.addToCache("ACCOUNT_TFA_MAP", accountsTFA, cacheTbls);
		}
		return accountsTFA;
	}
	
	/**
	 * Enables or disables one configuration (id given) or global TFA (null id) and fills status
	 * with a localized outcome. Any toEnable other than "enable" means disable.
	 */
	public void updateTFAStatus(String tfaConfigId, String toEnable, JSONObject status) throws Exception
	{
		logger.log(Level.INFO, "Going to update TFA status");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		boolean enable = "enable".equals(toEnable); 
		try
		{
			if (tfaConfigId != null)
			{
				Criteria crit = new Criteria(Column.getColumn("AccountBasedTFAConfig", "ID"), Long.parseLong(tfaConfigId), 0);
				DataObject tfaDO = DataAccessUtil.getInstance().get("AccountBasedTFAConfig", crit);

				if (!tfaDO.isEmpty())
				{
					Row tfaRow = tfaDO.getRow("AccountBasedTFAConfig");
					if (tfaRow != null)
					{
						JSONObject oldJSON = getTFAPropertiesforEdit(Long.parseLong(tfaConfigId));
						// A non-default configuration with an empty ACCOUNTS string is refused in
						// both directions, with a failure status and no change.
						if(!tfaRow.getBoolean("ISDEFAULT") && oldJSON.getString("ACCOUNTS").isEmpty() ) //if not default config and no accounts set then cant enable 
						{
							status.put("status", "failure");
							status.put("message", bnd.getString("tfa.enable.failure")+". No Account Association is available for this configuration. So cannot update the status as Enabled");
							return; //No I18N
						}
						Long accessRuleId = (Long) tfaRow.getLong("ACCESS_RULE_ID");
						// The rule's flag follows both this toggle and MFAConfigurationUtil's
						// admin setting; enabling while that setting is off still writes 2.
						AccessRuleUtil.updateAccessRule(accessRuleId, new JSONObject().put("ACCESS_TYPE_FLAG", enable && MFAConfigurationUtil.isTFAForAdminConfigurationEnabled() ? 3 : 2));
						logger.log(Level.INFO, "accessRuleId: {0}, status: {1}", new Object[]{accessRuleId, enable});
						
						tfaRow.set("ISENABLED", enable);
						tfaDO.updateRow(tfaRow);
						ResourcesUtil.getInstance().update(tfaDO);
						
						JSONObject newJSON = new JSONObject();
						newJSON.put("NAME", tfaRow.get("NAME"));
						newJSON.put("ID", Long.parseLong(tfaConfigId));
						newJSON.put("ISENABLED", enable);
						addHistory(oldJSON,newJSON);
					}
				}
				// After a configuration is disabled, the global switch is re-checked in case
				// nothing usable remains.
				if(!enable)
				{
					disableTFAForZeroEnabled();
				}
			}
			else // global tfa config
			{
				if(enable && needToDisableTFA()) //if trying to enable global and other configs are disabled then donot change the register rule.
				{
					status.put("status", "failure")
					.put("message", bnd.getString("tfa.enable.failure") +". "+ bnd.getString("tfa.global.enable.failure")); //No I18N
					return;
				}
				ADSTwoFactorHandler.setTwoFactorConfigStatus(enable);
				addGlobalHistory(toEnable);
			}
			// Reached only when no early return happened; a null status skips the message.
			if(status != null)
			{
				status.put("status", "success");
				if(enable){
				status.put("message", bnd.getString("common.enabled.success.msg",new String[]{bnd.getString("msp.tfa.config")}));	
				}
				else
				{
				status.put("message", bnd.getString("common.disabled.success.msg",new String[]{bnd.getString("msp.tfa.config")}));	
				}	
			}
		}
		catch (Exception ex)
		{
			// status is filled before the exception is rethrown, so a caller that catches it still
			// has a localized failure message.
			if(status != null && bnd != null)
			{
				status.put("status", "failure");
				if(enable)
				{
				status.put("message", bnd.getString("tfa.enable.failure")+ ". " + bnd.getString("common.referlogs"));						
				}
				else
				{
				status.put("message", bnd.getString("tfa.disable.failure")+". " + bnd.getString("common.referlogs"));						
				}	
			}	
			throw ex;
		}
	}
	
	/**
	 * Switches global TFA off and sets the global access rule's flag to 2 when the snapshot has no
	 * default and no account-based entry; otherwise does nothing.
	 */
	public void disableTFAForZeroEnabled() throws Exception
	{
		if(needToDisableTFA())
		{
			ADSTwoFactorHandler.setTwoFactorConfigStatus(false); // disable global mfa;
			Long accessRuleId = MFAConfigurationUtil.getAccessRuleID(); // global access rule id
			AccessRuleUtil.updateAccessRule(accessRuleId, new JSONObject().put("ACCESS_TYPE_FLAG", 2)); // 3 - mfa enabled
			logger.log(Level.INFO, "Disabling global accessRuleId: {0}", accessRuleId);
		}
	}
	
	/**
	 * Decided from AccTFAConfig alone: true when that snapshot holds neither a default nor any
	 * account-based entry.
	 */
	public boolean needToDisableTFA()
	{
		AccTFAConfig accTFAConfig = AccTFAConfig.getAccTFAConfig(); // get from cache
		return accTFAConfig.defaultConfig == null && accTFAConfig.accountBasedConfig.isEmpty();
	}

	/**
	 * Returns false when any configuration row already has exactly this NAME (List.contains,
	 * case-sensitive). Every row is checked, so an edit that keeps its own name also gets false.
	 */
	public Boolean isUniqueNameConfigured(String tfaName) throws Exception 
	{	
		DataObject dobj = DataAccessUtil.getInstance().get("AccountBasedTFAConfig",(Criteria) null);
		ArrayList<String> allTFANames = new ArrayList<String>();
		if (!dobj.isEmpty())
		{
			Iterator<Row> exclItr = dobj.getRows("AccountBasedTFAConfig");
			while (exclItr.hasNext())
			{
				Row row = exclItr.next();
				allTFANames.add((String) row.get("NAME"));
			}
		}
		if(allTFANames.contains(tfaName))
		{
			return false;
		}
		return true;		
	}
	
	/**
	 * Audit entry for the global toggle, with a fixed entityId of 1. The old value is taken as the
	 * opposite of the new one rather than read. A failure is replaced by a plain Exception with a
	 * fixed message.
	 */
	public void addGlobalHistory(String toEnable) throws Exception
	{	
		String oldValue=null;
		String newValue=null;
		HashMap<String, Object> paramMap = new HashMap();
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList();
		paramMap.put("module", "account_tfa");
		paramMap.put("operation", "edit");
		paramMap.put("entityId", 1l);
		if("enable".equals(toEnable))
		{
		oldValue="disabled";
		newValue="enabled";
		}
		else
		{
		oldValue="enabled";
		newValue="disabled";
		}
		fieldDiffArrayList.add(new FieldDiff("two_factor_authentication", oldValue, newValue));
		try
		{
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
		}
		catch (Exception ex)
		{
			throw new Exception("Exception while updating history on Global TFA enable/disable");	
		}
	}
	
	/**
	 * Audits a change to the excluded accounts; a null old list marks the entry as an add. Both
	 * lists are joined with commas and shown as account names, so a null list becomes an empty
	 * string.
	 */
	public void addHistoryForExcludedAccs(List oldValue, List newValue) throws Exception{
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		if(oldValue==null ){
			paramMap.put("operation","add");
		}
		else{
			paramMap.put("operation", "edit");
		}
		paramMap.put("module", "account_tfa");
		paramMap.put("entityId",1l);
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
		String oldValueString = StringUtils.join(oldValue, ',');
		String newValueString = StringUtils.join(newValue, ',');
		
		fieldDiffArrayList.add(new FieldDiff("excluded_accounts",getAssociatedAccountNames(oldValueString),getAssociatedAccountNames(newValueString)));
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);   
	}
	
	/**
	 * Fills the same module and entityId values (account_tfa, 1) that the global TFA audit entries
	 * in this class use.
	 */
	public void populateParamMapForGlobalTFA(Map<String, Object> paramMap)
	 {
	    paramMap.put("module", "account_tfa");
	    paramMap.put("entityId", 1L);
	 }
}
