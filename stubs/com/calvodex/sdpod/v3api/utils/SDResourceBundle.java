// Stand-in for the service-desk platform's SDResourceBundle.
package com.calvodex.sdpod.v3api.utils;

public class SDResourceBundle {
}
