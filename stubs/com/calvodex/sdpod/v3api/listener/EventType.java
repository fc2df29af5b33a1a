// Stand-in for the service-desk platform's EventType.
package com.calvodex.sdpod.v3api.listener;

public class EventType {
}
