// Stand-in for the service-desk platform's FieldType.
package com.calvodex.sdpod.v3api.entity;

public class FieldType {
}
