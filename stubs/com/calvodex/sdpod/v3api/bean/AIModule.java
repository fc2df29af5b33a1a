// Stand-in for the service-desk platform's AIModule.
package com.calvodex.sdpod.v3api.bean;

public class AIModule {
}
