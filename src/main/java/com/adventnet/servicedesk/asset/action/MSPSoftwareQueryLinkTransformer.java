/*
 * Adjusts list cells after the parent transformer has rendered them, for MSP use. The rendered
 * attributes written by super.renderCell are read and rewritten in place. Software links gain the
 * selected site, component type names are swapped for localized labels, and Software_Name links
 * gain the owning account id. The account for Software_Name is resolved once from a workstation id
 * and cached in the view's state parameters, so later cells reuse it. Cells flagged NOLINK are
 * left as the parent rendered them.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPSoftwareQueryLinkTransformer extends SoftwareQueryLinkTransformer{

    private static Logger logger = Logger.getLogger(MSPSoftwareQueryLinkTransformer.class.getName());
    /**
     * This method is used to generate the link URL.
     * @param tableContext
     * @throws Exception
     *
     */
        @Override
    public void renderCell(final TransformerContext tableContext) throws Exception {
        // This call must come first, because every branch below edits the LINK and VALUE
        // attributes the parent has just produced.
        super.renderCell(tableContext);
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String isPrintPreview = (String) request.getAttribute("isPrintPreview");
        String siteId = request.getParameter("siteId");
        // A missing siteId and the literal text "null" both become "-1", so the Software link
        // always carries a selectedSite value, for example "&selectedSite=-1".
        if(siteId==null || "null".equals(siteId)){
            siteId="-1";
        }
        if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
            String propName = tableContext.getPropertyName();
            // When the context has no property name, the column alias from the column
            // configuration decides which branch applies.
            if (propName == null) {
                propName = (String) tableContext.getColumnConfiguration().
                        getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            if ("Software".equals(propName)) {
                if (tableContext.getRequest().getParameter("fromLALicenseSearch") == null) {
                    if (!tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
                        if (isPrintPreview == null || "false".equals(isPrintPreview) ) {
                            String link = (String)tableContext.getRenderedAttributes().get("LINK");
                            link = link+"&selectedSite="+URLEncoder.encode(siteId, "UTF-8");
                            tableContext.getRenderedAttributes().put("LINK", link);
                        }
                    }
                }
            } else if ("COMPONENTTYPENAME".equals(propName)) {
                String productType = null;
                productType = (String)tableContext.getAssociatedPropertyValue("COMPONENTTYPENAME");
                // The type check uses the associated COMPONENTTYPENAME value, while the label key
                // is built from the rendered VALUE.
                if("Access Point".equals(productType) || "Printer".equals(productType) || "Router".equals(productType)
                || "Server".equals(productType) || "Software".equals(productType) || "Switch".equals(productType) ||
                     "Workstation".equals(productType)){
                    SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
                    String mspproductType = (String)tableContext.getRenderedAttributes().get("VALUE");
                    // Resource keys have no space, so "Access Point" is looked up as
                    // sdp.msp.productType.AccessPoint.
                    if("Access Point".equals(mspproductType)){
                        mspproductType = "AccessPoint";
                    }
                    // If the key lookup throws, the exception is logged and the unlocalized name
                    // is written back, which for Access Point is "AccessPoint".
                    try {
                        mspproductType = bnd.getString("sdp.msp.productType."+mspproductType) ;
                    } catch(Exception e) {
                       logger.log(Level.INFO, "Exception occured when getting key:  {0}",e);
                    }
                    tableContext.getRenderedAttributes().put("VALUE", mspproductType);
                }
            }else if ("Software_Name".equals(propName)) {
                // LINK is removed and only put back when it existed, so a cell without a link
                // stays without one.
                String href = (String)tableContext.getRenderedAttributes().remove("LINK");
                if (href != null) {
                    String accountId = (String)tableContext.getViewContext().getStateParameter("ACCOUNTID");
                    // The account is resolved in this order: the ACCOUNTID state parameter, then
                    // the account of the workstation named by the wsId request parameter or the
                    // wsId state parameter. A found account is stored as ACCOUNTID for the next
                    // cells of this view.
                    if (accountId == null) {
                        String wsId = tableContext.getViewContext().getRequest().getParameter("wsId");
                        if (wsId == null) {
                            wsId = (String)tableContext.getViewContext().getStateParameter("wsId");
                        }
                        if (wsId != null) {
                            accountId = ""+MSPAssetUtil.getInstance().getResourceAccount(new Long(wsId));
                            tableContext.getViewContext().setStateParameter("ACCOUNTID", accountId);
                        }
                    }
                    href += "&persistentAccountId="+accountId;                    
                    tableContext.getRenderedAttributes().put("LINK", href); 
                }
            }
        }
    }
}
