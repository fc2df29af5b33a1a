// Stand-in for the service-desk platform's WFRuleBean.
package com.calvodex.sdpod.v3api.bean;

public class WFRuleBean {
}
