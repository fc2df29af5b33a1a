// Stand-in for the service-desk platform's UserBean.
package com.calvodex.sdpod.v3api.bean;

public class UserBean {
}
