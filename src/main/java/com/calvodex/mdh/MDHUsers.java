/*
 * Decides whether a user belongs to a help desk by looking the user id up in PortalUsers or
 * PortalTechnicians. The lookup is narrowed to the help desk set on the current thread in
 * MDHThreadLocal; with none set, membership of any help desk counts. One shared instance is
 * created lazily, and the two cache-removal methods only log.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.List;
import java.util.logging.Logger;

/**
 * Users of the help desks (portals): requesters in PortalUsers, technicians in
 * PortalTechnicians (USERID, HELPDESKID).
 */
public class MDHUsers {

    private static final Logger LOGGER = Logger.getLogger(MDHUsers.class.getName());

    private static MDHUsers instance = null;

    public static synchronized MDHUsers getInstance() {
        if (instance == null) {
            instance = new MDHUsers();
        }
        return instance;
    }

    private boolean inPortal(String table, Long userId) throws Exception {
        // A null user is never a member, and no query is run for it.
        if (userId == null) {
            return false;
        }
        Criteria criteria = new Criteria(Column.getColumn(table, "USERID"), userId, QueryConstants.EQUAL);
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        if (helpdesk != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, "HELPDESKID"), helpdesk, QueryConstants.EQUAL));
        }
        // A user is a member when the lookup returns any USERID value for the criteria.
        return DBUtilities.getInstance().getResultObject(table, criteria, "USERID") != null;
    }

    public boolean isPortalRequester(Long userId) throws Exception {
        return inPortal("PortalUsers", userId);
    }

    public boolean isPortalTechnician(Long userId) throws Exception {
        return inPortal("PortalTechnicians", userId);
    }

    public boolean isPortalUser(Long userId) throws Exception {
        // The technician table is queried only when the user is not a requester.
        return isPortalRequester(userId) || isPortalTechnician(userId);
    }

    /** Users are read from the tables each time; nothing is cached to drop. */
    public void removeAccountIdCache(Long userId) {
        LOGGER.fine("No cached account for user " + userId);
    }

    public void removeFromUserCache(String cacheName, String table, List users, Long helpdeskId) {
        LOGGER.fine("No cached " + cacheName + " to drop");
    }
}
