// Stand-in for the service-desk platform's SDPAPIMobileDeviceUtil: mobile devices registered for push notifications; push can't run here, so no device is kept.
package com.calvodex.servicedesk.sdpapi.notification;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Properties;

public class SDPAPIMobileDeviceUtil {

	private static SDPAPIMobileDeviceUtil deviceUtil = null;

	public static synchronized SDPAPIMobileDeviceUtil getInstance() {
		if (deviceUtil == null) {
			deviceUtil = new SDPAPIMobileDeviceUtil();
		}
		return deviceUtil;
	}

	/** Registers the device for push notifications: push can't run here, so nothing is kept. */
	public void registerDevice(Properties deviceProps, Long userId, SDPAPIForm apiForm) throws Exception {
	}

	/** Unregisters the device; no device is kept here, so none is found (null). */
	public Object unregisterDevice(Properties deviceProps, Long userId, SDPAPIForm apiForm) throws Exception {
		return null;
	}
}
