// Stand-in for the service-desk platform's WSAction: the workstation page action; operation=addSoftware adds software
// (SoftwareList, of the manufacturer softwareManufacturer) found on the workstation wsId, at the workstation's site
// (SWComplianceBySite).
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if ("addSoftware".equals(request.getParameter("operation"))) {
            String manufacturer = request.getParameter("softwareManufacturer");
            DataObject dobj = DataAccess.constructDataObject();
            Row software = new Row("SoftwareList");
            software.set("SWMANUFACTURERID", manufacturer == null ? null : Long.valueOf(manufacturer));
            dobj.addRow(software);
            Row site = new Row("SWComplianceBySite");
            site.set("SOFTWAREID", software.get("SOFTWAREID"));
            site.set("SITEID", SDQueryUtil.longValue("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", Long.valueOf(request.getParameter("wsId"))));
            dobj.addRow(site);
            DataAccess.add(dobj);
            request.setAttribute("softwareId", software.get("SOFTWAREID"));
        }
        return mapping.findForward("workstationPage");
    }
}
