// Stand-in for the service-desk platform's SDTFAUtil.
package com.calvodex.adsf.utils;

public class SDTFAUtil {
}
