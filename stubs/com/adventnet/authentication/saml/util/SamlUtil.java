// Stand-in for the service-desk platform's SamlUtil: SAML sign-on settings (table IdpMapping). No identity provider
// is reached from here.
package com.adventnet.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDQueryUtil;

public class SamlUtil {

    /** The settings of the default mapping. */
    public static SamlSettings getSamlSettings() throws Exception {
        return new SamlSettings(DataAccess.get("IdpMapping", new Criteria(Column.getColumn("IdpMapping", "ISDEFAULT"), true, 0)));
    }

    public static SamlSettings getSAMLSettings(DataObject settingsDO) {
        return new SamlSettings(settingsDO);
    }

    /** Whether any identity provider mapping is enabled. */
    public static boolean isSamlEnabled() {
        return SDQueryUtil.value("SELECT 1 FROM IdpMapping WHERE ENABLED = TRUE") != null;
    }
}
