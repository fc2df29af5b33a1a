// Stand-in for the service-desk platform's FieldTypes.
package com.calvodex.sdpod.v3api.entity;

public class FieldTypes {
}
