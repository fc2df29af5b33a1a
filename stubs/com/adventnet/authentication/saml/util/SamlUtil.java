// Stand-in for the service-desk platform's SamlUtil.
package com.adventnet.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.persistence.DataObject;

public class SamlUtil {
    // TODO-H MSPSamlUtil.java:97 assign
    public static SamlSettings getSamlSettings() {
        return null;
    }

    // TODO-H MSPSamlUtil.java:100 assign
    public static SamlSettings getSAMLSettings(DataObject dataObject) {
        return null;
    }

    // TODO-H MSPSamlAction.java:216 arg; MSPSamlUtil.java:326 bool; MSPSamlUtil.java:336 decl
    public static boolean isSamlEnabled() {
        return false;
    }
}
