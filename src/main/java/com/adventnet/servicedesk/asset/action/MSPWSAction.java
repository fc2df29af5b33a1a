/*
 * Runs the workstation action under the account that owns the requested workstation. The account
 * is looked up from the resource mapping of the wsId parameter and put into the thread local
 * before WSAction.execute runs. The thread local is always cleared afterwards.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPWSAction extends WSAction  {
    
    private static final Logger LOGGER = Logger.getLogger(MSPWSAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        // The finally block clears MSPThreadLocal whether the parent returns or throws, so this
        // request's account is not left on the thread. A null account lookup fails at toString and
        // still reaches this cleanup.
        try {
            String wsIdStr = request.getParameter("wsId");
            LOGGER.log(Level.INFO, "wsIdStr: {0}", wsIdStr);
            MSPDeskUtil mspDeskUtil = MSPDeskUtil.getInstance();
            Long wsAccId = mspDeskUtil.getAccountIdFromResourceMapping(wsIdStr);
            LOGGER.log(Level.INFO, "wsAccId: {0}", wsAccId);
            mspDeskUtil.setAccountInThreadLocal(wsAccId.toString());
            return super.execute(mapping, form, request, response);
        } finally {
            MSPThreadLocal.remove();
        }
    }
}
