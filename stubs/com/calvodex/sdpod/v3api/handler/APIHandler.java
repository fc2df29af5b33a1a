// Stand-in for the service-desk platform's APIHandler.
package com.calvodex.sdpod.v3api.handler;

public class APIHandler {
}
