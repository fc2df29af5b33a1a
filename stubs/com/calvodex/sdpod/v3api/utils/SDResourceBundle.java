// Stand-in for the service-desk platform's SDResourceBundle: V3 API messages from the bundle ApplicationResources.properties.
package com.calvodex.sdpod.v3api.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SDResourceBundle {
    private static ResourceBundle bundle() {
        try {
            return ResourceBundle.getBundle("ApplicationResources");
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /** The text of a message key; a key the bundle lacks is answered as it is. */
    public static String getI18nMsg(String key) {
        return getI18nMsg(key, null);
    }

    public static String getI18nMsg(String key, Object[] args) {
        ResourceBundle b = bundle();
        String text = key;
        if (b != null && key != null && b.containsKey(key)) {
            text = b.getString(key);
        }
        if (args != null && args.length > 0 && text != null) {
            text = MessageFormat.format(text, args);
        }
        return text;
    }
}
