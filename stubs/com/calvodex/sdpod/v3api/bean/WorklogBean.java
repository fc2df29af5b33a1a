// Stand-in for the service-desk platform's WorklogBean.
package com.calvodex.sdpod.v3api.bean;

public class WorklogBean {
}
