// Stand-in for the service-desk platform's WorkOrderTransientObject: what a request operation carries along (the
// request before the change, where it came from, the tables to join).
package com.calvodex.servicedesk.workorder.util;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderTransientObject {
    private final List<String> joinTables = new ArrayList<>();
    private Object oldWOBean;
    private boolean fromMail;
    private boolean internalScheduleDirectDelete;

    public boolean getIsFromMail() {
        return fromMail;
    }

    /** Set for a request made from a fetched mail. */
    public void setIsFromMail(boolean fromMail) {
        this.fromMail = fromMail;
    }

    public void addJoinTables(String tableName) {
        if (!joinTables.contains(tableName)) {
            joinTables.add(tableName);
        }
    }

    public boolean getIsInternalScheduleDirectDelete() {
        return internalScheduleDirectDelete;
    }

    public Object getOldWOBean() {
        return oldWOBean;
    }

    /** Set by the request update (V3 stand-in) before the change is written. */
    public void setOldWOBean(Object oldWOBean) {
        this.oldWOBean = oldWOBean;
    }
}
