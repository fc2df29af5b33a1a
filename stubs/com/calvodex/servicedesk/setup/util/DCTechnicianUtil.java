// Stand-in for the service-desk platform's DCTechnicianUtil: technicians of the endpoint manager (DC). The DC technician
// sync gives a technician here the role his DC role names (AaaLogin -> AaaAccount -> AaaAuthorizedRole); DC itself is
// not called.
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

public class DCTechnicianUtil {
    private static DCTechnicianUtil instance;

    /** The instance the platform hands out: the MSP class registered for it (v3api-overrides.properties), else this class. */
    public static synchronized DCTechnicianUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (DCTechnicianUtil) com.calvodex.sdpod.v3api.utils.V3Overrides.newInstance(DCTechnicianUtil.class);
        }
        return instance;
    }

    /**
     * The DC technician sync of one technician: he gets here the role of his DC role's name (DCAdmin or DCGuest).
     * False when the DC role is another, no role has that name, or the user has no login account.
     */
    public boolean syncDCTechnicianRole(Long userId, String dcRole) throws Exception {
        if (!"DCAdmin".equals(dcRole) && !"DCGuest".equals(dcRole)) {
            return false;
        }
        Long roleId = getRoleId(dcRole);
        Object loginId = DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "LOGIN_ID");
        Object accountId = loginId == null ? null : DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL), "ACCOUNT_ID");
        if (roleId == null || accountId == null) {
            return false;
        }
        Criteria held = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        if (DataAccess.get("AaaAuthorizedRole", held).isEmpty()) {
            Row row = new Row("AaaAuthorizedRole");
            row.set("ACCOUNT_ID", accountId);
            row.set("ROLE_ID", roleId);
            DataAccess.add(row);
        }
        return true;
    }

    /** The id of the role of that name: the platform's own role lookup is not here; the MSP class gives it. */
    protected Long getRoleId(String roleName) throws Exception {
        return null;
    }
}
