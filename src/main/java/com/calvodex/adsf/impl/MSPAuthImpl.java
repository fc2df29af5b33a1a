/*
 * Answers two-factor authentication questions for the sign-in framework by delegating each call to
 * one MSPTFAUtil instance. That instance is fetched once, when the class is loaded, and shared by
 * all calls. No method adds logic of its own, so behaviour, including errors, follows that
 * utility.
 */
package com.calvodex.adsf.impl;

import com.calvodex.adsf.utils.MSPTFAUtil;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAuthImpl extends SDAuthImpl
{
    private static Logger logger = Logger.getLogger(MSPAuthImpl.class.getName());
    private static final MSPTFAUtil MSP_TFA_UTIL = MSPTFAUtil.getInstance();

    public boolean isTwoFactorAuthEnabled(final String user, final String domain)
    {
        return MSP_TFA_UTIL.isTwoFactorAuthEnabled(user, domain);
    }

    public boolean isBackupVerificationCodeConfigured(String user, String domain)
    {
        // A backup verification code counts as configured when the user has the fixed backup-code
        // authenticator mode enabled.
        return MSP_TFA_UTIL.isTfaModeEnabledForUser(user, domain, "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR");
    }

    public void getEnabledTwoFactorAuthConfig(String loginName, String domainName, JSONArray tfaArray)
    {
        // The result is returned by filling the caller's tfaArray, not through a return value.
        MSP_TFA_UTIL.getModifiedTFAConfig(loginName, domainName, tfaArray);
    }
    public boolean isTFAModeEnabled(String loginName, String domainName, String authenticatorMode)
    {
        return MSP_TFA_UTIL.isTfaModeEnabledForUser(loginName, domainName, authenticatorMode);
    }

    /**
     * Exceptions from the utility propagate unchanged to the caller.
     */
    protected List<Long> getEnabledTFAModes(String loginName, String domainName, JSONObject tfaSettings) throws Exception
    {
        return MSP_TFA_UTIL.getEnabledTFAModes(loginName, domainName, tfaSettings);
    }

    public boolean isMFAConfiguredForAnyModule(String login,String domain){
        return MSP_TFA_UTIL.isMFAConfiguredForAnyModule(login,domain);
    }


}
