// Stand-in for the service-desk platform's NodeDiscoveryForm.
package com.adventnet.servicedesk.asset.form;

public class NodeDiscoveryForm {
}
