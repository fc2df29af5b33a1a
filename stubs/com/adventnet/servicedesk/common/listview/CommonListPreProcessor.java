// Stand-in for the service-desk platform's CommonListPreProcessor.
package com.adventnet.servicedesk.common.listview;

public class CommonListPreProcessor {
}
