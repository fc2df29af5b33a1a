// Stand-in for the service-desk platform's Field.
package com.calvodex.sdpod.v3api.entity;

public class Field {
}
