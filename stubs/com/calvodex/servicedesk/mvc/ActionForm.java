// Stand-in for the service-desk platform's ActionForm: the base of the form beans the MVC stand-in fills from request parameters.
package com.calvodex.servicedesk.mvc;

public class ActionForm {
}
