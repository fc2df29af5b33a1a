// Stand-in for the service-desk platform's V3 API servlet: /api/v3/<entity>[/<id>[/<sub-entity>...]][/<operation>] with input_data, answered in JSON.
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        EntityOperation operation;
        switch (req.getMethod()) {
            case "POST":
                operation = EntityOperation.ADD;
                break;
            case "PUT":
                operation = EntityOperation.UPDATE;
                break;
            case "DELETE":
                operation = EntityOperation.DELETE;
                break;
            default:
                operation = EntityOperation.GET;
        }
        JSONObject answer;
        int httpStatus;
        try {
            Map<String, String[]> params = new HashMap<>(req.getParameterMap());
            String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            String input = req.getParameter("input_data");
            if (input == null && !body.isEmpty()) {
                input = body.startsWith("input_data=") ? decode(body.substring("input_data=".length())) : body;
            }
            JSONObject inputData = input == null || input.trim().isEmpty() ? null : new JSONObject(input);
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            APIRequest apiRequest = new APIRequest();
            apiRequest.operation = operation;
            apiRequest.userId = ServiceDeskUtil.getInstance().getUserId();
            apiRequest.reqPath = path;
            apiRequest.requestPolicy.fromClient = true;
            // A call signed in by the web client's session carries no API key.
            apiRequest.fromWebClient = req.getHeader("authtoken") == null && req.getParameter("TECHNICIAN_KEY") == null;
            APIExecutor.execute(apiRequest, inputData, params);
            answer = apiRequest.er.getResultJSON(operation);
            int code = answer.getJSONObject("response_status").getInt("status_code");
            httpStatus = code == 2000 ? (operation == EntityOperation.ADD ? 201 : 200) : code == 4002 ? 403 : code == 4007 ? 404 : 400;
        } catch (Exception e) {
            answer = new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed")
                    .put("messages", new org.json.JSONArray().put(new JSONObject().put("status_code", 4000).put("type", "failed").put("message", String.valueOf(e.getMessage())))));
            httpStatus = 400;
        } finally {
            // The account a call worked for ends with the call.
            MSPThreadLocal.remove();
            AccountThreadLocal.setAccountId(null);
        }
        resp.setStatus(httpStatus);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(answer.toString());
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
