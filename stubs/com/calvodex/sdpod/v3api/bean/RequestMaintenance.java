// Stand-in for the service-desk platform's RequestMaintenance.
package com.calvodex.sdpod.v3api.bean;

public class RequestMaintenance {
}
