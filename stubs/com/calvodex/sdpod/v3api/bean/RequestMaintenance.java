// Stand-in for the service-desk platform's RequestMaintenance: a preventive maintenance task's JSON (a request to be created on schedule).
package com.calvodex.sdpod.v3api.bean;

public class RequestMaintenance extends WorkOrder {
}
