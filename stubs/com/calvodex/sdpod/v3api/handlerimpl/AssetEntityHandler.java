// Stand-in for the service-desk platform's AssetEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class AssetEntityHandler {
}
