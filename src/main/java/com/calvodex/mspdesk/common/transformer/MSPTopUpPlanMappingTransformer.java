/*
 * Renders the "ServicePlanMapping" cell of the top-up plan list as a clickable link. The link
 * calls associateServicePlan with the row's top-up plan id. Its text is the number of service
 * plans tied to that plan, e.g. "3 " followed by the localized service-plans label. If the plan
 * has none, or the lookup returns null, it shows the localized "none" text. Default rendering runs
 * first for all columns.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPTopUpPlanMappingTransformer extends SDDefaultTransformer {

	private static Logger logger = Logger.getLogger(MSPTopUpPlanMappingTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {

		String propName = tableContext.getPropertyName();
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}

		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		super.renderCell(tableContext);

		if ("ServicePlanMapping".equals(propName)) {

			Long topUpPlanId = (Long) tableContext.getAssociatedPropertyValue("TopUpPlanId");
			HashMap associatedServicePlans = TopUpPlanUtil.getInstance().getServicePlans(topUpPlanId);
			// Starts with the "none" label so an empty or null plan map still yields link text.
			StringBuffer str = new StringBuffer(bnd.getString("common.none"));

			if (associatedServicePlans != null && !associatedServicePlans.isEmpty()) {
				// The count is the size of the returned map, e.g. three mapped plans give "3 "
				// plus the plural label.
				str = new StringBuffer(String.valueOf(associatedServicePlans.size()));
				str.append(" ");
				str.append(bnd.getString("sdp.msp.admin.common.serviceplans"));
				columnProperties.put("VALUE", str.toString());
			}

			// The plan id is placed unquoted inside the onclick call, and the label built above
			// becomes the anchor text after a link icon.
			columnProperties.put("VALUE","<a href=\"javascript:void(0)\" class=\"text-link\" onclick='associateServicePlan("+tableContext.getAssociatedPropertyValue("TopUpPlanId")+");'><span class=\"cspr link icon-sm mr5\"></span> "+str+"</a>"); 			
			// Records the final label at FINE level only.
			logger.log(Level.FINE, "Associated Service Plans:{0}", new Object[] { str.toString() });

		}
	}
}
