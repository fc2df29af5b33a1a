// Stand-in for the service-desk platform's ProjectForm: the form of a project.
package com.calvodex.servicedesk.project.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ProjectForm extends ActionForm {

    private Long projectid;

    private String title;

    public Long getProjectid() {
        return projectid;
    }

    public void setProjectid(Long projectid) {
        this.projectid = projectid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
