// Stand-in for the service-desk platform's SDPAPIModuleExecutor: the executor of one module of the v1 API, made by SDPAPIServlet for each call.
package com.calvodex.servicedesk.sdpapi.executor;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.ArrayList;
import java.util.ResourceBundle;

public abstract class SDPAPIModuleExecutor {

	/** The operation asked for (the HTTP method, or OPERATION_NAME). */
	protected String operationName = null;
	/** The message bundle of the caller. */
	protected ResourceBundle bnd = null;

	public SDPAPIModuleExecutor(String operationName, Long technicianID) {
		this.operationName = operationName;
		try {
			Object bundle = ResourcesUtil.getInstance().getResourceBundle();
			this.bnd = (bundle instanceof ResourceBundle) ? (ResourceBundle) bundle : ResourceBundle.getBundle("ApplicationResources");
		} catch (Exception e) {
			this.bnd = null;
		}
	}

	/** Names the operation and the caller of an executor made without them. */
	public void setCaller(String operationName, Long technicianID) {
		this.operationName = operationName;
	}

	/**
	 * Performs the operation on the module. inputData is the INPUT_DATA of the call, urlTokenList the
	 * path after the module, format "xml", "json" or "html". Returns the rendered answer.
	 */
	public abstract Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException, Exception;
}
