// Stand-in for the service-desk platform's ReleaseWorklogHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ReleaseWorklogHandler {
}
