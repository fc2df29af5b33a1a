// Stand-in for the service-desk platform's ExportImportAction: the asset export/import action. On submit it exports
// the assets (Resources) of the sites of the current account (MSPThreadLocal; all sites for 0) into the request
// attribute exportedAssets; no file is written here.
package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.asset.form.ExportImportForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportImportAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (((ExportImportForm) form).getSubmit() != null) {
            Long accountId = MSPThreadLocal.getAccountId();
            request.setAttribute("exportedAssets", SDQueryUtil.column("SELECT r.RESOURCENAME FROM Resources r JOIN AccountSiteMapping m ON m.SITEID = r.SITEID"
                    + " WHERE ? = 0 OR m.ACCOUNTID = ? ORDER BY r.RESOURCEID", accountId, accountId));
        }
        return mapping.findForward("exportImportPage");
    }
}
