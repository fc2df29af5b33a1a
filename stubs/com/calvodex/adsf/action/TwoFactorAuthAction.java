// Stand-in for the service-desk platform's two-factor sign-in step and its MFA settings save: the sign-in framework
// creates the edition's implementations (util-classes.properties AUTH_IMPL, MFA_PRODUCT_IMPL, MFA_CONFIG_AUDIT_IMPL).
// GET (loginName, domainName, module): whether a second factor is asked of the user, the factors offered (from
// ADSTFAProviderModes), whether MFA is on for him, whether he may use backup verification codes (backup_codes), whether the
// factor "mode" is his (mode_enabled), whether two-factor sign-in is set up for him (tfa_configured) and the name of the
// access rule of the module. GET without a login name: the MFA settings page, the access rules the TFA utility lists. POST (data): saves the
// MFA settings through the audit implementation and answers its reply.
package com.calvodex.adsf.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.impl.MFAConfigAuditImpl;
import com.calvodex.adsf.impl.SDAuthImpl;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl.MFADefaultProductImpl;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoFactorAuthAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject answer;
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            MFAConfigAuditImpl audit = (MFAConfigAuditImpl) ServiceDeskUtil.getUtilClassInstance("MFA_CONFIG_AUDIT_IMPL", null);
            answer = audit.updateAccessRuleSettings(new JSONObject(request.getParameter("data")));
        } else if (request.getParameter("loginName") == null) {
            JSONArray rules = new JSONArray();
            for (Object[] rule : SDQueryUtil.rows("SELECT ACCESS_RULE_ID, DISPLAY_NAME FROM IDSFwEndpointAccessRule ORDER BY ACCESS_RULE_ID")) {
                rules.put(new JSONObject().put("id", rule[0]).put("name", rule[1]));
            }
            answer = new JSONObject().put("data", rules);
            tfaUtil().retainDefaultAccessRuleOnlyForMSP(answer);
        } else {
            String login = request.getParameter("loginName");
            String domain = request.getParameter("domainName");
            SDAuthImpl auth = (SDAuthImpl) ServiceDeskUtil.getUtilClassInstance("AUTH_IMPL", null);
            answer = new JSONObject().put("tfa_enabled", auth.isTwoFactorAuthEnabled(login, domain));
            JSONArray providers = new JSONArray();
            DataObject modes = DataAccess.get("ADSTFAProviderModes", (Criteria) null);
            for (Iterator it = modes.getRows("ADSTFAProviderModes"); it.hasNext(); ) {
                providers.put(new JSONObject().put("PAM_MODULE_NAME", ((Row) it.next()).get("MODE_NAME")));
            }
            auth.getEnabledTwoFactorAuthConfig(login, domain, providers);
            answer.put("providers", providers).put("mfa_configured", auth.isMFAConfiguredForAnyModule(login, domain))
                    .put("backup_codes", auth.isBackupVerificationCodeConfigured(login, domain))
                    .put("tfa_configured", tfaUtil().isTFAConfiguredForUser(AuthUtil.getUserId(login, domain)));
            if (request.getParameter("mode") != null) {
                answer.put("mode_enabled", auth.isTFAModeEnabled(login, domain, request.getParameter("mode")));
            }
            MFADefaultProductImpl product = (MFADefaultProductImpl) ServiceDeskUtil.getUtilClassInstance("MFA_PRODUCT_IMPL", null);
            Criteria rule = product.getAccessRuleSpaceCriteria(AuthUtil.getUserId(login, domain), request.getParameter("module"), null, request);
            if (rule != null) {
                DataObject rules = DataAccess.get("IDSFwEndpointAccessRule", rule);
                answer.put("access_rule", rules.isEmpty() ? null : rules.getFirstValue("IDSFwEndpointAccessRule", "DISPLAY_NAME"));
            }
        }
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(answer);
        out.close();
        return null;
    }

    /** The edition's two-factor utility (util-classes.properties TFA_UTIL). */
    private static SDTFAUtil tfaUtil() {
        return (SDTFAUtil) ServiceDeskUtil.getUtilClassInstance("TFA_UTIL", null);
    }
}
