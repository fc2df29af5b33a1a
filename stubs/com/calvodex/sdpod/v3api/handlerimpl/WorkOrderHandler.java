// Stand-in for the service-desk platform's WorkOrderHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class WorkOrderHandler {
}
