// Stand-in for the service-desk platform's DynamicEntityBean.
package com.calvodex.sdpod.v3api.bean;

public class DynamicEntityBean {
}
