// Stand-in for the service-desk platform's FieldFormRulesAction: the field-and-form rules screen, one method per operation, picked by the mapping's parameter.
package com.calvodex.servicedesk.setup.action;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FieldFormRulesAction {

    /** Runs the method named by the request parameter the mapping names (default "method"). */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String name = request.getParameter(mapping.getParameter() == null ? "method" : mapping.getParameter());
        if (name == null) {
            name = "NewRuleList";
        }
        try {
            return (ActionForward) getClass().getMethod(name, ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class)
                    .invoke(this, mapping, form, request, response);
        } catch (NoSuchMethodException e) {
            return mapping.findForward("AuthError");
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    public ActionForward NewRuleList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("fieldFormRules");
    }

    public ActionForward getSampleScript(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("fieldFormRules");
    }

    /** Answers the template's field as the rules screen uses it. */
    public ActionForward setTemplateRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String field = request.getParameter("field");
            writeJSON(response, getTemplateFieldJSON(request.getParameter("module"), request.getParameter("templateId"),
                    field == null ? new JSONObject() : new JSONObject(field), request));
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ActionForward getRulesList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        writeJSON(response, ruleList(request));
        return null;
    }

    /** Saves the posted rule and answers its id. */
    public ActionForward saveRuleData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String rule = request.getParameter("ruleObject");
            Long ruleId = saveRule(request, rule == null ? new JSONObject() : new JSONObject(rule), request.getParameter("templateId"),
                    request.getParameter("module"), request.getParameter("jsCode"), request.getParameter("ruleId"));
            writeJSON(response, new JSONObject().put("ruleId", ruleId));
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ActionForward deleteRule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("fieldFormRules");
    }

    public ActionForward copyRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("fieldFormRules");
    }

    public ActionForward changeRuleType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("fieldFormRules");
    }

    public ActionForward changeRulesStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("fieldFormRules");
    }

    public ActionForward updateScript(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("fieldFormRules");
    }

    /** The plain default: the field as given. */
    public JSONObject getTemplateFieldJSON(String module, String tempId, JSONObject fieldObject, HttpServletRequest request) throws Exception {
        return fieldObject;
    }

    /** Keeps the rule (RuleData): a new one, named as its object says ("name"), when no ruleId is given; answers its id. */
    public Long saveRule(HttpServletRequest request, JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId) throws Exception {
        if (ruleId != null) {
            return Long.valueOf(ruleId);
        }
        Row rule = new Row("RuleData");
        rule.set("RULENAME", ruleObject.optString("name", null));
        DataAccess.add(rule);
        return rule.getLong("RULEID");
    }

    /** The rules of the template; the rule given as ruleId is listed with its all-accounts flag and its accounts. */
    public JSONObject ruleList(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        String ruleId = request.getParameter("ruleId");
        if (ruleId != null && ruleId.matches("\\d+")) {
            JSONObject rule = new JSONObject().put("RULEID", Long.valueOf(ruleId));
            rule.put("ALL_ACCOUNTS", SDQueryUtil.value("SELECT ALL_ACCOUNTS FROM RuleData WHERE RULEID = ?", Long.valueOf(ruleId)));
            includeAccountsInRuleJson(rule, Long.valueOf(ruleId));
            json.append("rules", rule);
        }
        return json;
    }

    protected void includeAccountsInRuleJson(JSONObject ruleJson, Long ruleId) {
    }

    private static void writeJSON(HttpServletResponse response, JSONObject json) {
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(json.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
