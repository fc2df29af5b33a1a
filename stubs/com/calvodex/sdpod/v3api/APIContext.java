// Stand-in for the service-desk platform's APIContext.
package com.calvodex.sdpod.v3api;

public class APIContext {
}
