/*
 * Limits which bill-history fields appear in metainfo, always subject to the parent's own decision
 * for the fields it keeps. Under an "accountcontract" parent only bill_date, bill_paid and
 * bill_amount can appear. Otherwise only the six names listed in the constructor can appear.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;

public class BillHistoryHandler extends DefaultEntityHandler {
	
	/**
	 * Whitelist used only when there is no accountcontract parent; filled once in the constructor.
	 */
	private final ArrayList<String> listViewMetaInfoFields = new ArrayList<>();
	public BillHistoryHandler(Entity entity) {
		super(entity);
		this.listViewMetaInfoFields.add("accountcontract");
		this.listViewMetaInfoFields.add("bill_date");
		this.listViewMetaInfoFields.add("bill_paid");
		this.listViewMetaInfoFields.add("bill_amount");
		this.listViewMetaInfoFields.add("account");
		this.listViewMetaInfoFields.add("serviceplan");
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		boolean includeField = super.includeFieldInMetainfo(field, inputData, parentInfo);
		// When parentInfo is present, getParentEntity must return non-null or this line throws.
		if ( parentInfo != null && "accountcontract".equals(parentInfo.getParentEntity().getName()) ) {
			if( "bill_date".equals(field.getName()) || "bill_paid".equals(field.getName()) || "bill_amount".equals(field.getName())){
				return includeField;
			}
			return Boolean.FALSE;
		}
		if( ! this.listViewMetaInfoFields.contains(field.getName())) {
			return Boolean.FALSE;
		}
		return includeField;
	}
	
}
