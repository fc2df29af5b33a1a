// Stand-in for the service-desk platform's ReleaseTemplateHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ReleaseTemplateHandler {
}
