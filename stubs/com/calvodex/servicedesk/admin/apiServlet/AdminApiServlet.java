// Stand-in for the service-desk platform's AdminApiServlet.
package com.calvodex.servicedesk.admin.apiServlet;

public class AdminApiServlet {
}
