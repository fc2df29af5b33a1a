// Stand-in for the service-desk platform's UDFValueHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class UDFValueHandler {
}
