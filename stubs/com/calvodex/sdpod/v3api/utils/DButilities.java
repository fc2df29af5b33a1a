// Stand-in for the service-desk platform's DButilities.
package com.calvodex.sdpod.v3api.utils;

public class DButilities {
}
