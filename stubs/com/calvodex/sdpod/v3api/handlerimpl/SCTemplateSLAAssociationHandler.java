// Stand-in for the service-desk platform's SCTemplateSLAAssociationHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class SCTemplateSLAAssociationHandler {
}
