// Stand-in for the service-desk platform's CategoryHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class CategoryHandler {
}
