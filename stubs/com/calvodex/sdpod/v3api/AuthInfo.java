// Stand-in for the service-desk platform's AuthInfo.
package com.calvodex.sdpod.v3api;

public class AuthInfo {
}
