// Stand-in for the service-desk platform's IncomingMail.
package com.calvodex.servicedesk.mail.core;

public class IncomingMail {
}
