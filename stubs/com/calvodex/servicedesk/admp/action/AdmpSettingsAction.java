// Stand-in for the service-desk platform's AD manager (ADMP) settings screen (/AdmpSettings.do): POST configures the
// integration with its log level ("logLevel", IntegLogger.INFO or DETAIL) in ThirdpartyIntegration; GET shows it, with the
// integration's last error (IntegLogger).
// The ADMP server itself can't run here, so nothing is sent to it.
package com.calvodex.servicedesk.admp.action;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.mspdesk.integ.IntegLogger;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AdmpSettingsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String logLevel = request.getParameter("logLevel");
        if ("POST".equalsIgnoreCase(request.getMethod()) && logLevel != null && logLevel.matches("[12]")) {
            if (SDQueryUtil.execute("UPDATE ThirdpartyIntegration SET LOGLEVEL = ? WHERE SOFTWARENAME = ?", logLevel, "ADMP") == 0) {
                Row row = new Row("ThirdpartyIntegration");
                row.set("SOFTWARENAME", "ADMP");
                row.set("LOGLEVEL", logLevel);
                DataAccess.add(row);
            }
        }
        JSONObject answer = new JSONObject();
        List<Object[]> rows = SDQueryUtil.rows("SELECT INTEGSWID, LOGLEVEL FROM ThirdpartyIntegration WHERE SOFTWARENAME = ?", "ADMP");
        if (!rows.isEmpty()) {
            answer.put("admp", new JSONObject().put("id", rows.get(0)[0].toString()).put("log_level", rows.get(0)[1]).put("last_error", IntegLogger.getLastError()));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }
}
