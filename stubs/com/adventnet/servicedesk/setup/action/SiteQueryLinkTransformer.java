// Stand-in for the service-desk platform's SiteQueryLinkTransformer: the base of the site picker's column transformer.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

public class SiteQueryLinkTransformer extends SDDefaultTransformer {
}
