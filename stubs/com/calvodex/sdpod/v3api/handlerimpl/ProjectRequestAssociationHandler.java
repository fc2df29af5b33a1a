// Stand-in for the service-desk platform's ProjectRequestAssociationHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ProjectRequestAssociationHandler {
}
