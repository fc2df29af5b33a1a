// Stand-in for the service-desk platform's SoftwareQueryLinkTransformer: links a software name cell to the software's page.
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

public class SoftwareQueryLinkTransformer extends SDDefaultTransformer {

    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        Object softwareId = tableContext.getAssociatedPropertyValue("SOFTWAREID");
        if (("Software".equals(propName) || "Software_Name".equals(propName)) && softwareId != null) {
            tableContext.getRenderedAttributes().put("LINK", "/SoftwareDetails.do?softwareID=" + softwareId);
        }
    }
}
