// Stand-in for the service-desk platform's SAML sign-on request servlet (/SamlRequestServlet?id=SP), where the sign-in of
// a login page starts. No identity provider is reached: the answer is the redirect the servlet would send, to the
// identity provider's sign-on URL (setting saml.idp.url) with a SAML request naming the service provider's ACS URL
// (SAMLSP); a service provider that is unknown or whose sign-on is off is not found.
package com.adventnet.authentication.saml;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamlRequestServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SDPSamlUtil util = SDPSamlUtil.getInstance();
        String acsUrl;
        try {
            Long spId = util.getIdFromRequest(request);
            acsUrl = spId != null && util.isSAMLEnabled(request) ? SDQueryUtil.stringValue("SELECT ACS_URL FROM SAMLSP WHERE ID = ?", spId) : null;
        } catch (Exception e) {
            acsUrl = null;
        }
        if (acsUrl == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No SAML sign-on for this service provider");
            return;
        }
        String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID()
                + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" AssertionConsumerServiceURL=\"" + acsUrl + "\"/>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(authnRequest.getBytes(StandardCharsets.UTF_8));
        }
        String samlRequest = Base64.getEncoder().encodeToString(deflated.toByteArray());
        response.sendRedirect(GlobalConfigUtil.getProductSetting("saml.idp.url", "http://127.0.0.1/idp/sso") + "?SAMLRequest=" + URLEncoder.encode(samlRequest, StandardCharsets.UTF_8));
    }
}
