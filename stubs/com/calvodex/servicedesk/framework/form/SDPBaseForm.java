// Stand-in for the service-desk platform's SDPBaseForm.
package com.calvodex.servicedesk.framework.form;

public class SDPBaseForm {
}
