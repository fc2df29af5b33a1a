// Stand-in for the service-desk platform's ProblemWorklogHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ProblemWorklogHandler {
}
