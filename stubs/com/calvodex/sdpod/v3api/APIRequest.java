// Stand-in for the service-desk platform's APIRequest.
package com.calvodex.sdpod.v3api;

public class APIRequest {
}
