/*
 * Converts between xml text and the JSON tree through org.json's XML class, sharing one lazily
 * made instance.
 */
package com.calvodex.mspdesk.mspapi.util;

import org.json.JSONObject;
import org.json.XML;
import org.json.XMLParserConfiguration;

/** The xml form of the v1 API: the same tree as the json form, one element per key. */
public class MSPAPIXMLUtil extends MSPAPIFormatUtil {

	private static MSPAPIXMLUtil xmlUtil = null;

	protected MSPAPIXMLUtil() {
	}

	public synchronized static MSPAPIXMLUtil getInstance() {
		if (xmlUtil == null) {
			xmlUtil = new MSPAPIXMLUtil();
		}
		return xmlUtil;
	}

	protected JSONObject parse(String data) throws Exception {
		// KEEP_STRINGS leaves element text as strings, so 007 stays "007" instead of becoming a
		// number.
		return XML.toJSONObject(data, XMLParserConfiguration.KEEP_STRINGS);
	}

	protected String write(JSONObject output) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XML.toString(output);
	}
}
