// Stand-in for the service-desk platform's EntityFields.
package com.calvodex.sdpod.v3api.entity;

public class EntityFields {
}
