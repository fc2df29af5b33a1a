// Stand-in for the service-desk platform's DataAccessUtil.
package com.calvodex.sdpod.v3api.utils;

public class DataAccessUtil {
}
