// Stand-in for the service-desk platform's SDTableRetrieverAction.
package com.calvodex.servicedesk.common.listview;

public class SDTableRetrieverAction {
}
