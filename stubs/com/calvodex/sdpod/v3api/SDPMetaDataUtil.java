// Stand-in for the service-desk platform's SDPMetaDataUtil.
package com.calvodex.sdpod.v3api;

public class SDPMetaDataUtil {
}
