/*
 * Handles admin HTTP requests for SAML service-provider settings across accounts. It first checks
 * the SDAdmin role, then routes on the HTTP method and the "method" parameter. POST calls replace
 * the set of accounts excluded from SAML, add a service provider with its mapping, delete one, or
 * validate an account list. GET calls list excluded accounts, return default accounts, or report
 * whether SAML is enabled globally. Each branch answers with a JSON object that carries a "status"
 * key or account data, and any method name not handled here falls through to the parent
 * SamlAction.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.saml.util.MSPSamlUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSamlAction extends SamlAction {

	private static Logger logger = Logger.getLogger(MSPSamlAction.class.getName());

	/**
	 * Shared base criterion on the SPID column of AccountSPMapping, used as the first half of the
	 * delete criterion in the excludeAccounts POST branch.
	 */
	static Criteria allSamlExcl = new Criteria(Column.getColumn("AccountSPMapping", "SPID"), null,
			0);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, final HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		logger.log(Level.INFO, "SamlAction invoked");
		
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		String requestMethod = request.getMethod();
		
		// The role check comes before any dispatch, so even the parent's handling is reached only
		// by SDAdmin users; everyone else gets a 403 and nothing else runs.
		if(!request.isUserInRole("SDAdmin")){
			response.sendError(HttpServletResponse.SC_FORBIDDEN,"UNAUTHORISED");
			request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
			return null;
		}

		if ("POST".equalsIgnoreCase(requestMethod)) {
			String method = request.getParameter("method");
			if ("excludeAccounts".equals(method)) {
				final JSONObject status = new JSONObject();
				
				// Delete and insert run in one transaction, so the old exclusion set is not lost
				// unless the new one is stored. On failure the exception is rethrown and leaves
				// execute, so the status object is never written.
				SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
					@Override
					public void execute() throws Exception {
						try {
							JSONArray accountExcl = new JSONArray(request.getParameter("accounts"));
							
							Long[] accountList = new Long[accountExcl.length()];
							
							for (int i = 0; i < accountExcl.length(); i++) {
								// optLong returns 0 for an entry that is not a number, so such an
								// entry becomes account ID 0 rather than an error.
								accountList[i] = accountExcl.optLong(i);
							}
							
							// Selects the rows matched by allSamlExcl together with any existing
							// mapping for the submitted accounts, so those accounts lose their
							// current provider link before they are re-added below.
							Criteria crit = allSamlExcl.or(new Criteria(Column.getColumn("AccountSPMapping", "ACCOUNTID"), accountList, 8));
							
							ResourcesUtil.getInstance().delete(crit);
							
							DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
							
							for (int i = 0; i < accountExcl.length(); i++) {
								Long accountId = accountExcl.optLong(i);
								
								Row exclrow = new Row("AccountSPMapping");
								
								exclrow.set("ACCOUNTID", accountId);
								
								// Each excluded account is stored as a mapping row with no SPID.
								exclrow.set("SPID", null);
								
								dobj.addRow(exclrow);
							}
							
							// An empty accounts array leaves the data object empty, so the request
							// only clears the rows deleted above.
							if (!dobj.isEmpty())
								ResourcesUtil.getInstance().add(dobj);
							
							status.put("status", "success");
						} catch (Exception ex) {
							status.put("status", "failure");
							throw ex;
						}
					}
				});
				
				writeResponse(response, status);
			}
			
			else if ("addSP".equals(method)) {
				logger.log(Level.INFO,"Inside SamlAction - addSPDetails");
				
				final JSONObject idp = new JSONObject();
				
				final String name = request.getParameter("name");
				
				// This check is outside the try, so a missing name leaves execute as an exception
				// and no JSON is written.
				if (name == null) {
					throw new ServiceDeskException("Name should not be null");
				}
				try {
				SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
					@Override
					public void execute() throws Exception {
						try {
							Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
							// The ID read from the request is passed to constructSPDetails, and
							// its return value is the ID used for the mapping row and echoed back
							// to the client.
							id = SDPSamlUtil.getInstance().constructSPDetails(id);
							MSPSamlUtil.getInstance().addMappingDetails(id, name, null, null, false);
							idp.put("id", id);
							idp.put("status", "success");
						} catch (Exception ex) {
							ex.printStackTrace();
							idp.put("status", "failure");
							if (ex instanceof ServiceDeskException) {
								idp.put("message",ex.getMessage());
							}
							else {
								idp.put("message",bnd.getString("sdp.admin.common.add.failure.defaulterror",new Object[]{bnd.getString("msp.saml.config")})+" "+bnd.getString("common.referlogs"));
							}
							// Rethrowing lets the transaction handler see the failure. The outer
							// catch then only logs, so idp, already marked as failed with a
							// message, is still written.
							throw ex;
						}
					}
				});
				} catch (Exception ex) {
				logger.log(Level.SEVERE,"Exception in addSPDetails() method while trying to add/update sp");
				}
				
				 writeResponse(response, idp);
			}
			
			else if ("delete".equals(method)) {
				logger.log(Level.INFO,"Inside SamlAction - deleteDetails");
				
				final JSONObject idp = new JSONObject();
				try {
					Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
					if (id == null) {
						throw new ServiceDeskException("Id can not be null");
					}
					
					// These steps run outside a transaction: the SAMLSP row is removed first, and
					// only then is disableSamlForZeroEnabled called.
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SAMLSP", "ID"), id, 0));
					MSPSamlUtil.getInstance().disableSamlForZeroEnabled();
					idp.put("status", "success");
				} catch (Exception ex) {
					ex.printStackTrace();
					idp.put("status", "failure");
					if (ex instanceof ServiceDeskException) {
						idp.put("message", ex.getMessage());
					} else {
						idp.put("message", bnd.getString("msp.common.exception.delete",new Object[]{bnd.getString("msp.saml.config")})+" "+bnd.getString("common.referlogs"));
					}
					logger.log(Level.SEVERE,"Exception in deletion  method while trying to delete saml config");
				}
				writeResponse(response, idp);
			} 
			
			else if ("validateAccounts".equals(method)) {
				JSONObject retJson = new JSONObject();
				try {
					// This lookup uses MSPSamlUtil, whereas addSP and delete read the ID through
					// SDPSamlUtil.
					Long id = MSPSamlUtil.getInstance().getIdFromRequest(request);
					retJson.put("result", MSPSamlUtil.getInstance().validateAccounts(id, request.getParameter("accounts"), bnd));
					retJson.put("status", "success");
				}
				catch (Exception ex) {
					ex.printStackTrace();
					retJson.put("status", "failure");
					if (ex instanceof ServiceDeskException) {
						retJson.put("message", ex.getMessage());
					} else {
						retJson.put("message", bnd.getString("sdp.common.unexpectederror") + ". " + bnd.getString("common.referlogs"));
					}
				}
				writeResponse(response, retJson);
			} 

			else {
				super.execute(mapping, form, request, response);
			}
		}
		
		else if("GET".equalsIgnoreCase(requestMethod)){
			
			String method = request.getParameter("method");
			if ("excludeAccounts".equals(method)) {
				JSONObject exclJson = new JSONObject();
				JSONArray exclAccJson = new JSONArray();

				// Each excluded ID is expanded to its account JSON in turn, so the response array
				// keeps the order returned by getExcludedAccounts.
				Iterator exclItr = MSPSamlUtil.getInstance().getExcludedAccounts().iterator();
				
				while (exclItr.hasNext()) {
					Long accountId = (Long) exclItr.next();
					JSONObject accountJson = MSPSamlUtil.getInstance().getAccountJSON(accountId);
					exclAccJson.put(accountJson);
				}
				exclJson.put("accounts", exclAccJson);
				writeResponse(response, exclJson);
			} 
			
			else if ("getDefaultAccounts".equals(method)) {

				JSONObject defAccJson = MSPSamlUtil.getInstance().getDefaultAccoutsAsJSON(request);

				writeResponse(response, defAccJson);

			}
			
			else if ("isGlobalSAMLEnabled".equals(method)) {
				JSONObject status = new JSONObject();
				
				status.put("status", "success");
				
				status.put("SamlStatus", SamlUtil.isSamlEnabled());
				
				writeResponse(response, status);
				
			} 
			
			else {
				super.execute(mapping, form, request, response);
			}
		}
		
		else {
			super.execute(mapping, form, request, response);
		}
		return null;
	}

}
