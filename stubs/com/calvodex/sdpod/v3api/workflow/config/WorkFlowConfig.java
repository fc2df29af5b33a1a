// Stand-in for the service-desk platform's WorkFlowConfig.
package com.calvodex.sdpod.v3api.workflow.config;

public class WorkFlowConfig {
}
