// Stand-in for the service-desk platform's ServiceDeskException.
package com.adventnet.servicedesk;

public class ServiceDeskException {
}
