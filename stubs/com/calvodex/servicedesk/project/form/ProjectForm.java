// Stand-in for the service-desk platform's ProjectForm.
package com.calvodex.servicedesk.project.form;

public class ProjectForm {
}
