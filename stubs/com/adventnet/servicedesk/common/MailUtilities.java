// Stand-in for the service-desk platform's MailUtilities.
package com.adventnet.servicedesk.common;

public class MailUtilities {
}
