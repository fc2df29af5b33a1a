// Stand-in for the service-desk platform's MailHandler.
package com.calvodex.ads.fw.mail;

public class MailHandler {
}
