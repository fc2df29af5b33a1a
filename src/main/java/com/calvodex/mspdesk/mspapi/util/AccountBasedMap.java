/*
 * Groups site names by account id in insertion order, in a two-level map that callers fill one
 * site at a time.
 */
package com.calvodex.mspdesk.mspapi.util;

import java.util.LinkedHashMap;

/** Site ids and names filed under the id of their account. */
public class AccountBasedMap extends LinkedHashMap<Long, LinkedHashMap<Long, String>> {

	private static final long serialVersionUID = 1L;

	public void put(Long accountId, Long siteId, String siteName) {
		// The inner map is created with an account's first site; a repeated site id replaces that
		// site's name.
		LinkedHashMap<Long, String> sites = get(accountId);
		if (sites == null) {
			sites = new LinkedHashMap<Long, String>();
			put(accountId, sites);
		}
		sites.put(siteId, siteName);
	}
}
