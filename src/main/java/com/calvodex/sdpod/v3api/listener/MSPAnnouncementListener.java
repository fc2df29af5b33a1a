/*
 * Passes announcement after-write handling unchanged to the parent announcement listener.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Logger;

public class MSPAnnouncementListener extends AnnouncementListener {
    private static Logger logger = Logger.getLogger(MSPAnnouncementListener.class.getName());

    public void afterDBEvent(EntityEvent event) throws Exception {
        super.afterDBEvent(event);
    }
}
