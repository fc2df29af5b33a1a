// Stand-in for the service-desk platform's DefaultEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class DefaultEntityHandler {
}
