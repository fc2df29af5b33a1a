// Stand-in for the service-desk platform's request notification handler: a notification of a request gets its subject and description with the request's $variables replaced (RequestNotificationAPIUtil); no mail is sent here.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.V3Overrides;

import java.util.ResourceBundle;

import org.json.JSONObject;

public class RequestNotificationHandler extends DefaultEntityHandler {
    public RequestNotificationHandler(Entity entity) {
        super(entity);
    }

    private static RequestNotificationAPIUtil util() throws Exception {
        return (RequestNotificationAPIUtil) V3Overrides.newInstance(RequestNotificationAPIUtil.class);
    }

    /** The request the notification is under, read through the request's handler, as the notification's parent bean; the sender's values on the call. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        Entity requestEntity = apiRequest.navigationInfo.getParentEntity();
        EntityBeanObject parent = ((DefaultEntityHandler) requestEntity.getHandlerInstance()).get(apiRequest.navigationInfo.getParentId());
        notifyTrans.setParentBean(parent);
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        JSONObject content = new JSONObject();
        util().setSenderTransientValues(apiRequest);
        util().getReplacedDollarContent(bean.optString("description", ""), bean.optString("subject", ""), (WorkOrder) parent, content, bean.optString("type", null), (NotificationBean) bean, "email");
        bean.put("subject", content.opt("subject"));
        bean.put("description", content.opt("description"));
        return super.convertToDO(apiRequest);
    }

    /** GET /requests/{id}/notifications/dollar_variables: the $variables a request notification may use. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if ("dollar_variables".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("dollar_variables");
            ResourceBundle bnd = ResourceBundle.getBundle("ApplicationResources");
            er.setData(new JSONObject().put("dollar_variables", new JSONObject(util().getDollarVariables(apiRequest.inputData.getContextParam(), bnd))));
            return new APIResult(er);
        }
        return super.handleOperation(apiRequest);
    }
}
