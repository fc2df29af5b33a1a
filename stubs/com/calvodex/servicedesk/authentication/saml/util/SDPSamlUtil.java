// Stand-in for the service-desk platform's SDPSamlUtil.
package com.calvodex.servicedesk.authentication.saml.util;

public class SDPSamlUtil {
}
