// Stand-in for the service-desk platform's OutgoingMail.
package com.calvodex.servicedesk.mailutils;

public class OutgoingMail {
}
