// Stand-in for the service-desk platform's NavigationInfo.
package com.calvodex.sdpod.v3api.handler;

public class NavigationInfo {
}
