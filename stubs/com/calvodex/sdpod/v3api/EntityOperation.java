// Stand-in for the service-desk platform's EntityOperation.
package com.calvodex.sdpod.v3api;

public class EntityOperation {
}
