// Stand-in for the service-desk platform's RequestTemplateHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class RequestTemplateHandler {
}
