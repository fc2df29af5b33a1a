// Stand-in for the service-desk platform's EntityOrRelationshipResponse.
package com.calvodex.sdpod.v3api;

public class EntityOrRelationshipResponse {
}
