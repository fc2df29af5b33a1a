/*
 * Reads servlet settings once from the class-path resource MSPXMLConfig.xml into a static map of
 * servlet name → attribute map, then answers lookups from it. getParamsMap hands out a copy of one
 * servlet's entry. getAccountDisplay takes such a map, reads its "accountName" field name, and
 * resolves the account that the call's input names under that field. The synchronized load fills
 * the cache on first use; a missing or unreadable resource leaves it empty, and it is not read
 * again.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.AccountDisplay;
import com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIJSONUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIXMLUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Account settings of list views and API servlets, by servlet name, from the resource
 * MSPXMLConfig.xml: each &lt;servlet name="..."&gt; element's attributes (e.g. sessionAttribute,
 * siteRestricted, accountName) are its parameters.
 */
public class MSPXMLConfig {

    private static final Logger LOGGER = Logger.getLogger(MSPXMLConfig.class.getName());

    private static Map<String, Map<String, String>> config = null;

    /**
     * Synchronized so that concurrent first calls parse the file only once. config is assigned
     * before parsing, so after a parse failure the empty or partly filled map stays cached and
     * later calls do not retry.
     */
    private static synchronized Map<String, Map<String, String>> load() {
        if (config == null) {
            config = new HashMap<String, Map<String, String>>();
            try (InputStream in = MSPXMLConfig.class.getClassLoader().getResourceAsStream("MSPXMLConfig.xml")) {
                if (in != null) {
                    NodeList servlets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("servlet");
                    for (int i = 0; i < servlets.getLength(); i++) {
                        Element servlet = (Element) servlets.item(i);
                        Map<String, String> params = new HashMap<String, String>();
                        NamedNodeMap attributes = servlet.getAttributes();
                        for (int j = 0; j < attributes.getLength(); j++) {
                            // Every attribute is kept, "name" included, so the servlet name also
                            // appears among its own parameters.
                            params.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                        }
                        // When two elements share a name, the later one replaces the earlier
                        // entry.
                        config.put(servlet.getAttribute("name"), params);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to read MSPXMLConfig.xml", e);
            }
        }
        return config;
    }

    /** The parameters of the servlet, or null when it has no entry. */
    public static Map getParamsMap(String servletName, HttpServletRequest request) {
        Map<String, String> params = load().get(servletName);
        // A copy is returned, so a caller that changes the map does not change the cached
        // settings.
        return (params == null) ? null : new HashMap<String, String>(params);
    }

    /**
     * The account a call of the servlet is shown for: the account named in the details of the call's input (json
     * when its format is json, else xml) under the field its entry's "accountName" parameter gives; null when the
     * entry gives none or the input names no account that exists.
     */
    public static AccountDisplay getAccountDisplay(String servletName, Map paramsMap, HttpServletRequest request) {
        Object field = (paramsMap == null) ? null : paramsMap.get("accountName");
        if (field == null) {
            return null;
        }
        // Any format other than exactly "json", including no format parameter, is read as XML.
        MSPAPIFormatUtil formatUtil = "json".equals(request.getParameter("format")) ? MSPAPIJSONUtil.getInstance() : MSPAPIXMLUtil.getInstance();
        try {
            // Errors from reading the input or looking up the account are logged at FINE and
            // treated as "no account" rather than failing the call.
            Long accountId = AccountUtil.getInstance().getMSPAccountId(formatUtil.getElementValue(field.toString(), formatUtil.getData(request)));
            return (accountId == null) ? null : new AccountDisplay(accountId);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No account in the input of " + servletName, e);
            return null;
        }
    }
}
