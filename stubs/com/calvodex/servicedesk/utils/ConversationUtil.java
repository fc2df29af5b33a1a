// Stand-in for the service-desk platform's ConversationUtil.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.SelectQuery;
import java.util.ArrayList;

public class ConversationUtil {
    protected SelectQuery getWorkOrderPersonalitySQL(ArrayList escapeList, boolean includeUDF, long templateID) throws Exception {
        return null;
    }
}
