// Stand-in for the service-desk platform's ProjectHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ProjectHandler {
}
