// Stand-in for the service-desk platform's SDDefaultTransformer: the base column transformer, which shows a cell's value as it is.
package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.TransformerContext;

public class SDDefaultTransformer {

    public void initCellRendering(TransformerContext transformerContext) throws Exception {
    }

    /** The cell shows its value as text (HTML-escaped); no value shows as empty. */
    public void renderCell(TransformerContext tableContext) throws Exception {
        Object value = tableContext.getRenderedAttributes().get("VALUE");
        tableContext.getRenderedAttributes().put("VALUE", value == null ? "" : String.valueOf(value)
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"));
    }
}
