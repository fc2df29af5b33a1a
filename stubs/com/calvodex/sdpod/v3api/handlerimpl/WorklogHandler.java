// Stand-in for the service-desk platform's WorklogHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class WorklogHandler {
}
