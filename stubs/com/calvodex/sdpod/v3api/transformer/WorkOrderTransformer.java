// Stand-in for the service-desk platform's WorkOrderTransformer.
package com.calvodex.sdpod.v3api.transformer;

public class WorkOrderTransformer {
}
