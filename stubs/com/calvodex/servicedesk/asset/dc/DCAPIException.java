// Stand-in for the service-desk platform's DCAPIException.
package com.calvodex.servicedesk.asset.dc;

public class DCAPIException {
}
