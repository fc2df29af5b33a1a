// Stand-in for the service-desk platform's SamlSettings.
package com.adventnet.authentication.saml.settings;

public class SamlSettings {
}
