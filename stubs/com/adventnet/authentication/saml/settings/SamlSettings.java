// Stand-in for the service-desk platform's SamlSettings: the SAML settings of one service provider / identity
// provider pair, as read from their rows.
package com.adventnet.authentication.saml.settings;

import com.adventnet.persistence.DataObject;

public class SamlSettings {

    public SamlSettings(DataObject settingsDO) {
    }
}
