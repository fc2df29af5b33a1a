// Stand-in for the service-desk platform's AttachmentUtil: attachments (table SDeskAttachment and their files).
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;

public class AttachmentUtil {
    private static AttachmentUtil instance = new AttachmentUtil();

    public static AttachmentUtil getInstance() {
        return instance;
    }

    public void deleteAttachments(Long attachmentId) {
        String path = SDQueryUtil.stringValue("SELECT ATTACHMENTPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?", attachmentId);
        if (path != null) {
            new java.io.File(path).delete();
        }
        SDQueryUtil.execute("DELETE FROM SDeskAttachment WHERE ATTACHMENTID = ?", attachmentId);
    }
}
