// Stand-in for the service-desk platform's CachedEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class CachedEntityHandler {
}
