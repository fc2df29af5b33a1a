// Stand-in for the service-desk platform's SecurityUtil.
package com.adventnet.iam.security;

import javax.xml.parsers.DocumentBuilder;

public class SecurityUtil {
    // TODO-H MSPAPIUtil.java:510 decl; MSPDCBundlingUtil.java:188 decl; MSPDCFormUtil.java:88 decl
    public static DocumentBuilder getDocumentBuilder() {
        return null;
    }
}
