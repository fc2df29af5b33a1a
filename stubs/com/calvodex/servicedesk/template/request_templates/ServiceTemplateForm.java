// Stand-in for the service-desk platform's ServiceTemplateForm.
package com.calvodex.servicedesk.template.request_templates;

public class ServiceTemplateForm {
}
