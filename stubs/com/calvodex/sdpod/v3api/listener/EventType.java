// Stand-in for the service-desk platform's EventType (the change a listener is told of).
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
    ADD, UPDATE, DELETE
}
