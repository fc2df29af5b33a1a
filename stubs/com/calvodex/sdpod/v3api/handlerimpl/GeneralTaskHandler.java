// Stand-in for the service-desk platform's GeneralTaskHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class GeneralTaskHandler {
}
