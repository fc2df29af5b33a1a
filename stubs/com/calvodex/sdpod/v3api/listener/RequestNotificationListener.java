// Stand-in for the service-desk platform's RequestNotificationListener.
package com.calvodex.sdpod.v3api.listener;

public class RequestNotificationListener {
}
