// Stand-in for the service-desk platform's ProblemTemplateHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ProblemTemplateHandler {
}
