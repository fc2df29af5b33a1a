// Stand-in for the service-desk platform's AD manager (ADMP) action page (/AdmpDomains.do?action=A&accountId=N): the
// AD domains where the technician may run the action, from the ADMP utility the platform hands out (util.admp in the
// action registry). The ADMP server can't run here, so the technician's ADMP
// authorisation it would answer is empty; when the ADMP integration is configured (ThirdpartyIntegration, written by
// /AdmpSettings.do), the call is written to its integration log, whose file the answer names.
package com.calvodex.servicedesk.admp.action;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.integ.IntegLogger;
import com.calvodex.mspdesk.integ.IntegrationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdmpDomainsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties reg = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/mvc-actions.properties")) {
            reg.load(in);
        }
        AdmpIntegUtil util = (AdmpIntegUtil) Class.forName(reg.getProperty("util.admp")).getMethod("getInstance").invoke(null);
        String action = request.getParameter("action");
        HashMap props = new HashMap();
        if (request.getParameter("accountId") != null) {
            props.put("accountId", request.getParameter("accountId"));
        }
        // what the ADMP server would answer for the technician: nothing, as it does not run here
        JSONObject authInfo = new JSONObject().put("domainNameList", new JSONArray()).put("domainsVsActionList", new JSONObject());
        JSONArray domains = new JSONArray();
        for (Method m : util.getClass().getMethods()) {
            if (m.getName().equals("getAllowedDomains")) {
                domains = (JSONArray) m.invoke(util, authInfo, action, props);
            }
        }
        JSONObject answer = new JSONObject().put("action", action).put("domains", domains);
        if (SDQueryUtil.value("SELECT INTEGSWID FROM ThirdpartyIntegration WHERE SOFTWARENAME = ?", "ADMP") != null) {
            IntegLogger.newLogger(IntegrationUtil.IntegrationSoftware.ADMP);
            IntegLogger.log(IntegrationUtil.IntegrationSoftware.ADMP, IntegLogger.INFO, "Allowed domains for " + action + ": " + domains);
            answer.put("log_file", ServiceDeskUtil.getInstance().getAttachmentPath() + IntegLogger.getLogFilePath(IntegrationUtil.IntegrationSoftware.ADMP));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }
}
