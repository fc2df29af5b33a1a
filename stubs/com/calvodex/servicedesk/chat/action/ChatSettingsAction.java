// Stand-in for the service-desk platform's chat settings page (/ChatSettings.do): GET answers the settings with the
// sites, groups and user groups to choose from, the accounts chosen and whether chat is on for the calling user, POST
// saves them ("input_data": a JSON array of {parameter, value}), both through the chat utility the platform hands
// out (SDP_API_CHAT_UTIL). No chat service runs here.
package com.calvodex.servicedesk.chat.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.ChatUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSettingsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ChatUtil util = (ChatUtil) ServiceDeskUtil.getUtilClassInstance("SDP_API_CHAT_UTIL", null);
        if (util == null) {
            util = new ChatUtil();
        }
        JSONObject answer;
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            answer = util.addChatSettings(new JSONArray(request.getParameter("input_data")), ServiceDeskUtil.getInstance().getUserId());
        } else {
            answer = util.getChatSettingsObj().put("sites", util.getChatSettingsSites(null)).put("groups", util.getChatSettingsGroups())
                    .put("user_groups", util.getChatSettingsUserGroups()).put("accounts", util.getChatSettingsAccounts());
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            answer.put("chat_enabled", util.isChatEnabled(userId, ServiceDeskUtil.getInstance().getUserType(userId)));
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }
}
