package com.calvodex.sdpod.v3api.notification;

public class MSPNotificationTransientObject {
}
