// Stand-in for the service-desk platform's DCBundlingUtil: the link to the endpoint manager (DC). That server can't run
// here: it counts as configured only when the setting dc.enabled says so, and nothing is sent to it.
package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import org.json.JSONObject;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class DCBundlingUtil {
    public static final String DC_USER_AGENT = "ServiceDesk";
    private static DCBundlingUtil instance;

    /** The outcome of sending a user to the endpoint manager. */
    public enum UserCallState {
        SUCCESS, FAILURE_BACKLOG, FAILURE_STOPSYNC
    }

    /** The edition's class (util-classes.properties DC_BUNDLING_UTIL), else this plain one. */
    public static synchronized DCBundlingUtil getInstance() {
        if (instance == null) {
            instance = (DCBundlingUtil) ServiceDeskUtil.getUtilClassInstance("DC_BUNDLING_UTIL", null);
            if (instance == null) {
                instance = new DCBundlingUtil();
            }
        }
        return instance;
    }

    public JSONObject getDCAgentDownloadLinksAsJSON(HttpServletRequest request) throws Exception {
        return new JSONObject();
    }

    /** No endpoint manager runs here: the user is left for a later sync. */
    public UserCallState updateSDPUserToDC(String module, Properties props, DataObject userDobj) throws Exception {
        return UserCallState.FAILURE_BACKLOG;
    }

    public static String getDCAPIKey() {
        return DCCommonUtil.getInstance().getDCApiKey();
    }

    public boolean isDCConfigured(boolean checkServer) {
        return isDCConfigured();
    }

    public boolean isDCConfigured() {
        return GlobalConfigUtil.isProductSettingEnabled("dc.enabled", false);
    }

    public boolean syncTechToDC(Long userId) {
        return false;
    }

    /** Tests the connection to the endpoint manager through its channel; no server settings are kept here, so it fails. */
    public boolean testDCConnection() {
        try {
            return "success".equals(DCAPIChannel.getInstance().checkTestConnection(null, null, null, null, getDCAPIKey(), null, false, new JSONObject()));
        } catch (Exception e) {
            return false;
        }
    }
}
