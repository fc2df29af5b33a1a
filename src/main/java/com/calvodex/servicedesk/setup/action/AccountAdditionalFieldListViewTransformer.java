/*
 * Renders cells of the Account additional-field list. After default rendering it sets a link or
 * display value that depends on the column name, taking COLUMNALIAS from the column configuration
 * when the property name is null. Delete and Edit cells get javascript links that carry the
 * attribute id and the Account CI type id. ATTRIBUTE cells show a localized label, and TYPEOFFIELD
 * cells show a localized field type name.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;

public class AccountAdditionalFieldListViewTransformer extends SDDefaultTransformer {

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		super.renderCell(tableContext);
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
		String colName = tableContext.getPropertyName();
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Long attributeID = (Long)tableContext.getAssociatedPropertyValue("ATTRIBUTEID");
		Integer dataTypeID = (Integer) tableContext.getAssociatedPropertyValue("DATATYPEID");
		String fieldType = (String) tableContext.getAssociatedPropertyValue("TYPEOFFIELD");
		Boolean isDeletable = (Boolean)tableContext.getAssociatedPropertyValue("ISDELETABLE");
		if(colName == null){
			colName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		// Resolved for every cell, although only the Delete and Edit links use it.
		Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"));

		if("Delete".equals(colName)){
			// Only deletable attributes get a delete link. For the rest, any LINK left by the
			// default rendering is removed.
			if(isDeletable){
				columnProperties.put("LINK", "javascript:deleteField("+attributeID.toString()+", "+ciTypeId+")");
			}else{
				columnProperties.remove("LINK");
			}
		}else if("Edit".equals(colName)){
			columnProperties.put("LINK", "javascript:editField("+attributeID.toString()+", "+ciTypeId+")");
		}else if("ATTRIBUTE".equals(colName)){
			String tmpValue = (String)tableContext.getAssociatedPropertyValue("ATTRIBUTE");
			// The attribute name is tried as a resource key; on any exception the raw name is
			// shown instead.
			try
			{
				columnProperties.put("VALUE", bnd.getString(tmpValue));
				
			}
			catch(Exception ex)
			{
				columnProperties.put("VALUE", tmpValue);
			}

		} else if ("TYPEOFFIELD".equals(colName)) {
			// Field types not named here keep the VALUE from default rendering.
			if ("single-line".equals(fieldType)) {
				// String.valueOf turns a null dataTypeID into "null", which falls through to
				// single-line. For example, a single-line field with data type 2 shows the numeric
				// label, and one with 3 shows the date-time label.
				if("2".equals(String.valueOf(dataTypeID))){
					columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.numeric"));
				}else if("3".equals(String.valueOf(dataTypeID))){
					columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.datetime"));
				}else{
					columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.singleline"));
				}				
			} else if ("pick-list".equals(fieldType)) {
				columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.picklist"));
			} else if ("multi-line".equals(fieldType)) {
				columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.multiline"));
			}
		}

	}

}
