// Stand-in for the service-desk platform's Entity.
package com.calvodex.sdpod.v3api.entity;

public class Entity {
}
