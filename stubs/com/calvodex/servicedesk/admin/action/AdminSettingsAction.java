// Stand-in for the service-desk platform's admin settings page action: answers, as JSON, what the admin utilities named in the action registry give for the page ("mode").
package com.calvodex.servicedesk.admin.action;

import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Modes: home (admin home page entries), themes (each account's theme), applyTheme (POST: colors,
 * accountId), csiRestriction (whether category choices are limited to the user's accounts,
 * accountId), supportGroups (the support groups the user may pick), referSite (POST: the site siteId refers
 * to the site referToSiteId for the setting number setting, e.g. 7 for its groups), topicGroups (POST: enabled, solutions by topic group).
 */
public class AdminSettingsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties reg = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/mvc-actions.properties")) {
            reg.load(in);
        }
        String mode = request.getParameter("mode") == null ? "home" : request.getParameter("mode");
        Object result;
        if ("home".equals(mode)) {
            Object util = instance(reg.getProperty("util.adminSettings"));
            result = util.getClass().getMethod("getAdminHomePageDetails", HttpServletRequest.class).invoke(util, request);
        } else if ("themes".equals(mode)) {
            Object util = instance(reg.getProperty("util.css"));
            result = util.getClass().getMethod("getAccountBasedThemes").invoke(util);
        } else if ("applyTheme".equals(mode) && "post".equalsIgnoreCase(request.getMethod())) {
            Object util = instance(reg.getProperty("util.css"));
            result = util.getClass().getMethod("applyCustomizedCssSettings", JSONObject.class, String.class)
                    .invoke(util, new JSONObject(request.getParameter("colors")), request.getParameter("accountId"));
        } else if ("csiRestriction".equals(mode)) {
            Object util = instance(reg.getProperty("util.csi"));
            result = util.getClass().getMethod("applyAccountRestrictionForCSIAllowedValues", Long.class, Long.class)
                    .invoke(util, ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(request.getParameter("accountId")));
        } else if ("supportGroups".equals(mode)) {
            Object util = instance(reg.getProperty("util.group"));
            result = util.getClass().getMethod("getSupportGroupAllowedValues", SDPAPIForm.class)
                    .invoke(util, new SDPAPIForm(request, "group", "get"));
        } else if ("referSite".equals(mode) && "post".equalsIgnoreCase(request.getMethod())) {
            Long siteId = Long.valueOf(request.getParameter("siteId"));
            int setting = Integer.parseInt(request.getParameter("setting"));
            AdminOperationalUtil.getInstance().referSite(siteId, setting, Long.valueOf(request.getParameter("referToSiteId")));
            result = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, setting);
        } else if ("topicGroups".equals(mode) && "post".equalsIgnoreCase(request.getMethod())) {
            // solutions shown by topic group (setting SOLUTION TOPICGROUP); turned on, the solutions' user groups go
            boolean enabled = Boolean.parseBoolean(request.getParameter("enabled"));
            if (enabled && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SOLUTION", "TOPICGROUP")) {
                Object util = instance(reg.getProperty("util.adminSettings"));
                util.getClass().getMethod("switchUserGroupToTopicGroup").invoke(util);
            }
            com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().setGlobalConfigValue("TOPICGROUP", "SOLUTION", String.valueOf(enabled));
            result = enabled;
        } else {
            return mapping.findForward("AuthError");
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(new JSONObject().put("mode", mode).put("result", result == null ? JSONObject.NULL : result).toString());
        return null;
    }

    private static Object instance(String className) throws Exception {
        return Class.forName(className).getMethod("getInstance").invoke(null);
    }
}
