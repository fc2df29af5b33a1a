// Stand-in for the service-desk platform's CSSUtil: theme settings (table GlobalPersonalize, KEY -> JSON DATA; the
// global theme under "theme_settings").
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import org.json.JSONObject;

public class CSSUtil {
    /** The name of the stylesheet the theme is written to. */
    protected String getUserCSSName(JSONObject colors) {
        return "user.css";
    }

    public boolean getUserAllowedCustomizeTheme() {
        JSONObject theme = getUICustomization("theme_settings");
        return theme != null && theme.optBoolean("allow_user_customization", false);
    }

    /** Keeps the theme; answers the name of its stylesheet (css_name). */
    public String applyCustomizedCssSettings(JSONObject colors) {
        String cssName = getUserCSSName(colors);
        SDQueryUtil.execute("DELETE FROM GlobalPersonalize WHERE KEY = ?", "theme_settings");
        SDQueryUtil.execute("INSERT INTO GlobalPersonalize (KEY, DATA, MODIFIEDTIME) VALUES (?, ?, ?)", "theme_settings", colors.toString(), System.currentTimeMillis());
        return new JSONObject().put("success", true).put("css_name", cssName).toString();
    }

    public JSONObject getUICustomization(String key) {
        String data = SDQueryUtil.stringValue("SELECT DATA FROM GlobalPersonalize WHERE KEY = ?", key);
        return data != null ? new JSONObject(data) : null;
    }
}
