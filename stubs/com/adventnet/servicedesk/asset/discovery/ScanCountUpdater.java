// Stand-in for the service-desk platform's ScanCountUpdater: the progress counter of a network scan.
package com.adventnet.servicedesk.asset.discovery;

public class ScanCountUpdater {
}
