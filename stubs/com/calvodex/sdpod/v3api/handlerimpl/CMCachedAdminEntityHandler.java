// Stand-in for the service-desk platform's CMCachedAdminEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class CMCachedAdminEntityHandler {
}
