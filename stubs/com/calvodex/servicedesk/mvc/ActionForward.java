// Stand-in for the service-desk platform's ActionForward.
package com.calvodex.servicedesk.mvc;

public class ActionForward {
}
