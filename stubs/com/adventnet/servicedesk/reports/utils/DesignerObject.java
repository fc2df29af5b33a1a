// Stand-in for the service-desk platform's DesignerObject.
package com.adventnet.servicedesk.reports.utils;

public class DesignerObject {
}
