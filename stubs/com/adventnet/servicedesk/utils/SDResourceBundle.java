// Stand-in for the service-desk platform's SDResourceBundle: messages from the bundle ApplicationResources.properties.
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class SDResourceBundle {
    private final Locale locale;

    public SDResourceBundle() {
        this(Locale.getDefault());
    }

    public SDResourceBundle(Locale locale) {
        this.locale = locale != null ? locale : Locale.getDefault();
    }

    public SDResourceBundle(HttpServletRequest request) {
        this(request != null ? request.getLocale() : null);
    }

    /** The bundle of a user: the user's locale. */
    public SDResourceBundle(Long userId) {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle();
    }

    static ResourceBundle bundle(Locale locale) {
        try {
            return ResourceBundle.getBundle("ApplicationResources", locale);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /** The text of a message key, its {n} filled from args; a key the bundle lacks is answered as it is. */
    public String getString(String key, Object... args) {
        return ResourcesUtil.getInstance().getString(bundle(locale), key, args);
    }
}
