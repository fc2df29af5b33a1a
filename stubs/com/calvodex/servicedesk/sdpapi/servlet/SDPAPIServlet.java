// Stand-in for the service-desk platform's SDPAPIServlet: the v1 API (/sdpapi/<module>/...); each module's call goes to the executor named in sdpapi-modules.properties, whose answer is written in the format asked for; /sdpapi/auth signs a user in.
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate.SDPAPIRequestTemplateExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDInputValidations;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SDPAPIServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(SDPAPIServlet.class.getName());

	/**
	 * Runs one v1 API call, whatever its HTTP method: the operation is OPERATION_NAME (else the method), the
	 * input INPUT_DATA, the format "format" (xml when absent). The input is checked (SDInputValidations), the
	 * call is set up (SDPAPIV2Util) and its technician key (header authtoken or parameter TECHNICIAN_KEY)
	 * names the caller; then the module (first part of the path) is handed to its executor with the rest of
	 * the path.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		SDPAPIUtil apiUtil = SDPAPIUtil.getInstance();
		String format = request.getParameter("format");
		if (format == null || format.trim().length() == 0) {
			format = "xml";
		}
		String operationName = request.getParameter("OPERATION_NAME");
		if (operationName == null || operationName.trim().length() == 0) {
			operationName = request.getMethod();
		}
		String pathInfo = request.getPathInfo();
		String module = apiUtil.getModuleFromPath(pathInfo);
		try {
			if (!apiUtil.isSDPAPIEnabled()) {
				apiUtil.sendErrorResponse("Failed", "API is disabled", operationName, response, format);
				return;
			}
			if ("auth".equals(module)) {
				signIn(request, response, format);
				return;
			}
			SDPAPIForm apiForm = readForm(request, module, operationName, format);
			SDInputValidations.getInstance().validateInput(apiForm);
			SDPAPIV2Util.getInstance().handleRequestForMSP(request, apiForm);
			String techKey = request.getHeader("authtoken");
			if (techKey == null) {
				techKey = request.getParameter("TECHNICIAN_KEY");
			}
			DataObject keyDO = apiUtil.authenticateTech(techKey, request.getParameter("requestFrom"), operationName, apiForm);
			Long technicianID = apiUtil.getTechnicianID(keyDO);
			if (technicianID == null) {
				apiUtil.sendErrorResponse("Failed", "Invalid technician key", operationName, response, format);
				return;
			}
			if (Boolean.TRUE.equals(redirectToV3(request, response, apiForm))) {
				return;
			}
			Object executor = getExecutor(module, operationName, technicianID, apiForm);
			if (executor == null) {
				apiUtil.sendErrorResponse("Failed", "Module " + module + " is not supported", operationName, response, format);
				return;
			}
			Object output = null;
			if (executor instanceof SDPAPIRequestTemplateExecutor) {
				output = ((SDPAPIRequestTemplateExecutor) executor).performOperation(apiUtil.getURLTokenList(pathInfo));
			} else {
				output = ((SDPAPIModuleExecutor) executor).performOperation(apiForm.getApiInputString(), apiUtil.getURLTokenList(pathInfo), format);
			}
			if (output == null) {
				apiUtil.sendErrorResponse("Failed", "Operation " + operationName + " is not supported", operationName, response, format);
				return;
			}
			writeOutputInResponse(request, response, output.toString(), apiForm);
		} catch (SDPAPIException e) {
			logger.log(Level.INFO, "API call failed: {0}", e.getMessage());
			sendFailure(apiUtil, e, operationName, response, format);
		} catch (InvocationTargetException e) {
			logger.log(Level.SEVERE, "API executor could not be made", e.getCause());
			sendFailure(apiUtil, e.getCause() instanceof Exception ? (Exception) e.getCause() : e, operationName, response, format);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "API call failed", e);
			sendFailure(apiUtil, e, operationName, response, format);
		} finally {
			MSPThreadLocal.remove(); // the caller's account details set by authenticateTech end with the call
		}
	}

	/**
	 * What the call asks for. An html call gives its input as xml: while its input is read, the request the MSP
	 * servlet handed on reads it as an xml call, so what that layer adds to xml input (the account and site ids
	 * it resolved) reaches the executors.
	 */
	private SDPAPIForm readForm(HttpServletRequest request, String module, String operationName, String format) {
		if (!"html".equalsIgnoreCase(format) || !(request instanceof ServletRequestWrapper)) {
			return new SDPAPIForm(request, module, operationName);
		}
		ServletRequestWrapper handedOn = (ServletRequestWrapper) request;
		ServletRequest given = handedOn.getRequest();
		handedOn.setRequest(new HttpServletRequestWrapper((HttpServletRequest) given) {
			@Override
			public String getParameter(String name) {
				return "format".equals(name) ? "xml" : super.getParameter(name);
			}
		});
		try {
			return new SDPAPIForm(request, module, operationName);
		} finally {
			handedOn.setRequest(given);
		}
	}

	/**
	 * The sign-in (/sdpapi/auth): the login name "username" (in "domain", when given) and "password" must match a
	 * user's login and password (AuthUtil); the user is then the caller while the API util hands out his key
	 * (authenticateUserAndPopulateRoles, asked for its json answer, written in the call's format). A wrong name or
	 * password, or a user the util turns away, gets a failure.
	 */
	private void signIn(HttpServletRequest request, HttpServletResponse response, String format) throws Exception {
		SDPAPIUtil apiUtil = SDPAPIUtil.getInstance();
		String userName = request.getParameter("username");
		String domainName = request.getParameter("domain");
		Long loginId = AuthUtil.getLoginIdForPassword(userName, domainName, request.getParameter("password"));
		if (loginId == null) {
			apiUtil.sendErrorResponse("Failed", "Login Failed. The user name or password is wrong", "LOGIN", response, format);
			return;
		}
		Credential previous = AuthUtil.getUserCredential();
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		AuthUtil.setUserCredential(AuthUtil.getCredentialForLogin(loginId));
		try {
			String answer = apiUtil.authenticateUserAndPopulateRoles(userName, "json", request.getParameter("requestFrom"), domainName, request);
			if (answer == null || !answer.trim().startsWith("{")) {
				apiUtil.sendErrorResponse("Failed", answer == null ? "Login Failed" : answer, "LOGIN", response, format);
			} else {
				apiUtil.writeOutput(response, answer, format);
			}
		} finally {
			AuthUtil.setUserCredential(previous);
			MDHThreadLocal.setUserId(null);
			MDHThreadLocal.setHelpdeskId(helpdesk);
		}
	}

	private void sendFailure(SDPAPIUtil apiUtil, Exception e, String operationName, HttpServletResponse response, String format) throws IOException {
		try {
			apiUtil.sendErrorResponse("Failed", e, operationName, response, format);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * The executor of the module, named "module.<module>" in sdpapi-modules.properties; null when the module
	 * has none. A request-template executor is made with the call's form, a module executor with the
	 * operation and caller.
	 */
	private Object getExecutor(String module, String operationName, Long technicianID, SDPAPIForm apiForm) throws Exception {
		String executorClass = SDPAPIUtil.getRegistry().getProperty("module." + module);
		if (executorClass == null) {
			return null;
		}
		Class<?> cls = Class.forName(executorClass.trim());
		if (SDPAPIRequestTemplateExecutor.class.isAssignableFrom(cls)) {
			return cls.getConstructor(SDPAPIForm.class).newInstance(apiForm);
		}
		try {
			Constructor<?> constructor = cls.getConstructor(String.class, Long.class);
			return (SDPAPIModuleExecutor) constructor.newInstance(operationName, technicianID);
		} catch (NoSuchMethodException e) {
			SDPAPIModuleExecutor executor = (SDPAPIModuleExecutor) cls.getConstructor().newInstance();
			executor.setCaller(operationName, technicianID);
			return executor;
		}
	}

	/** Hands the call to the V3 API instead; the platform keeps it in the v1 API (false). */
	protected Boolean redirectToV3(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {
		return false;
	}

	/** Writes the answer in the format of the call (see SDPAPIUtil.writeOutput). */
	public void writeOutputInResponse(HttpServletRequest request, HttpServletResponse response, String output, SDPAPIForm apiForm) throws IOException {
		SDPAPIUtil.getInstance().writeOutput(response, output, request.getParameter("format"));
	}
}
