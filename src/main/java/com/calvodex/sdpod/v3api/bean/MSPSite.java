/*
 * Trims an incoming site name to the text after its first separator and then hands the altered
 * JSON to the parent merge, so the caller's object is changed in place.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSite extends DynamicEntityBean {
	private static Logger logger = Logger.getLogger(MSPSite.class.getName());

	@Override
	public void merge(JSONObject inputData) throws SDPAPIException {

		String siteName = inputData.optString("name");
		// A missing name gives an empty string from optString, so that case skips the trim.
		if (!"".equals(siteName)) {
			// Keep only the part of the name after the '»' separator
			int index = siteName.indexOf(187);
			if (index != -1) {
				// For example, "Region » North" becomes "North", because trim drops the space
				// after the separator.
				siteName = siteName.substring(index + 1).trim();
				inputData.put("name", siteName);
			}
		}
		super.merge(inputData);
		logger.log(Level.INFO, "merge method overriden");
	}
}
