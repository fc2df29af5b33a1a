// Stand-in for the service-desk platform's AdminApiServlet: the admin screens' JSON API; the platform's own notification types are not here, so other requests get an empty answer.
package com.calvodex.servicedesk.admin.apiServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminApiServlet extends HttpServlet {

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		writeEmpty(response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		writeEmpty(response);
	}

	private void writeEmpty(HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		pout.print("{}");
		pout.close();
	}
}
