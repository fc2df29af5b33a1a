/*
 * For each changed account group in the given AGUpdateDetails rows, asks the MSPAGMappingUtil of
 * each account-group-scoped entity to redo its account group handling for that group.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task scheduled by MSPAccountGroupEntityListener with the AGUpdateDetails rows of changed
 * account groups: re-saves every entity scoped by those groups so its accounts follow them.
 */
public class AccountGroupUpdateTask {

    private static final Logger LOGGER = Logger.getLogger(AccountGroupUpdateTask.class.getName());

    /** Entities whose account scope may come through account groups. */
    private static final String[] AG_ENTITIES = {"request_template", "category", "solution"};

    public void executeTask(DataObject agUpdateDetailsDO) throws Exception {
        // Null input, or input without AGUpdateDetails rows, does nothing.
        if (agUpdateDetailsDO == null || !agUpdateDetailsDO.containsTable("AGUpdateDetails")) {
            return;
        }
        Iterator it = agUpdateDetailsDO.getRows("AGUpdateDetails");
        while (it.hasNext()) {
            Long groupId = Long.valueOf(((Row) it.next()).get("GROUPID").toString());
            for (String entityName : AG_ENTITIES) {
                try {
                    // A failure is logged and the loops go on, so one entity or group failing does
                    // not stop the others.
                    MSPAGMappingUtil.getInstance(entityName).commonAccountGroupUpdateHandling(groupId);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Account group " + groupId + " update of " + entityName + " failed", e);
                }
            }
        }
    }
}
