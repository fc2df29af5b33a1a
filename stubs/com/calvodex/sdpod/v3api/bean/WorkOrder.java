// Stand-in for the service-desk platform's WorkOrder.
package com.calvodex.sdpod.v3api.bean;

public class WorkOrder {
}
