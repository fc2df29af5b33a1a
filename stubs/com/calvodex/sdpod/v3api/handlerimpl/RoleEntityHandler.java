// Stand-in for the service-desk platform's RoleEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class RoleEntityHandler {
}
