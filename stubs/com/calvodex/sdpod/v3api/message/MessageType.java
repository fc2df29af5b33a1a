// Stand-in for the service-desk platform's MessageType (status of a V3 API message).
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
    SUCCESS, FAILED, WARNING
}
