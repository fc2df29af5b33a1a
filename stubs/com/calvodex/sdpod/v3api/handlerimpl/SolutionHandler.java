// Stand-in for the service-desk platform's SolutionHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class SolutionHandler {
}
