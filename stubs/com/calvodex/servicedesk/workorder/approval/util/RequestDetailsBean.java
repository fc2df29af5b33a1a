// Stand-in for the service-desk platform's RequestDetailsBean.
package com.calvodex.servicedesk.workorder.approval.util;

public class RequestDetailsBean {
    // TODO-H MSPRequestMLAUtil.java:103 decl
    public Long getTemplateId() {
        return null;
    }
}
