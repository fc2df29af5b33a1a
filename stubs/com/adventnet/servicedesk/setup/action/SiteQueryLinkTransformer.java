// Stand-in for the service-desk platform's SiteQueryLinkTransformer.
package com.adventnet.servicedesk.setup.action;

public class SiteQueryLinkTransformer {
}
