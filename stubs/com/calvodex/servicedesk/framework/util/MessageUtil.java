// Stand-in for the service-desk platform's MessageUtil: messages shown after an action (request attribute
// "messages", text from the message bundle).
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class MessageUtil {
    private static MessageUtil instance = new MessageUtil();

    public static MessageUtil getInstance() {
        return instance;
    }

    /** A message of a type ("success", "failure"...) with the text of a bundle key. */
    public String[] constructMSGForm(String type, String key) {
        return new String[]{type, new SDResourceBundle().getString(key)};
    }

    public void appendMessageForm(HttpServletRequest request, String[] message) {
        List<String[]> messages = (List<String[]>) request.getAttribute("messages");
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("messages", messages);
        }
        messages.add(message);
    }

    public ServiceDeskException constructSDException(String key) {
        return new ServiceDeskException(new SDResourceBundle().getString(key));
    }
}
