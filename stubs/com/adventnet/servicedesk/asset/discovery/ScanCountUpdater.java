// Stand-in for the service-desk platform's ScanCountUpdater.
package com.adventnet.servicedesk.asset.discovery;

public class ScanCountUpdater {
}
