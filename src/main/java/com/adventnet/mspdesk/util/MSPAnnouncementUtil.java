/*
 * Singleton holding the account scope of the announcement entity, built once on first call through
 * the parent constructor and kept apart from the parent's per-entity cache.
 */
package com.adventnet.mspdesk.util;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Account scope of the announcement entity.
 */
public class MSPAnnouncementUtil extends MSPAccMappingUtil {

    private static MSPAnnouncementUtil instance = null;

    private MSPAnnouncementUtil() {
        super(Entity.getByName("announcement"));
    }

    public static synchronized MSPAnnouncementUtil getInstance() {
        if (instance == null) {
            instance = new MSPAnnouncementUtil();
        }
        return instance;
    }
}
