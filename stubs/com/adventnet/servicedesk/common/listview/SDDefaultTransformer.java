// Stand-in for the service-desk platform's SDDefaultTransformer.
package com.adventnet.servicedesk.common.listview;

public class SDDefaultTransformer {
}
