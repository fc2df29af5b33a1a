// Stand-in for the service-desk platform's DCAPIChannel.
package com.calvodex.servicedesk.asset.dc;

public class DCAPIChannel {
}
