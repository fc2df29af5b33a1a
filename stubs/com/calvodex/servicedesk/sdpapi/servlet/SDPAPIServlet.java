// Stand-in for the service-desk platform's SDPAPIServlet.
package com.calvodex.servicedesk.sdpapi.servlet;

public class SDPAPIServlet {
}
