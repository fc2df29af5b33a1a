// Stand-in for the service-desk platform's RequestUDFAgent.
package com.calvodex.servicedesk.additionalfields;

public class RequestUDFAgent {
}
