// Stand-in for the service-desk platform's DynamicUserImpl: users created on sign-in (by SAML or AD); the base adds
// no input data.
package com.adventnet.servicedesk.cmdb.util;

import org.json.JSONObject;

public class DynamicUserImpl {
    protected JSONObject getUserInputData(String userName, String userPassword, String domainName, Long samlId) throws Exception {
        return new JSONObject();
    }
}
