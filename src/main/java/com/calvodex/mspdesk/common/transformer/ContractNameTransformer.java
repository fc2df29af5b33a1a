/*
 * Builds the HTML for the "ContractName" list cell and stores it under "VALUE" in the rendered
 * attributes; other columns are left untouched. The contract name is HTML-encoded, trimmed to the
 * column's TRIM_LENGTH, and wrapped in a div whose title holds the full encoded name. The view
 * name decides the rest: outside "ContractUsageView" the name links to the contract details page,
 * and a default contract gets a leading icon. A paperclip popup trigger is added when the contract
 * has attachments.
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

public class ContractNameTransformer extends SDDefaultTransformer {

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		String propName = tableContext.getPropertyName();
		if (propName == null) {
			// Falls back to the column alias from the column configuration when the context gives
			// no property name, so the name check below still matches.
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}

		HashMap columnProperties = tableContext.getRenderedAttributes();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);

		if ("ContractName".equals(propName)) {

			String contractName = (String) tableContext.getAssociatedPropertyValue("ContractName");
			Long contractId = (Long) tableContext.getAssociatedPropertyValue("ContractId");
			Boolean defaultContract = MSPBillingUtil.getInstance().isDefaultContract(contractId);
			String value = XSSEncoder.getInstance().encodeHTML((String) tableContext.getAssociatedPropertyValue("ContractName"));
			Row columnConfigRow = tableContext.getColumnConfigRow();
			String viewName = tableContext.getViewContext().getModel().getViewName();

			// Example of the trim with TRIM_LENGTH 5 and encoded value "AT&amp;T Co" (11 chars):
			// first it becomes "AT&am ..." (9 chars); 5 <= 9-4 holds, one '&' against no ';' is
			// found, so the cut moves to that '&', giving "AT ...".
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

			// In the usage view, restricted attachments are excluded from the attachment check
			// below.
			boolean showRestricted = true;

			if ("ContractUsageView".equals(viewName)) {
				showRestricted = false;
			}
			String columnValue = "<div title='" + XSSEncoder.getInstance().encodeHTML(contractName) + "'>";

			if (!"ContractUsageView".equals(viewName)) {
				String contractViewLink = "/AccountContract.do?mode=viewContractDetails&contractId=" + contractId;
				// Only MSP licences in the account contracts list carry the owning account id, so
				// the details page opens in that account.
				if (ServiceDeskUtil.isMSPLicense() && "AccountContractsListView".equals(viewName)) {
					Long accountId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractId);
					contractViewLink = contractViewLink + "&persistentAccountId=" + accountId;
				}
				columnValue = columnValue +  "<a href='"+contractViewLink+"'>";
			}
			if(MSPBillingUtil.getInstance().contractHasAttachment(contractId,showRestricted)){
				// The popup target id is built from the contract id, so each row's paperclip opens
				// only its own hidden popup div.
				columnValue = columnValue+ "<span class='vsub icon-sm opac7 cspr paperclip' data-entity='accountcontracts' data-is_odapi='true' data-entity_id='"+contractId+"' custom-class='attach-popup' align='absmiddle' data-target-id='#attach_popup_"+contractId+"' closeonesckey='false' closeonbodyclick='true'></span><div class='hide' id='attach_popup_"+contractId+"'></div>";
			}
			columnValue = columnValue + value + "</a></div>";
			if (defaultContract && !"ContractUsageView".equals(viewName)) {
				// Prepended after the rest of the markup is built, so the default-contract icon
				// sits before the title div rather than inside it.
				columnValue = "<span aria-hidden='true' class='cspr icon-sm contract-c' title='"+bnd.getString("msp.contract.default.contract")+"'></span>"+ columnValue;
			}

			columnProperties.put("VALUE", columnValue);

		}
	}
}
