// Stand-in for the service-desk platform's RequestTaskHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class RequestTaskHandler {
}
