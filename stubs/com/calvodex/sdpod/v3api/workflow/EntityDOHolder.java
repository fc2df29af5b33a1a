// Stand-in for the service-desk platform's EntityDOHolder.
package com.calvodex.sdpod.v3api.workflow;

public class EntityDOHolder {
}
