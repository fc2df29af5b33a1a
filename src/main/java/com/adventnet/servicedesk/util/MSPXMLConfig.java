package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.utils.AccountDisplay;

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
 * siteRestricted) are its parameters.
 */
public class MSPXMLConfig {

    private static final Logger LOGGER = Logger.getLogger(MSPXMLConfig.class.getName());

    private static Map<String, Map<String, String>> config = null;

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
                            params.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                        }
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
        return (params == null) ? null : new HashMap<String, String>(params);
    }

    /** The account display of the servlet: none is configured by MSPXMLConfig.xml entries. */
    public static AccountDisplay getAccountDisplay(String servletName, Map paramsMap, HttpServletRequest request) {
        return null;
    }
}
