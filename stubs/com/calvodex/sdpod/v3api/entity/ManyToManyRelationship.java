// Stand-in for the service-desk platform's ManyToManyRelationship.
package com.calvodex.sdpod.v3api.entity;

public class ManyToManyRelationship {
}
