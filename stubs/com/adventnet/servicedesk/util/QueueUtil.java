// Stand-in for the service-desk platform's QueueUtil.
package com.adventnet.servicedesk.util;

public class QueueUtil {
    private static QueueUtil instance = new QueueUtil();

    public static QueueUtil getInstance() {
        return instance;
    }

    // TODO-H MSPChatUtil.java:521 decl
    public String getQueueName(Long id, Object value) {
        return null;
    }

    // TODO-H MSPAPIAdminExecutor.java:297 assign
    public String getQueueID(String name, Long id) {
        return name;
    }
}
