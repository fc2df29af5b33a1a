/*
 * Serves the admin endpoints for account-based two-factor authentication configurations, routing
 * on the HTTP method and the "method" parameter. POST calls replace the excluded-account list,
 * create or update a configuration, delete one, validate accounts, or switch a configuration on or
 * off. GET calls return the excluded accounts, one configuration's details, the global TFA flags,
 * or the default accounts. The whole action refuses to run under an SCP license, and on a demo
 * build every POST except validateAccounts is refused. Changes are recorded through MSPTFAUtil's
 * history methods, and every JSON result goes out through writeResponse.
 */
package com.calvodex.servicedesk.authentication.tfa.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.utils.MSPTFAUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTFAAction {

	private static Logger logger = Logger.getLogger(AccountTFAAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, final HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The license check comes first and throws, so under SCP no request of either method is
		// answered with JSON.
		if(ServiceDeskUtil.isSCPLicense()){
			throw new Exception("Account based TFA support unavailable in SCP!");
		}
		
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		String requestMethod = request.getMethod();

		String action = request.getParameter("method");

		if ("POST".equalsIgnoreCase(requestMethod)) {
			// validateAccounts is left usable on a demo build, while every other POST returns a
			// failure JSON carrying the demo message.
			if(SDDataManager.getInstance().isDemoBuild() && !"validateAccounts".equals(action)) {
				writeResponse(response, new JSONObject().put("status", "failure").put("message", bnd.getString("sdp.setup.orgdef.demoonline.jserror")));
				logger.log(Level.SEVERE, "Returning error message since it is demo setup");
				return null;
			}
			if ("excludeAccounts".equals(action)) {
				final JSONObject status = new JSONObject();

				// The delete, the insert, the cache update, the history entry and the TFA disable
				// all run in one transaction. A failure marks the status and rethrows, so execute
				// exits with the exception and no JSON is written.
				SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
					@Override
					public void execute() throws Exception {
						try {
							JSONArray accountExcl = new JSONArray(request.getParameter("accounts"));
							
							Long[] accountList = new Long[accountExcl.length()];

							// The old list is read before the delete so that the history entry can
							// compare the previous exclusions with the new ones.
							List oldValue = MSPTFAUtil.getInstance().getExcludedAccounts();
							
							for (int i = 0; i < accountExcl.length(); i++) {
								accountList[i] = accountExcl.optLong(i);
							}

							// Deletes the rows matched by the CONFIGID criterion together with any
							// mapping for the submitted accounts, clearing their current
							// configuration links before the new exclusion rows are added.
							Criteria crit = new Criteria(Column.getColumn("TFAConfigAccountMapping", "CONFIGID"), null,0).or(new Criteria(Column.getColumn("TFAConfigAccountMapping", "ACCOUNTID"), accountList, 8));
							
							
							ResourcesUtil.getInstance().delete(crit);

							DataObject dobj = ResourcesUtil.getInstance().constructDataObject();

							for (int i = 0; i < accountExcl.length(); i++) {
								Long accountId = accountExcl.optLong(i);

								Row exclrow = new Row("TFAConfigAccountMapping");

								exclrow.set("ACCOUNTID", accountId);

								// An excluded account is stored as a mapping row with no CONFIGID.
								exclrow.set("CONFIGID", null);

								dobj.addRow(exclrow);
							}

							if (!dobj.isEmpty()) {
								ResourcesUtil.getInstance().add(dobj);
							}
							
							
							List cacheTbls = new ArrayList();
							cacheTbls.add("TFAConfigAccountMapping");
							// The cache entry is set directly to the submitted list and tied to
							// the TFAConfigAccountMapping table, rather than being re-read after
							// the insert.
							CacheUtil.addToCache("TFA_EXCL_ACCOUNTS", Arrays.asList(accountList), cacheTbls);
							
							MSPTFAUtil.getInstance().addHistoryForExcludedAccs(oldValue, Arrays.asList(accountList));
							
							// This call comes last, after the mapping rows are written and the
							// cache is updated.
							MSPTFAUtil.getInstance().disableTFAWithOutAccountAssociation();

							status.put("status", "success");
						} catch (Exception ex) {
							status.put("status", "failure");
							throw ex;
						}
					}
				});
				
				writeResponse(response, status);

			}

			else if ("saveTFA".equals(action)) {
				final JSONObject tfa = new JSONObject();
				
				final String TFAName = request.getParameter("name");
				// Boolean.parseBoolean yields false for a missing parameter or any value other
				// than "true" (ignoring case), so absent flags mean not default and not enabled.
				final Boolean TFADefault = Boolean.parseBoolean(request.getParameter("isDefault"));
				final Boolean TFAEnabled = Boolean.parseBoolean(request.getParameter("isEnabled"));
				final String TFAAccounts = request.getParameter("accounts");
				final String TFAModes = request.getParameter("modes");
				
				
				tfa.put("NAME", TFAName);
				tfa.put("ISDEFAULT", TFADefault);
				tfa.put("ISENABLED", TFAEnabled);
				if(TFAAccounts != null) {
					// The first and last characters are dropped, so a submitted "[3,4]" is stored
					// as "3,4".
					tfa.put("ACCOUNTS", TFAAccounts.substring(1, TFAAccounts.length()-1));
				}
				tfa.put("MODES", TFAModes);
				
				Long tfaId = null;
				JSONObject oldJSON = null;
				try {
				
					// A present id means an edit: the existing properties are loaded first so
					// addHistory can record the change. With no id, oldJSON stays null and the
					// name must be unique.
					if(request.getParameter("id") != null) {
						tfaId = new Long(request.getParameter("id"));
						oldJSON = MSPTFAUtil.getInstance().getTFAPropertiesforEdit(tfaId);
					}
					
					if(tfaId == null){
						Boolean isUniqueName = MSPTFAUtil.getInstance().isUniqueNameConfigured(TFAName);
						if (!isUniqueName) {
							throw new Exception(bnd.getString("tfa.unique.name.warning"));
						}
					}
					
					// A configuration that uses the mail authenticator is refused unless a mail
					// server is configured.
					if(TFAModes.contains("TFA_MAIL_AUTHENTICATOR")){
						if(!MailHandler.isMailConfigured()){
							throw new Exception(bnd.getString("ads.admin.logon_settings.tfa_settings.alert_mail_server_not_configured"));
						}
					}
					
					// For a new configuration the null ID is passed in, and the returned ID is
					// what goes into the response and the history entry.
					tfaId = MSPTFAUtil.getInstance().addTFAMappingDetails(tfa,tfaId);
					
					tfa.put("ID", tfaId);
					
					MSPTFAUtil.getInstance().addHistory(oldJSON, tfa);
					
					tfa.put("status", "success");
					
				} catch (Exception ex) {
					// Every failure, including the uniqueness and mail checks, sends the
					// exception's own message to the client.
					tfa.put("status", "failure");
					tfa.put("message", ex.getMessage());
					ex.printStackTrace();
					logger.log(Level.SEVERE, "Exception in saveTFAConfigDetails");
				}	
				
				writeResponse(response, tfa);
			}
			
			else if ("delete".equals(action)) {
				logger.log(Level.INFO, "Deleting TFA Configuration ");

				JSONObject tfa = new JSONObject();
				try {
					Long id = new Long(request.getParameter("id"));
					
					if (id == null) {
						throw new ServiceDeskException("Id can not be null");
					}
					
					// The ID and name are captured before the delete, so the history entry, passed
					// as the old value with a null new value, still describes the removed
					// configuration.
					tfa.put("ID", id);
					tfa.put("NAME", MSPTFAUtil.getInstance().getTFAConfigName(id));
					
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AccountBasedTFAConfig", "ID"), id, 0));
					MSPTFAUtil.getInstance().disableTFAForZeroEnabled();
					MSPTFAUtil.getInstance().addHistory(tfa, null);
					tfa.put("status", "success");
				}

				catch (Exception ex) {
					tfa.put("status", "failure");
					if (ex instanceof ServiceDeskException) {
						tfa.put("message", ex.getMessage());
					}
					else {
						tfa.put("message", bnd.getString("msp.common.exception.delete",new Object[]{bnd.getString("msp.tfa.config")})+" "+bnd.getString("common.referlogs"));
					}
					logger.log(Level.SEVERE, "Exception in deletion method while trying to delete tfa config {0}", ex);
				}
				writeResponse(response, tfa);
			}

			else if ("validateAccounts".equals(action)) {
				JSONObject retJson = new JSONObject();
				try {
					Long id = null;
					// Without an id, null is passed to validateAccounts, the same as saveTFA does
					// for a new configuration.
					if(request.getParameter("id") != null) {
						id = new Long(request.getParameter("id"));
					}
					
					retJson.put("result", MSPTFAUtil.getInstance().validateAccounts(id, request.getParameter("accounts"), bnd));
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
			else if("setTFAStatus".equals(action)){
				logger.log(Level.INFO, "Updating status of TFA");
				JSONObject status = new JSONObject();
				try {
					String toEnable = request.getParameter("status");
					String tfaConfigId = request.getParameter("id");
					// updateTFAStatus fills the status object passed to it. Any error there is
					// replaced by a generic exception, so no JSON is written.
					MSPTFAUtil.getInstance().updateTFAStatus(tfaConfigId,toEnable,status);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception while updating status of TFA {0}", ex);
					throw new Exception("Exception while updating TFA status");
				}
				writeResponse(response, status);
				logger.log(Level.INFO, "status of setTFAStatus ::"+status);
			}
		}

		else if ("GET".equalsIgnoreCase(requestMethod)) {
			if ("excludeAccounts".equals(action)) {
				logger.log(Level.INFO, "Inside exclude accounts get method");
				
				JSONObject exclJson = new JSONObject();
				JSONArray exclAccJson = new JSONArray();

				Iterator exclItr = MSPTFAUtil.getInstance().getExcludedAccounts().iterator();
				
				while (exclItr.hasNext()) {
					Long accountId = (Long) exclItr.next();
					
					JSONObject accountJson = MSPDeskUtil.getInstance().getAccountJSON(accountId);
					
					exclAccJson.put(accountJson);
				}
				
				exclJson.put("accounts", exclAccJson);
				
				writeResponse(response, exclJson);
				
			}
			else if("getTFAConfigDetails".equals(request.getParameter("method"))){
				try{
					Long tfaId =  new Long(request.getParameter("tfaId"));
					if(tfaId == null)
						throw new ServiceDeskException("Id can not be null");

					JSONObject tfaObj = MSPTFAUtil.getInstance().getTFAProperties(tfaId);
					writeResponse(response, tfaObj);
				}
				catch(Exception ex) {
					logger.log(Level.SEVERE,"Exception occurred while getting tfa config details {0}",ex);
					throw ex;
				}
			}
			else if("getTFAStatus".equals(action)){
				logger.log(Level.INFO, "Getting status of Global TFA");
				try{
					JSONObject tfa =  new JSONObject();
					// Login TFA and admin TFA are reported as two separate flags.
					tfa.put("is_login_tfa_enabled",MSPTFAUtil.getInstance().isTwoFactorAuthEnabled());
					tfa.put("is_admin_tfa_enabled",MFAConfigurationUtil.isTFAForAdminConfigurationEnabled());
					writeResponse(response, tfa);
				}
				catch(Exception ex){
					logger.log(Level.SEVERE,"Exception occured while getting tfa global status details {0}",ex);
					throw ex;
				}
			}

			else if ("getDefaultAccounts".equals(action)) {

				JSONObject defAccJson = MSPTFAUtil.getInstance().getDefaultAccoutsAsJSON(request);

				writeResponse(response, defAccJson);
			}

		}

		// Unmatched method names, and HTTP methods other than GET and POST, return null with
		// nothing written.
		return null;
	}

	/**
	 * Sends the JSON as a UTF-8 attachment named response.txt. The encoding is set before
	 * getWriter, which the servlet API requires for it to take effect. Closing the writer ends the
	 * response body, and write errors are only printed, never thrown to the caller.
	 */
	public static void writeResponse(HttpServletResponse response, JSONObject status){
		try{
			response.setContentType("application/json");             
			response.setHeader("Content-disposition", "attachment; filename=response.txt");
			response.setCharacterEncoding("UTF-8");                                 
			PrintWriter out = response.getWriter();                                 
			out.print(status);                                                              
			out.close();            
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
