// Stand-in for the service-desk platform's MileStoneUtil.
package com.calvodex.servicedesk.project.util;

public class MileStoneUtil {
    private static MileStoneUtil instance = new MileStoneUtil();

    public static MileStoneUtil getInstance() {
        return instance;
    }

    // TODO-H MSPTaskValidator.java:70 decl
    public Long getParentProjectID(Long id) {
        return id;
    }
}
