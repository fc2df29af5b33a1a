// Stand-in for the service-desk platform's AdminApiServlet: the admin screens' JSON API. A GET of notifType=release,
// action=notification_fields answers the variables a release notification's template may use (${variable} -> label) from the
// release utility (notification_type, for_subject); the platform's other notification types are not here, so other requests
// get an empty answer.
package com.calvodex.servicedesk.admin.apiServlet;

import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AdminApiServlet extends HttpServlet {

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if ("release".equals(request.getParameter("notifType")) && "notification_fields".equals(request.getParameter("action"))) {
			try {
				Map variables = ReleaseUtil.getInstance().getReleaseVariables(ResourceBundle.getBundle("ApplicationResources", request.getLocale()),
						request.getParameter("notification_type"), Boolean.parseBoolean(request.getParameter("for_subject")));
				write(response, new JSONObject(variables).toString());
			} catch (Exception e) {
				throw new ServletException(e);
			}
			return;
		}
		write(response, "{}");
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		write(response, "{}");
	}

	private void write(HttpServletResponse response, String answer) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		pout.print(answer);
		pout.close();
	}
}
