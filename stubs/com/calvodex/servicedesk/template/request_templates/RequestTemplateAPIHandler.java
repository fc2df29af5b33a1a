// Stand-in for the service-desk platform's RequestTemplateAPIHandler.
package com.calvodex.servicedesk.template.request_templates;

public class RequestTemplateAPIHandler {
}
