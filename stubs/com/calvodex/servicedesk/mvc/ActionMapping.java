// Stand-in for the service-desk platform's ActionMapping.
package com.calvodex.servicedesk.mvc;

public class ActionMapping {
}
