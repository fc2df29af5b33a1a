// Stand-in for the service-desk platform's ChangeTemplateHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ChangeTemplateHandler {
}
