/*
 * Renders the "AccountName" list cell as an HTML-encoded account name. The default rendering runs
 * first, and its "VALUE" is then replaced for this column only. The account is taken from the
 * thread-local account id when a technician has one set. Otherwise it is resolved from the row's
 * "accountsite" value. A site that no longer resolves is looked up again as a deleted site.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPAccountNameColumnTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(MSPAccountNameColumnTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        HashMap columnProperties = tableContext.getRenderedAttributes();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        new SDResourceBundle(request);
        // Runs the default rendering for every column; for "AccountName" the "VALUE" it sets is
        // overwritten below.
        super.renderCell(tableContext);
        if ("AccountName".equals(propName)) {

            String accountName = null;
            long accountId = MSPThreadLocal.getAccountId();
            // For a technician with an account in context, the account name is
            // taken from that account; otherwise it is resolved from the site.
            if (accountId != 0 && (ServiceDeskUtil.getInstance().isTechnician())) {
                accountName = (String) AccountUtil.getInstance().getAccountName(accountId);
            } else {
                Long siteid = (Long) tableContext.getAssociatedPropertyValue("accountsite");
                Long accountid = AccountUtil.getInstance().getAccountForSite(siteid);
                // A null result from the live-site lookup means the site is not found among
                // current sites, so the deleted-site lookup supplies the account instead, and rows
                // for removed sites still show a name.
                if(accountid==null){
                    accountid = AccountUtil.getInstance().getAccountForDeletedSite(siteid);
                }
                accountName = (String) AccountUtil.getInstance().getAccountName(accountid);
            }
            // The name is encoded before going into the cell, since it is written into HTML.
            columnProperties.put("VALUE", XSSEncoder.getInstance().encodeHTML(accountName));

        }
    }
}
