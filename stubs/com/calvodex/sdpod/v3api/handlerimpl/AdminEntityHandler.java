// Stand-in for the service-desk platform's AdminEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class AdminEntityHandler {
}
