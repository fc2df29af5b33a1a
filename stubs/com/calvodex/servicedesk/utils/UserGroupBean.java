// Stand-in for the service-desk platform's UserGroupBean.
package com.calvodex.servicedesk.utils;

public class UserGroupBean {
    // TODO-H MSPSurveyUtil.java:162 decl; MSPSurveyViewAction.java:87 decl
    public String getUserGroupName() {
        return null;
    }

    // TODO-H MSPSurveyUtil.java:164 concat; MSPSurveyViewAction.java:88 concat
    public String getAccountName() {
        return null;
    }

    public UserGroupBean(Long arg0, String arg1, Long arg2) {
    }

    public UserGroupBean() {
    }
}
