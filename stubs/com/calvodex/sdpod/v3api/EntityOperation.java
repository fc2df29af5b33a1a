// Stand-in for the service-desk platform's EntityOperation (the V3 API operations).
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
    ADD, UPDATE, GET, DELETE
}
