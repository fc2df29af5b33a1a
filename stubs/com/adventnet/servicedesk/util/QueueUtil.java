// Stand-in for the service-desk platform's QueueUtil: groups (table QueueDefinition).
package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;

public class QueueUtil {
    private static QueueUtil instance = new QueueUtil();

    public static QueueUtil getInstance() {
        return instance;
    }

    public String getQueueName(Long queueId, Object unused) {
        return SDQueryUtil.stringValue("SELECT QUEUENAME FROM QueueDefinition WHERE QUEUEID = ?", queueId);
    }

    public String getQueueID(String queueName, Long siteId) {
        return SDQueryUtil.stringValue("SELECT QUEUEID FROM QueueDefinition WHERE LOWER(QUEUENAME) = LOWER(?) AND SITEID = ?", queueName, siteId);
    }
}
