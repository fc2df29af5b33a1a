// Stand-in for the service-desk platform's ChangeProjectAssociationHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ChangeProjectAssociationHandler {
}
