// Stand-in for the service-desk platform's UserAdminUtil: users (tables SDUser, AaaUser, AaaContactInfo,
// RequesterAccountMapping), technicians and requesters as ServiceDeskUtil tells them apart.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAdminUtil {
    /** Manager role value: the requester sees the requests of his account. */
    public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;
    private static UserAdminUtil instance = new UserAdminUtil();

    public static UserAdminUtil getInstance() {
        return instance;
    }

    /** The user's rows of SDUser and AaaUser. */
    public DataObject getUserDO(Long userId) throws Exception {
        DataObject dobj = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));
        dobj.merge(DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0)));
        return dobj;
    }

    /** Column -> value of the user's row of AaaUser. */
    public Map getUserDetails(Long userId) {
        Map details = new HashMap();
        List<Object[]> rows = SDQueryUtil.rows("SELECT USER_ID, FIRST_NAME, LAST_NAME, DESCRIPTION FROM AaaUser WHERE USER_ID = ?", userId);
        if (!rows.isEmpty()) {
            String[] columns = {"USER_ID", "FIRST_NAME", "LAST_NAME", "DESCRIPTION"};
            for (int i = 0; i < columns.length; i++) {
                details.put(columns[i], rows.get(0)[i]);
            }
        }
        return details;
    }

    public boolean isTechnician(Long userId) {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    public boolean isRequester(Long userId) {
        return userId != null && !isTechnician(userId) && SDQueryUtil.value("SELECT 1 FROM SDUser WHERE USERID = ?", userId) != null;
    }

    /** The active user of the account with that mail address and/or name (either may be null). */
    public Long getActiveUserId(String email, String name, Long accountId) {
        return SDQueryUtil.longValue("SELECT u.USERID FROM SDUser u JOIN RequesterAccountMapping r ON r.USERID = u.USERID"
                + " LEFT JOIN AaaUserContactInfo uc ON uc.USER_ID = u.USERID LEFT JOIN AaaContactInfo c ON c.CONTACTINFO_ID = uc.CONTACTINFO_ID"
                + " WHERE r.ACCOUNTID = ? AND (u.STATUS IS NULL OR UPPER(u.STATUS) = ?)"
                + " AND (? IS NULL OR LOWER(c.EMAILID) = LOWER(?)) AND (? IS NULL OR LOWER(u.FIRSTNAME) = LOWER(?) OR LOWER(CONCAT(u.FIRSTNAME, ' ', u.LASTNAME)) = LOWER(?))",
                accountId, "ACTIVE", email, email, name, name, name);
    }

    /** The sites (id -> name) to choose from. */
    public Map populateSite(Object userId) {
        return ServiceDeskUtil.getInstance().getAllActiveSites();
    }

    /** Users who reported to the removed users: reporting lines are not kept in these tables, so nothing changes. */
    public void updateReportingto(Long[] userIds) {
    }
}
