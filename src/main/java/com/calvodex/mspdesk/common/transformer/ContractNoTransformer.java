/*
 * Builds the HTML for the "ContractNo" list cell: an encoded contract number, trimmed to
 * TRIM_LENGTH, linked to the contract details page. The trimming follows the same two steps as the
 * contract-name cell. A cut is made, and then moved back to the last '&' when more '&' than ';'
 * remain. The div title keeps the full encoded number while the link text may be shortened. For
 * MSP licences in the account contracts list view, the link also carries the owning account id.
 */
package com.calvodex.mspdesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ContractNoTransformer extends SDDefaultTransformer {

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		String propName = tableContext.getPropertyName();
		if (propName == null) {
			// Without a property name, the column alias from the column configuration decides
			// whether this is the contract-number column.
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}

		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		new SDResourceBundle(request);

		if ("ContractNo".equals(propName)) {

			String value = null;
			String contractNo = (String) tableContext.getAssociatedPropertyValue("ContractNo");
			Long contractId = (Long)  tableContext.getAssociatedPropertyValue("ContractId");
			
            // Encoding happens before trimming, so TRIM_LENGTH counts encoded characters: "A&B"
            // becomes "A&amp;B", which is 7 chars long.
            value = XSSEncoder.getInstance().encodeHTML((String) tableContext.getAssociatedPropertyValue("ContractNo"));
            Row columnConfigRow = tableContext.getColumnConfigRow();

			if (columnConfigRow.get("TRIM_LENGTH") != null) {
				int trimLength = (Integer) columnConfigRow.get("TRIM_LENGTH");

				if (trimLength > 0) {
					if (value != null && trimLength < (value).length()) {
						value = value.substring(0, trimLength) + " ...";
					}
					// Avoid cutting through an HTML entity: drop a trailing '&' without its ';'
					if (value != null && trimLength <= (value).length() - 4) {
						int count1 = value.split("&", -1).length - 1;
						int count2 = value.split(";", -1).length - 1;
						if (count1 > count2) {
							value = value.substring(0, value.lastIndexOf("&")) + " ...";
						}
					}
				}
			}
			
			String viewName = tableContext.getViewContext().getModel().getViewName();
			String contractViewLink = "/AccountContract.do?mode=viewContractDetails&contractId=" + contractId;
			if (ServiceDeskUtil.isMSPLicense() && "AccountContractsListView".equals(viewName)) {
				Long accountId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractId);
				contractViewLink = contractViewLink + "&persistentAccountId=" + accountId;
			}
	
			// The result replaces any existing "VALUE" for this column; the title uses the raw
			// number so hovering shows it in full.
			columnProperties.put("VALUE", "<div title='" + XSSEncoder.getInstance().encodeHTML(contractNo) + "'><a href='"+contractViewLink+"'>" + value + "</a></div>");
		}
	}

}
