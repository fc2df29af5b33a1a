// Stand-in for the service-desk platform's ContractApiUtil.
package com.calvodex.sdpod.v3api.utils;

public class ContractApiUtil {
}
