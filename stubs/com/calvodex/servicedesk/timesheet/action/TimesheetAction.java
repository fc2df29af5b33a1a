// Stand-in for the service-desk platform's timesheet screen (/Timesheet.do?startTime=MS&endTime=MS): the signed-in
// technician's billable time in the period and his technician view (entries: the time per task, request, problem and change),
// from the timesheet utility the platform hands out (TIMESHEET_UTIL).
package com.calvodex.servicedesk.timesheet.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TimesheetAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long start = Long.valueOf(request.getParameter("startTime"));
        Long end = Long.valueOf(request.getParameter("endTime"));
        TimesheetUtil util = (TimesheetUtil) ServiceDeskUtil.getUtilClassInstance("TIMESHEET_UTIL", null);
        if (util == null) {
            util = TimesheetUtil.getInstance();
        }
        JSONObject answer = new JSONObject().put("start_time", start).put("end_time", end).put("entries", util.getTechnicianViewData(start, end));
        // the billable time is an edition's addition to the timesheet (the MSP one sums the billable worklogs)
        for (Method m : util.getClass().getMethods()) {
            if (m.getName().equals("getTotalBillableTimeSpent")) {
                answer.put("billable_time", m.invoke(util, start, end));
            }
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
        return null;
    }
}
