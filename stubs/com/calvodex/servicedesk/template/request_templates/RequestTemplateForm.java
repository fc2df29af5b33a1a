// Stand-in for the service-desk platform's RequestTemplateForm.
package com.calvodex.servicedesk.template.request_templates;

public class RequestTemplateForm {
}
