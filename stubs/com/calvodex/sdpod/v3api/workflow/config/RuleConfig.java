// Stand-in for the service-desk platform's RuleConfig.
package com.calvodex.sdpod.v3api.workflow.config;

public class RuleConfig {
}
