// Stand-in for the service-desk platform's AttachmentUtil.
package com.adventnet.servicedesk.kbase.util;

public class AttachmentUtil {
    private static AttachmentUtil instance = new AttachmentUtil();

    public static AttachmentUtil getInstance() {
        return instance;
    }

    // TODO-H MSPRequestNotificationActionDispatcher.java:42 stmt; MSPRequestSignoffListener.java:44 stmt
    public void deleteAttachments(Long id) {
    }
}
