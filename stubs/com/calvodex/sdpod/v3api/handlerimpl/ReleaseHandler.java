// Stand-in for the service-desk platform's ReleaseHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ReleaseHandler {
}
