/*
 * Answers two request operations with the DC customer id of an MSP account, as plain text written
 * straight to the response. Both first test the DC connection and, when it is down, print a
 * localized "DC stopped" message. getdccusid finds the account by name, or by accountID when no
 * name is given, and prints "dccustomerid:" followed by the id or -1. getFirstCustomerID uses
 * accountID, or the first account in the current user's map when that is missing or "0", and
 * prints the id or a localized not-synced message. The method returns null in every case, so no
 * forward follows.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DCMSPAction {
    private static Logger logger = Logger.getLogger(DCMSPAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String operation = request.getParameter("operation");
        // The connection is tested on every call. An unknown or missing operation then writes
        // nothing and returns null.
        boolean isDCRunning = DCBundlingUtil.getInstance().testDCConnection();
        if (operation != null && operation.equalsIgnoreCase("getdccusid")) {
        	String accountName = request.getParameter("accountName");
        	if(!isDCRunning) {
        		PrintWriter out = response.getWriter();
                out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.enable_dc_login.dc_stopped"));
                out.close();
                return null;
        	}
        	if(accountName == null) {
        		String accountID = request.getParameter("accountID");
                // Here accountID must parse as a long, otherwise NumberFormatException propagates
                // out of execute.
                accountName = MSPFactory.getAccountUtil().getAccountName(Long.parseLong(accountID));
        	}
        	String dcCustomerID = getDCCustomerID(request, accountName);
            // Any lookup failure comes back as null and is reported as -1.
            if (dcCustomerID != null) {
                PrintWriter out = response.getWriter();
                out.print("dccustomerid:" + dcCustomerID);
                out.close();
            } else {
                PrintWriter out = response.getWriter();
                out.print("dccustomerid:-1");
                out.close();
            }
        } else if (operation != null && operation.equalsIgnoreCase("getFirstCustomerID")) {
        	if(!isDCRunning) {
        		PrintWriter out = response.getWriter();
                out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.enable_dc_login.dc_stopped"));
                out.close();
                return null;
        	}
            String oldAccountId = request.getParameter("accountID");
            if(oldAccountId == null || oldAccountId.equals("0")) {
                Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
                // The account taken is the first key in the map's iteration order. With an empty
                // map, oldAccountId keeps the value it was given.
                Iterator accountIter = accountsMap.keySet().iterator();
                if (accountIter.hasNext()) {
                    Long aId = (Long) accountIter.next();
                    oldAccountId = aId + "";
                }
            }
            String accountName = MSPFactory.getAccountUtil().getAccountName(Long.parseLong(oldAccountId));
            String dcCustomerID = getDCCustomerID(request, accountName);
            // Unlike getdccusid, an id of "-1" counts here as not synced and gets the message
            // instead.
            if (dcCustomerID != null && !dcCustomerID.equalsIgnoreCase("-1") ) {
                PrintWriter out = response.getWriter();
                out.print("dccustomerid:" + dcCustomerID);
                out.close();
            } else {
                PrintWriter out = response.getWriter();
                out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.dc.dcmenu.account_not_sync_in_dc"));
                out.close();
            }
        }
        return null;
    }

    /**
     * Maps the account name to its MSP account id, then that id to its customer id. Any exception,
     * including toString on a null customer id, makes the method return null.
     */
    private String getDCCustomerID(HttpServletRequest request, String accountName) {
        try {
            AccountUtil accountUtil = AccountUtil.getInstance();
            Long accountId = accountUtil.getMSPAccountId(accountName);
            return accountUtil.getCustomerIdForRequiredAccount(accountId).toString();
        } catch (Exception ex) {
            return null;
        }
    }
}
