// Stand-in for the service-desk platform's SoftwareQueryLinkTransformer.
package com.adventnet.servicedesk.asset.action;

public class SoftwareQueryLinkTransformer {
}
