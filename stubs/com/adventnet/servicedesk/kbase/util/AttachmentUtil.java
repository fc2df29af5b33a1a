// Stand-in for the service-desk platform's AttachmentUtil.
package com.adventnet.servicedesk.kbase.util;

public class AttachmentUtil {
}
