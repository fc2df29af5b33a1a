// Stand-in for the service-desk platform's endpoint-manager (DC) software package screen: lists the packages kept here (operation=list) and refreshes them (operation=sync, POST: softwareId/softwareName pairs) through the DC form utility the action registry names (util.dcForm); a refresh answers "true" or "false".
package com.calvodex.servicedesk.setup.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DCSoftwareAction {
    private static final Logger LOGGER = Logger.getLogger(DCSoftwareAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties reg = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/mvc-actions.properties")) {
            reg.load(in);
        }
        Object util = Class.forName(reg.getProperty("util.dcForm")).getMethod("getInstance").invoke(null);
        String answer;
        if ("sync".equals(request.getParameter("operation")) && "post".equalsIgnoreCase(request.getMethod())) {
            Hashtable softwareDetails = new Hashtable();
            String[] ids = request.getParameterValues("softwareId");
            String[] names = request.getParameterValues("softwareName");
            for (int i = 0; ids != null && i < ids.length; i++) {
                softwareDetails.put(Long.valueOf(ids[i]), names[i]);
            }
            try {
                util.getClass().getMethod("updateDCSoftwareInfo", Hashtable.class).invoke(util, softwareDetails);
                answer = "true";
            } catch (InvocationTargetException e) {
                LOGGER.log(Level.WARNING, "The DC software packages could not be refreshed", e.getCause());
                answer = "false";
            }
        } else {
            answer = new JSONObject((Map) util.getClass().getMethod("getSoftwareList").invoke(util)).toString();
        }
        PrintWriter out = response.getWriter();
        out.print(answer);
        out.close();
        return null;
    }
}
