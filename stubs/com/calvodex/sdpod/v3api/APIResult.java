// Stand-in for the service-desk platform's APIResult.
package com.calvodex.sdpod.v3api;

public class APIResult {
}
