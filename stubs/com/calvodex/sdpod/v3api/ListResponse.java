// Stand-in for the service-desk platform's ListResponse.
package com.calvodex.sdpod.v3api;

public class ListResponse {
}
