// Stand-in for the service-desk platform's MessageType.
package com.calvodex.sdpod.v3api.message;

public class MessageType {
}
