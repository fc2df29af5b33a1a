// Stand-in for the service-desk platform's import from CSV (/ImportData.do?module=M, the CSV text in "csv", each field's
// column in "map.FIELD", default values in "default.FIELD"): each row goes through the module's import agent or CSV
// utility (import-agents.properties) and is added through the V3 API; the answer lists each row's outcome.
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String module = request.getParameter("module");
        Properties registry = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/import-agents.properties")) {
            registry.load(in);
        }
        Entity entity = module == null ? null : Entity.getByName(module);
        String agentClass = module == null ? null : registry.getProperty(module);
        if (entity == null || agentClass == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No import for " + module);
            return null;
        }
        Class<?> c = Class.forName(agentClass);
        Object agent = CSVUtil.class.isAssignableFrom(c) ? c.getConstructor().newInstance() : c.getConstructor(String.class).newInstance(module);
        Properties mappings = new Properties();
        Properties defaults = new Properties();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            if (name.startsWith("map.")) {
                mappings.setProperty(name.substring(4), request.getParameter(name));
            } else if (name.startsWith("default.")) {
                defaults.setProperty(name.substring(8), request.getParameter(name));
            }
        }
        CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(request.getParameter("csv").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        Vector headers = reader.getAllFieldsInLine();
        JSONArray rows = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        APIRequest previous = APIContext.getAPIRequest();
        // the import runs as its own job: an account an agent sets for its rows is not kept by this thread
        Long previousAccount = AccountThreadLocal.getAccountId();
        APIRequest importRequest = new APIRequest();
        importRequest.operation = EntityOperation.ADD;
        importRequest.entity = entity;
        importRequest.userId = userId;
        importRequest.reqPath = "/" + entity.getPluralName();
        APIContext.setAPIRequest(importRequest);
        try {
            while (true) {
                Vector row;
                try {
                    row = reader.getAllFieldsInLine();
                } catch (EOFException end) {
                    break;
                }
                JSONObject outcome = new JSONObject();
                try {
                    JSONObject input = inputOf(agent, entity, mappings, defaults, headers, row);
                    outcome.put("input", input);
                    if (input.isEmpty()) {
                        throw new IllegalArgumentException("The row gives no field");
                    }
                    APIRequest add = APIExecutor.execute(importRequest.reqPath, EntityOperation.ADD, new JSONObject().put(entity.getName(), input), userId, false, null);
                    outcome.put("result", add.er.getResultJSON(EntityOperation.ADD));
                } catch (Exception e) {
                    outcome.put("error", String.valueOf(e.getMessage()));
                } finally {
                    APIContext.setAPIRequest(importRequest);
                }
                rows.put(outcome);
            }
        } finally {
            APIContext.setAPIRequest(previous);
            AccountThreadLocal.setAccountId(previousAccount);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("module", module).put("rows", rows).toString());
        return null;
    }

    /** One row's input: the agent's own (request, project), the plain mapping with the agent's pre-processing (solution), or the CSV utility's requester form. */
    private static JSONObject inputOf(Object agent, Entity entity, Properties mappings, Properties defaults, Vector headers, Vector row) throws Exception {
        if (agent instanceof RequestImportAgent) {
            return ((RequestImportAgent) agent).getInputData(null, null, entity, mappings, headers, row, "/" + entity.getPluralName());
        }
        if (agent instanceof ProjectImportAgent) {
            return ((ProjectImportAgent) agent).getInputData(null, null, entity, mappings, headers, row, "/" + entity.getPluralName());
        }
        JSONObject input = ImportUtil.getInstance().getInputFromMapping(entity, mappings, headers, row);
        if (agent instanceof SolutionImportAgent) {
            return ((SolutionImportAgent) agent).preProcessDataBeforeImport(entity.getName(), input, EntityOperation.ADD, null, defaults);
        }
        // requesters: the CSV utility takes each field's column number
        Properties columns = new Properties();
        for (String fieldName : mappings.stringPropertyNames()) {
            columns.setProperty(fieldName, String.valueOf(headers.indexOf(mappings.getProperty(fieldName))));
        }
        return ((CSVUtil) agent).updateReqForm(columns, row, input);
    }
}
