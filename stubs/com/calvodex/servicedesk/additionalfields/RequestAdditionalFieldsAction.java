// Stand-in for the service-desk platform's page of the additional fields of requests (/RequestAdditionalFields.do): GET
// answers the entities a field may refer to ("context") and the fields kept, POST checks a new field ("input_data") as
// the platform does and keeps it (RequestAdditionalField); both through the request UDF agent the action registry
// names (util.requestUDFAgent).
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RequestAdditionalFieldsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Properties reg = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/mvc-actions.properties")) {
            reg.load(in);
        }
        RequestUDFAgent agent = (RequestUDFAgent) Class.forName(reg.getProperty("util.requestUDFAgent")).getConstructor(String.class).newInstance("request");
        Entity entity = Entity.getByName("request");
        boolean add = "POST".equalsIgnoreCase(request.getMethod());
        APIRequest apiRequest = new APIRequest();
        apiRequest.entity = entity;
        apiRequest.operation = add ? EntityOperation.ADD : EntityOperation.GET;
        apiRequest.userId = ServiceDeskUtil.getInstance().getUserId();
        apiRequest.convenienceOperationName = request.getParameter("operation");
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        JSONObject answer = new JSONObject();
        try {
            if (add) {
                EntityBeanObject field = EntityBeanObject.from(new JSONObject(request.getParameter("input_data")));
                try {
                    agent.fieldsAuthorization(new AuthInfo(entity, EntityOperation.ADD), field, apiRequest);
                    JSONObject reference = field.optJSONObject("reference_entity");
                    Row row = new Row("RequestAdditionalField");
                    row.set("NAME", field.getString("name"));
                    row.set("FIELDTYPE", field.optString("field_type", null));
                    row.set("FIELDGROUP", field.optString("field_group", null));
                    row.set("REFERENCEENTITY", reference == null ? null : reference.optString("name", null));
                    DataAccess.add(row);
                    answer.put("status", "success").put("udf_field", field.put("id", row.get("FIELDID").toString()));
                } catch (SDPAPIException e) {
                    answer.put("status", "failed").put("status_code", e.getStatusCode()).put("field", e.getField());
                }
            } else {
                Object entities = agent.getEntitiesToRefer(null, request.getParameter("context"));
                answer.put("entities_to_refer", entities == null ? JSONObject.NULL : entities);
                for (Object[] r : SDQueryUtil.rows("SELECT FIELDID, NAME, FIELDTYPE, FIELDGROUP, REFERENCEENTITY FROM RequestAdditionalField ORDER BY FIELDID")) {
                    answer.append("udf_fields", new JSONObject().put("id", r[0].toString()).put("name", r[1]).put("field_type", r[2]).put("field_group", r[3])
                            .put("reference_entity", r[4] == null ? JSONObject.NULL : new JSONObject().put("name", r[4])));
                }
            }
        } finally {
            APIContext.setAPIRequest(previous);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }
}
