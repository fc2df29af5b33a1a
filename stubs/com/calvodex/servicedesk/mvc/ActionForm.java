// Stand-in for the service-desk platform's ActionForm.
package com.calvodex.servicedesk.mvc;

public class ActionForm {
}
