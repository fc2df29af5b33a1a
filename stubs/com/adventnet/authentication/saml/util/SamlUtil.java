// Stand-in for the service-desk platform's SamlUtil.
package com.adventnet.authentication.saml.util;

public class SamlUtil {
}
