// Stand-in for the service-desk platform's WFActionBean.
package com.calvodex.sdpod.v3api.bean;

public class WFActionBean {
}
