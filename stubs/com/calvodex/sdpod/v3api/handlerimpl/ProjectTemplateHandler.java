// Stand-in for the service-desk platform's ProjectTemplateHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ProjectTemplateHandler {
}
