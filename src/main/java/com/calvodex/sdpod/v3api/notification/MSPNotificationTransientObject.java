package com.calvodex.sdpod.v3api.notification;

/** The notification state of one API request, kept under "mspnotification_transient_object". */
public class MSPNotificationTransientObject extends NotificationTransientObject {
}
