// Stand-in for the service-desk platform's AssetDefAction.
package com.adventnet.servicedesk.asset.action;

public class AssetDefAction {
}
