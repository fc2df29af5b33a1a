// Stand-in for the service-desk platform's GlobalConfigUtil: settings of the service desk, from the table GlobalConfig
// (CATEGORY, PARAMETER, PARAMVALUE) and the product settings file mspdesk.properties.
package com.adventnet.servicedesk.utils;

import java.io.InputStream;
import java.util.Properties;

public class GlobalConfigUtil {
    private static GlobalConfigUtil instance = new GlobalConfigUtil();
    private static Properties settings;

    public static GlobalConfigUtil getInstance() {
        return instance;
    }

    /** The value of a parameter in a category of GlobalConfig, or null. */
    public String getGlobalConfigValue(String parameter, String category) {
        return SDQueryUtil.stringValue("SELECT PARAMVALUE FROM GlobalConfig WHERE LOWER(CATEGORY) = LOWER(?) AND LOWER(PARAMETER) = LOWER(?)",
                category, parameter);
    }

    /** Sets a parameter of a category of GlobalConfig to the value, in place of the row held. */
    public void setGlobalConfigValue(String parameter, String category, String value) {
        SDQueryUtil.execute("DELETE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", category, parameter);
        SDQueryUtil.execute("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", category, parameter, value);
    }

    /** A product setting of mspdesk.properties (overridden by a system property of the same name). */
    public static synchronized String getProductSetting(String name, String defaultValue) {
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = GlobalConfigUtil.class.getResourceAsStream("/mspdesk.properties")) {
                if (in != null) {
                    settings.load(in);
                }
            } catch (Exception e) {
                // no settings file: defaults
            }
        }
        return System.getProperty(name, settings.getProperty(name, defaultValue));
    }

    public static boolean isProductSettingEnabled(String name, boolean defaultValue) {
        return Boolean.parseBoolean(getProductSetting(name, String.valueOf(defaultValue)));
    }
}
