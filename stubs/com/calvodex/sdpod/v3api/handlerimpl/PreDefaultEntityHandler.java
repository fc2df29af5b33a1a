// Stand-in for the service-desk platform's PreDefaultEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class PreDefaultEntityHandler {
}
