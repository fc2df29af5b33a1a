// Stand-in for the service-desk platform's InlineImageUtil: access keys for images inline in rich text.
package com.calvodex.servicedesk.v3api.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InlineImageUtil {
    private static final InlineImageUtil INSTANCE = new InlineImageUtil();
    private static final Pattern IMG_SRC = Pattern.compile("(<img[^>]*\\ssrc=\")([^\"?]*)(\")");

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    /** The key naming the entity an inline image belongs to. */
    public String getImageToken(String entityName, Long entityId, Long userId) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((entityName + ":" + entityId).getBytes(StandardCharsets.UTF_8));
    }

    /** Each inline image source of the content with the entity's key appended. */
    public String appendImageToken(String content, String entityName, Long entityId, Long userId) {
        if (content == null) {
            return null;
        }
        Matcher m = IMG_SRC.matcher(content);
        StringBuffer sb = new StringBuffer();
        String key = getImageToken(entityName, entityId, userId);
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + "?key=" + key + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
