// Stand-in for the service-desk platform's ReleaseAssociationHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ReleaseAssociationHandler {
}
