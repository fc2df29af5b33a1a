// Stand-in for the service-desk platform's ListInfo.
package com.calvodex.sdpod.v3api;

public class ListInfo {
}
