// Stand-in for the service-desk platform's SDPSamlUtil: SAML sign-on settings of this service provider (tables SAMLSP,
// SAMLIDP, IdpMapping). No identity provider is reached and no certificate is made here.
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.json.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SDPSamlUtil {
    public static String troubleshoot;
    public static String customLoginTroubleshoot;
    public static String newUserLoginTroubleshoot;
    private static SDPSamlUtil instance;

    /** The edition's SAML utility (util-classes.properties SAML_UTIL), else this plain one. */
    public static synchronized SDPSamlUtil getInstance() {
        if (instance == null) {
            instance = (SDPSamlUtil) ServiceDeskUtil.getUtilClassInstance("SAML_UTIL", null);
            if (instance == null) {
                instance = new SDPSamlUtil();
            }
        }
        return instance;
    }

    /** A new service provider row; its sign-on responses come back to this server. */
    protected Row createSPRow() throws Exception {
        Row sp = new Row("SAMLSP");
        sp.set("ACS_URL", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/SamlResponseServlet");
        sp.set("SLS_URL", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/SamlLogout");
        return sp;
    }

    public boolean isSAMLEnabled(HttpServletRequest request) throws Exception {
        return SamlUtil.isSamlEnabled();
    }

    public void enableSaml(HttpServletRequest request, JSONObject status) {
        setMappingsEnabled(true);
        if (status != null) {
            status.put("status", "success");
        }
    }

    public void disableSaml(HttpServletRequest request, JSONObject status) {
        disableSaml();
        if (status != null) {
            status.put("status", "success");
        }
    }

    public void disableSaml() {
        setMappingsEnabled(false);
    }

    /** Every mapping on or off, written through the persistence layer so that what was cached from IdpMapping is dropped. */
    private void setMappingsEnabled(boolean enabled) {
        UpdateQuery update = new UpdateQueryImpl("IdpMapping");
        update.setUpdateColumn("ENABLED", enabled);
        try {
            DataAccess.update(update);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** No certificate is made here: the service provider keeps none until one is saved. */
    public void generateCertificate(Long id) throws Exception {
    }

    protected void saveCertificate(Long id, String pemCertString, String privateString) throws Exception {
        SDQueryUtil.execute("UPDATE SAMLSP SET CERTIFICATE = ?, PRIVATE_KEY = ? WHERE ID = ?", pemCertString, privateString, id);
    }

    public JSONObject getSamlProperties(long spId, SDResourceBundle bnd) {
        JSONObject props = new JSONObject();
        for (Object[] r : SDQueryUtil.rows("SELECT ID, ACS_URL, SLS_URL, CERTIFICATE FROM SAMLSP WHERE ID = ?", spId)) {
            props.put("id", r[0]).put("acs_url", r[1]).put("sls_url", r[2]).put("certificate", r[3]).put("metadata_url", getSPMetaDataLink(spId));
        }
        return props;
    }

    public Long getIdFromRequest(HttpServletRequest request) {
        String id = request.getParameter("id");
        return id != null && !id.isEmpty() ? Long.valueOf(id) : null;
    }

    /** The service provider of the sign-on request (parameter "id"), else the default mapping's. */
    public Long getSpId(HttpServletRequest request) {
        Long id = getIdFromRequest(request);
        return id != null ? id : SDQueryUtil.longValue("SELECT SPID FROM IdpMapping WHERE ISDEFAULT = TRUE");
    }

    /** The identity provider of the sign-on request's service provider (IdpMapping). */
    public Long getIdpId(HttpServletRequest request) throws Exception {
        Long spId = getSpId(request);
        return spId == null ? null : SDQueryUtil.longValue("SELECT IDPID FROM IdpMapping WHERE SPID = ?", spId);
    }

    /** A mapping can be enabled when its service provider and identity provider exist. */
    protected boolean validateSaml(Long id, SDResourceBundle bnd, JSONObject status) throws Exception {
        return SDQueryUtil.value("SELECT 1 FROM IdpMapping m JOIN SAMLSP s ON s.ID = m.SPID WHERE m.SPID = ?", id) != null;
    }

    protected String getSPMetaDataLink(Long mappingID) {
        return ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/SamlMetadata";
    }

    /** The identity provider's mapping (IdpMapping), its name-id format unspecified. */
    public JSONObject getIDPProperties(Long idpId) {
        JSONObject props = new JSONObject().put("name_id_format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        for (Object[] r : SDQueryUtil.rows("SELECT IDPID, NAME, SPID FROM IdpMapping WHERE IDPID = ?", idpId)) {
            props.put("id", r[0]).put("name", r[1]).put("sp_id", r[2]);
        }
        return props;
    }

    /** The first value of the claim named like the field. */
    public static String getIdpClaimValue(long idpId, Map<String, List<String>> attributes, String fieldName, boolean mandatory) {
        List<String> values = attributes != null ? attributes.get(fieldName) : null;
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    /** The claim of the field for the service provider's sign-on; the plain default: as the identity provider gave it. */
    public String getIdpClaimValue(Long spId, long idpId, Map<String, List<String>> attributes, String sdFieldName, boolean mandatory) throws Exception {
        return getIdpClaimValue(idpId, attributes, sdFieldName, mandatory);
    }

    /** Where the login page's SAML sign-on starts; the plain default: none. */
    public URI getSamlRequestURI(HttpServletRequest request) throws Exception {
        return null;
    }

    /** Whether the login page of the account hides its password form; the plain default: it shows it. */
    public boolean isLoginFormCollapsed(Long accountId) throws Exception {
        return false;
    }

    /** Hides (true) or shows the password form where the service provider of the request (parameter "id") signs in (IdpMapping LOGINFORM_ENABLED). */
    public void setHideLoginForm(boolean value, HttpServletRequest request) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("IdpMapping");
        update.setUpdateColumn("LOGINFORM_ENABLED", value);
        update.setCriteria(new Criteria(Column.getColumn("IdpMapping", "SPID"), getIdFromRequest(request), 0));
        DataAccess.update(update);
    }

    /** The service provider of a mapping: a new one (SAMLSP row, with its certificate) when none is given. */
    public Long constructSPDetails(Long id) throws Exception {
        if (id != null) {
            return id;
        }
        Row sp = createSPRow();
        DataAccess.add(sp);
        generateCertificate(sp.getLong("ID"));
        return sp.getLong("ID");
    }

    /** Ties the service provider of the request (parameter "id") to the identity provider, under the name given. */
    public void addMappingDetails(HttpServletRequest request, Long idpId) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("IdpMapping");
        update.setUpdateColumn("IDPID", idpId);
        if (request.getParameter("name") != null) {
            update.setUpdateColumn("NAME", request.getParameter("name"));
        }
        update.setCriteria(new Criteria(Column.getColumn("IdpMapping", "SPID"), getIdFromRequest(request), 0));
        DataAccess.update(update);
    }
}
