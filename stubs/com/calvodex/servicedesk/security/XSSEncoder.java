// Stand-in for the service-desk platform's XSSEncoder: escapes text for HTML.
package com.calvodex.servicedesk.security;

public class XSSEncoder {
    private static XSSEncoder instance = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return instance;
    }

    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#x27;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
