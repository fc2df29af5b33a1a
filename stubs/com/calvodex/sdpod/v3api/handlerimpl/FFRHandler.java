// Stand-in for the service-desk platform's FFRHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class FFRHandler {
}
