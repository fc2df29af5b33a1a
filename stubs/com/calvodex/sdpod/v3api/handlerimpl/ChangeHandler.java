// Stand-in for the service-desk platform's ChangeHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ChangeHandler {
}
