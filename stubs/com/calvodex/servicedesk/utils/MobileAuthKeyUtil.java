// Stand-in for the service-desk platform's MobileAuthKeyUtil: keys of the mobile app (table MobileAuthKey), one per
// login and device.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;

public class MobileAuthKeyUtil {
    public static DataObject addOrUpdateMobileAppKey(Long loginId, String deviceId) throws Exception {
        SDQueryUtil.execute("DELETE FROM MobileAuthKey WHERE LOGIN_ID = ? AND DEVICE_ID = ?", loginId, deviceId);
        SDQueryUtil.execute("INSERT INTO MobileAuthKey (MOBILE_AUTH_KEY, LOGIN_ID, DEVICE_ID) VALUES (?, ?, ?)", java.util.UUID.randomUUID().toString().toUpperCase(), loginId, deviceId);
        DataObject dobj = DataAccess.get("MobileAuthKey", new Criteria(Column.getColumn("MobileAuthKey", "LOGIN_ID"), loginId, 0));
        dobj.merge(DataAccess.get("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, 0)));
        dobj.merge(DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0)));
        return dobj;
    }
}
