// Stand-in for the service-desk platform's SDPSamlUtil.
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class SDPSamlUtil {
    protected Row createSPRow() throws Exception {
        return null;
    }

    public boolean isSAMLEnabled(HttpServletRequest request) throws Exception {
        return false;
    }

    public void enableSaml(HttpServletRequest request, JSONObject status) {
    }

    public void disableSaml(HttpServletRequest request, JSONObject status) {
    }

    public void generateCertificate(Long id) throws Exception {
    }

    protected void saveCertificate(Long id, String pemCertString, String privateString) throws Exception {
    }

    public JSONObject getSamlProperties(long spId, SDResourceBundle bnd) {
        return new JSONObject();
    }

    public Long getIdFromRequest(HttpServletRequest request) {
        return null;
    }

    protected boolean validateSaml(Long id, SDResourceBundle bnd, JSONObject status) throws Exception {
        return false;
    }

    protected String getSPMetaDataLink(Long mappingID) {
        return null;
    }

    // TODO-H MSPDynamicUserImpl.java:36 decl
    public JSONObject getIDPProperties(Long id) {
        return new JSONObject();
    }

    private static SDPSamlUtil instance = new SDPSamlUtil();

    public static SDPSamlUtil getInstance() {
        return instance;
    }

    // TODO-H MSPSamlUtil.java:969 decl
    public Long getSpId(HttpServletRequest httpServletRequest) {
        return null;
    }

    // TODO-H MSPSamlUtil.java:979 decl
    public static String getIdpClaimValue(long num, Map map, String name, boolean flag) {
        return name;
    }

    // TODO-H field MSPSamlUtil.java:61 arg
    public static String troubleshoot;

    // TODO-H field MSPSamlUtil.java:62 arg
    public static String customLoginTroubleshoot;

    // TODO-H field MSPSamlUtil.java:63 arg
    public static String newUserLoginTroubleshoot;

    // TODO-H MSPSamlAction.java:114 assign
    public Long constructSPDetails(Long id) {
        return id;
    }

    // TODO-H MSPSamlUtil.java:252 stmt
    public void disableSaml() {
    }
}
