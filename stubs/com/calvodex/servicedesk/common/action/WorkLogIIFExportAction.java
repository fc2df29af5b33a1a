// Stand-in for the service-desk platform's IIF export of the worklog list: the charges of the checked worklogs ("checkbox",
// comma-separated ids) made into an IIF file by the worklog utility (WorklogUtil.generatingIIFFile), served as the file;
// the utility's answer ("empty" when none is checked or found) in its place when it made none.
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkLogIIFExportAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String ids = request.getParameter("checkbox");
        String[] checked = ids == null || ids.isEmpty() ? new String[0] : ids.split(",");
        String fileName = WorklogUtil.getInstance().generatingIIFFile(ServiceDeskUtil.getInstance().getUserId(), checked, new SDResourceBundle(request));
        File file = new File("../IIF_File/" + fileName + ".iif");
        if (!file.isFile()) {
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().print(fileName);
            return null;
        }
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        Files.copy(file.toPath(), response.getOutputStream());
        file.delete();
        return null;
    }
}
