// Stand-in for the service-desk platform's UserGroupBean.
package com.calvodex.servicedesk.utils;

public class UserGroupBean {
}
