// Stand-in for the service-desk platform's SDPAPIException.
package com.calvodex.sdpod.v3api;

public class SDPAPIException {
}
