// Stand-in for the service-desk platform's ProblemChangeAssociationHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ProblemChangeAssociationHandler {
}
