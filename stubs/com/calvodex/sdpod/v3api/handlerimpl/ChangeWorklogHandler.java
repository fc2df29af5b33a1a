// Stand-in for the service-desk platform's ChangeWorklogHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class ChangeWorklogHandler {
}
