// Stand-in for the service-desk platform's TechnicianKeyUtil: API keys of technicians (table TechnicianKeyDefinition,
// keyed by the login of table AaaLogin).
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public class TechnicianKeyUtil {
    private static TechnicianKeyUtil instance = new TechnicianKeyUtil();

    public static TechnicianKeyUtil getInstance() {
        return instance;
    }

    /** The login rows (AaaLogin) of a user name with its key row (TechnicianKeyDefinition); empty when it has no key. */
    public DataObject getTechnicianKeyLoginInfoFromUserName(String userName, String domainName) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0, false);
        if (domainName != null && !domainName.isEmpty() && !"-".equals(domainName)) {
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
        }
        DataObject loginDO = DataAccess.get("AaaLogin", crit);
        if (loginDO.isEmpty()) {
            return loginDO;
        }
        Object loginId = loginDO.getFirstValue("AaaLogin", "LOGIN_ID");
        DataObject keyDO = DataAccess.get("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, 0));
        if (!keyDO.isEmpty()) {
            keyDO.merge(loginDO);
        }
        return keyDO;
    }

    public Long getLoginID(Long userId) {
        return SDQueryUtil.longValue("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", userId);
    }

    /** The login whose key this is, while the key is active and not past its validity (-1: no end). */
    public Long getLoginIDForKey(String technicianKey) {
        if (technicianKey == null || technicianKey.isEmpty()) {
            return null;
        }
        return SDQueryUtil.longValue("SELECT LOGIN_ID FROM TechnicianKeyDefinition WHERE TECHNICIANKEY = ?"
                + " AND (STATUS IS NULL OR LOWER(STATUS) = ?) AND (VALIDITY IS NULL OR VALIDITY = -1 OR VALIDITY > ?)",
                technicianKey, "active", System.currentTimeMillis());
    }

    public void updateTechnicianKeyInfo(Hashtable values, DataObject keyDO) throws DataAccessException {
        Row keyRow = keyDO.getRow("TechnicianKeyDefinition");
        for (Object o : values.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            keyRow.set((String) e.getKey(), e.getValue());
        }
        keyDO.updateRow(keyRow);
        DataAccess.update(keyDO);
    }

    /** A new random key; the user name plays no part in it. */
    public String generateTechAPIKey(String userName, Object seed) {
        return UUID.randomUUID().toString().toUpperCase();
    }

    public DataObject addTechnicianKeyInfo(String technicianKey, String validity, Long loginId, String status) throws DataAccessException {
        DataObject keyDO = DataAccess.constructDataObject();
        Row keyRow = new Row("TechnicianKeyDefinition");
        keyRow.set("TECHNICIANKEY", technicianKey);
        keyRow.set("LOGIN_ID", loginId);
        keyRow.set("VALIDITY", Long.valueOf(validity));
        keyRow.set("STATUS", status);
        keyRow.set("CREATEDTIME", System.currentTimeMillis());
        keyDO.addRow(keyRow);
        return DataAccess.add(keyDO);
    }
}
