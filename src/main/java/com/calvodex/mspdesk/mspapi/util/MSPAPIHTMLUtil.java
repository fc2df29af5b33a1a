/*
 * Renders a reply tree as an html page of nested tables, while input in this form goes through the
 * xml parser unchanged. One lazily made instance is shared, and write wraps the page shell around
 * the recursive writeValue.
 */
package com.calvodex.mspdesk.mspapi.util;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** The html form of the v1 API: input as in xml, output as nested tables. */
public class MSPAPIHTMLUtil extends MSPAPIFormatUtil {

	private static MSPAPIHTMLUtil htmlUtil = null;

	protected MSPAPIHTMLUtil() {
	}

	public synchronized static MSPAPIHTMLUtil getInstance() {
		if (htmlUtil == null) {
			htmlUtil = new MSPAPIHTMLUtil();
		}
		return htmlUtil;
	}

	protected JSONObject parse(String data) throws Exception {
		return MSPAPIXMLUtil.getInstance().parse(data);
	}

	protected String write(JSONObject output) {
		StringBuilder html = new StringBuilder("<html><body>");
		writeValue(output, html);
		return html.append("</body></html>").toString();
	}

	/**
	 * Objects become a bordered table with one row per key, arrays write their items back to back
	 * with no separator, and scalars become escaped text: {"a":[1,2]} gives <table
	 * border="1"><tr><th>a</th><td>12</td></tr></table>.
	 */
	private void writeValue(Object value, StringBuilder html) {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			html.append("<table border=\"1\">");
			for (String key : obj.keySet()) {
				html.append("<tr><th>").append(StringEscapeUtils.escapeHtml4(key)).append("</th><td>");
				writeValue(obj.get(key), html);
				html.append("</td></tr>");
			}
			html.append("</table>");
		} else if (value instanceof JSONArray) {
			for (Object item : (JSONArray) value) {
				writeValue(item, html);
			}
		} else {
			html.append(StringEscapeUtils.escapeHtml4(String.valueOf(value)));
		}
	}
}
