// Stand-in for the service-desk platform's CSSUtil: theme settings (table GlobalPersonalize, KEY -> JSON DATA; the
// global theme under "theme_settings").
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.SDQueryUtil;
import org.json.JSONObject;

public class CSSUtil {
    protected String getUserCSSName(JSONObject colors) {
        return null;
    }

    public boolean getUserAllowedCustomizeTheme() {
        JSONObject theme = getUICustomization("theme_settings");
        return theme != null && theme.optBoolean("allow_user_customization", false);
    }

    public String applyCustomizedCssSettings(JSONObject colors) {
        SDQueryUtil.execute("DELETE FROM GlobalPersonalize WHERE KEY = ?", "theme_settings");
        SDQueryUtil.execute("INSERT INTO GlobalPersonalize (KEY, DATA, MODIFIEDTIME) VALUES (?, ?, ?)", "theme_settings", colors.toString(), System.currentTimeMillis());
        return new JSONObject().put("success", true).toString();
    }

    public JSONObject getUICustomization(String key) {
        String data = SDQueryUtil.stringValue("SELECT DATA FROM GlobalPersonalize WHERE KEY = ?", key);
        return data != null ? new JSONObject(data) : null;
    }
}
