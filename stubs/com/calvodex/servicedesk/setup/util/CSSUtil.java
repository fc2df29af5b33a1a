// Stand-in for the service-desk platform's CSSUtil.
package com.calvodex.servicedesk.setup.util;

import org.json.JSONObject;

public class CSSUtil {
    protected String getUserCSSName(JSONObject colors) {
        return null;
    }

    // TODO-H MSPCSSUtil.java:75 arg
    public Object getUserAllowedCustomizeTheme() {
        return null;
    }

    // TODO-H MSPCSSUtil.java:70 arg
    public Object applyCustomizedCssSettings(JSONObject jSONObject) {
        return null;
    }

    // TODO-H MSPCSSUtil.java:124 decl
    public JSONObject getUICustomization(String name) {
        return null;
    }
}
