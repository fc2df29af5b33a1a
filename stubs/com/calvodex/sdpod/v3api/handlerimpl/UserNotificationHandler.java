// Stand-in for the service-desk platform's UserNotificationHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class UserNotificationHandler {
}
