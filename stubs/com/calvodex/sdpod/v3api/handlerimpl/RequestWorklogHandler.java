// Stand-in for the service-desk platform's RequestWorklogHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class RequestWorklogHandler {
}
