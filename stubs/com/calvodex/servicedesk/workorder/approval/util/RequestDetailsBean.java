// Stand-in for the service-desk platform's RequestDetailsBean: details of a request that approvals need (its template).
package com.calvodex.servicedesk.workorder.approval.util;

public class RequestDetailsBean {
    private final Long templateId;

    public RequestDetailsBean(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateId() {
        return templateId;
    }
}
