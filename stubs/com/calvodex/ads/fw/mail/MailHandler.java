// Stand-in for the service-desk platform's MailHandler.
package com.calvodex.ads.fw.mail;

public class MailHandler {
    // TODO-H AccountTFAAction.java:154 bool
    public static boolean isMailConfigured() {
        return false;
    }
}
