// Stand-in for the service-desk platform's processing of a fetched mail into a request (/IncomingMail.do with from, to,
// cc, subject and body): no mail box is read here, so the mail is posted as the fetcher would have read it. The sender
// is found among the users; a reply to a request (subject with ##id##) is added to its history when the request mail
// utility gives the request for the sender (getWODOFromParentID), else it makes a new request. "field: value" lines of
// the body set the request's fields (those the request mail utility the platform hands out, REQUEST_MAIL_UTIL, skips or
// that are not request fields go to it; a support group named gives the request its site, getSiteFromGroup), which then
// settles the request's account and site (a mail without field lines from its addresses first), checks its other fields
// (and gives the fields of a requester added for an unknown sender); the request is added through the V3 API, marked as
// made from mail (with the reason for its account the utility gives, answered), and its requester acknowledged through
// the notification factory (NOTIFICATION_FACTORY).
package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomingMailAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        RequestMailUtil util = (RequestMailUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_MAIL_UTIL", null);
        if (util == null) {
            util = new RequestMailUtil();
        }
        String from = request.getParameter("from");
        IncomingMail mail = new IncomingMail();
        set(mail, "fromAddress", from);
        set(mail, "toAddress", request.getParameter("to"));
        set(mail, "ccAddress", request.getParameter("cc"));
        // the sender: "Name <address>" or an address, found by address, else by name
        String name = from.contains("<") ? from.substring(0, from.indexOf('<')).trim() : null;
        String address = from.contains("<") ? from.substring(from.indexOf('<') + 1, from.indexOf('>')).trim() : from.trim();
        HashMap userMap = new HashMap();
        userMap.put("email", address);
        mail.userId = util.valiateAndGetUserId(userMap);
        if (mail.userId == null && name != null) {
            userMap = new HashMap();
            userMap.put("name", name);
            mail.userId = util.valiateAndGetUserId(userMap);
        }
        java.util.regex.Matcher reply = java.util.regex.Pattern.compile("##(\\d+)##").matcher(String.valueOf(request.getParameter("subject")));
        if (reply.find()) {
            // a reply to request ##id##: added to that request when the utility gives it (getWODOFromParentID), else a new request
            Long parentId = Long.valueOf(reply.group(1));
            Method parentHook = hook(util, "getWODOFromParentID");
            DataObject parent = parentHook != null ? (DataObject) parentHook.invoke(util, parentId, mail) : util.getWODOFromParentID(parentId);
            if (parent != null && parent.containsTable("WorkOrder")) {
                com.adventnet.persistence.Row history = new com.adventnet.persistence.Row("WorkOrderHistory");
                history.set("WORKORDERID", parentId);
                history.set("OPERATION", "REPLY");
                history.set("OPERATIONOWNERID", mail.userId);
                history.set("OPERATIONTIME", System.currentTimeMillis());
                history.set("DESCRIPTION", request.getParameter("subject"));
                DataAccess.add(history);
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(new JSONObject().put("status", "reply added").put("request", new JSONObject().put("id", parentId.toString())).toString());
                return null;
            }
        }
        Entity requestEntity = Entity.getByName("request");
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(requestEntity);
        String body = request.getParameter("body") == null ? "" : request.getParameter("body");
        HashSet<String> skipFields = new HashSet<>();
        util.modifySkipFields(skipFields);
        boolean parsed = false;
        for (String line : body.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String field = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                parsed |= setField(woBean, skipFields.contains(field) ? null : requestEntity.getFieldByName(field), value)
                        || util.handleForOtherFields(field, value, woBean, null, null);
            }
        }
        JSONObject group = woBean.optJSONObject("group");
        Long groupId = group == null ? null : com.adventnet.servicedesk.utils.SDQueryUtil.longValue("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ?", group.optString("name"));
        Long groupSite = groupId == null ? null : util.getSiteFromGroup(groupId, woBean);
        if (groupSite != null) {
            woBean.put("site", new JSONObject().put("id", groupSite.toString()));
        }
        if (mail.userId == null) {
            // an unknown sender is added as a requester, with the fields the mail utility gives him
            JSONObject user = new JSONObject().put("name", name != null && !name.isEmpty() ? name : address).put("email_id", address).put("dataFrom", "MailAPI");
            util.modifyUserInputJSON(user, woBean);
            mail.userId = APIExecutor.execute(Entity.getByName("user"), null, null, null, EntityOperation.ADD, new JSONObject().put("user", user), ServiceDeskUtil.getInstance().getUserId(), true).entityId;
        }
        JSONObject answer = new JSONObject();
        if (mail.userId == null) {
            answer.put("status", "failed").put("message", "Unknown sender " + from + " can't be added");
        } else {
            woBean.put("subject", request.getParameter("subject"));
            woBean.put("requester", new JSONObject().put("id", mail.userId));
            // a mail without field lines may take its account from its addresses
            Method hook = hook(util, "setAdditionalPropertiesInWOBean");
            if ((parsed || !util.handledAccountForNormalMail(woBean, mail)) && hook != null) {
                hook.invoke(util, woBean, mail);
            }
            util.removeExtraFieldsInBean(woBean, "add", mail.userId);
            util.validateOtherFields(woBean, "add", null, new ArrayList(), new JSONObject());
            JSONObject input = new JSONObject();
            for (String key : woBean.keySet()) {
                if (requestEntity.getFieldByName(key) != null) {
                    input.put(key, woBean.get(key));
                }
            }
            APIRequest add = new APIRequest();
            add.operation = EntityOperation.ADD;
            add.userId = mail.userId;
            add.isInternalReq = true;
            add.reqPath = "/requests";
            WorkOrderTransientObject fromMail = new WorkOrderTransientObject();
            fromMail.setIsFromMail(true);
            add.setTransientValue("workorder_transient_object", fromMail);
            JSONObject reason = util.getRequestAccountReason();
            if (reason != null) {
                add.setTransientValue("MSP_REQUEST_ACCOUNT_REASON", reason);
            }
            APIExecutor.execute(add, new JSONObject().put("request", input), null);
            answer = add.er.getResultJSON(EntityOperation.ADD);
            reason = (JSONObject) add.getTransientValue("MSP_REQUEST_ACCOUNT_REASON");
            if (reason != null) {
                answer.put("request_account_reason", reason.opt("request_account_reason"));
            }
            JSONObject added = answer.optJSONObject("request");
            if (added != null) {
                answer.put("notification", acknowledge(Long.valueOf(added.getString("id")), mail.userId));
            }
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }

    /**
     * The requester's acknowledgement of the new request (notification "RequesterInfo_E-Mail"), through the notification
     * factory the platform hands out (NOTIFICATION_FACTORY): what would be sent, as no mail server runs here.
     */
    private static JSONObject acknowledge(Long requestId, Long requesterId) throws Exception {
        NotificationFactory factory = (NotificationFactory) ServiceDeskUtil.getUtilClassInstance("NOTIFICATION_FACTORY", null);
        if (factory == null) {
            factory = NotificationFactory.getInstance();
        }
        DataObject dobj = DataAccess.get(factory.getSelectQuery("Request", requestId));
        String[] content = factory.getNotificationContent("RequesterInfo_E-Mail", dobj);
        String to = factory.getNotifyToAddress(requesterId, "requester");
        JSONObject notification = new JSONObject().put("to", to == null ? JSONObject.NULL : to).put("subject", content[0]).put("description", content[1]);
        if (to != null) {
            factory.sendMailNotification(null, to, content[0], content[1], null, null, "text/html", null, requesterId, null, null, null, "request", requestId, false);
        }
        return notification;
    }

    /** A line naming a request field (not skipped) sets it: a reference by the name given; a collection gains it. */
    private static boolean setField(WorkOrder woBean, com.calvodex.sdpod.v3api.entity.Field field, String value) {
        if (field == null) {
            return false;
        }
        Object given = field.getReferredEntityName() == null ? value : new JSONObject().put("name", value);
        JSONArray held = woBean.optJSONArray(field.getName());
        woBean.put(field.getName(), field.isCollection() ? (held == null ? new JSONArray() : held).put(given) : given);
        return true;
    }

    /** A step an edition's mail utility adds (the platform calls it when the class has it). */
    private static Method hook(Object util, String name) {
        for (Class<?> c = util.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 2) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static void set(IncomingMail mail, String field, String value) throws Exception {
        Field f = IncomingMail.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(mail, value);
    }
}
