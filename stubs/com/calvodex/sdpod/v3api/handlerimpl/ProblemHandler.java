// Stand-in for the service-desk platform's ProblemHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ProblemHandler {
}
