// Stand-in for the service-desk platform's ProjectAction: the projects page action (submitaction). AddNew adds the project of
// the form, UpdateProject saves the form on its project, ViewProject shows the project in the form (both refused when
// ProjectPermissionUtil.isUserPermittedTo says no); ProjectList puts the titles of the projects the user may see
// (ProjectUtil.getProjectTitleMap) in the request attribute projects.
package com.calvodex.servicedesk.project.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String submit = request.getParameter("submitaction");
        ProjectUtil util = ProjectUtil.getInstance();
        ProjectForm projectForm = (ProjectForm) form;
        if (("ViewProject".equals(submit) || "UpdateProject".equals(submit)) && Boolean.FALSE.equals(ProjectPermissionUtil.getInstance()
                .isUserPermittedTo(ServiceDeskUtil.getInstance().getUserId(), submit, projectForm.getProjectid(), null, null))) {
            request.removeAttribute("ProjectForm");
            return mapping.findForward("AuthError");
        }
        if ("AddNew".equals(submit)) {
            util.addProjectToDB(projectForm, new SDRequestWrapper(request));
        } else if ("UpdateProject".equals(submit)) {
            util.updateProjectToDB(util.ignoreNullEntries(util.getProjectDOFromForm(projectForm), projectForm), projectForm, new SDRequestWrapper(request));
        }
        if ("ViewProject".equals(submit) || "UpdateProject".equals(submit)) {
            util.fillProjectForm(projectForm);
        }
        if ("ProjectList".equals(submit)) {
            request.setAttribute("projects", new ArrayList<Object>(util.getProjectTitleMap(null, new HashMap(), null, null).values()));
        }
        return mapping.findForward("projectPage");
    }
}
