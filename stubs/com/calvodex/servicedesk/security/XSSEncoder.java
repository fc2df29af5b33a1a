// Stand-in for the service-desk platform's XSSEncoder.
package com.calvodex.servicedesk.security;

public class XSSEncoder {
    private static XSSEncoder instance = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return instance;
    }

    // TODO-H ContractNameTransformer.java:42 decl; ContractNameTransformer.java:73 concat; ContractNoTransformer.java:40 decl; ContractNoTransformer.java:72 concat; MSPAccountNameColumnTransformer.java:55 arg
    public String encodeHTML(String name) {
        return null;
    }
}
