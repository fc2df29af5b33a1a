// Stand-in for the service-desk platform's EntityEvent.
package com.calvodex.sdpod.v3api.listener;

public class EntityEvent {
}
