/*
 * A plain form bean of string properties, each starting as null and exposed through a
 * getter/setter pair, carrying the values submitted for an additional field definition; nothing
 * here validates, converts or cross-checks them, so whatever the binding layer sets is returned
 * unchanged.
 */
package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class MSPAccountCIAdditionalFieldForm extends ActionForm {
	
	private static final long serialVersionUID = 1L;

	private String fieldName = null;
	
	private String description = null;
	
	private String fieldType = null;
	
	private String dataType = null;
	
	/**
	 * Kept as raw JSON text; parsing and checking it against the field or data type is left to
	 * callers.
	 */
	private String pickListJSON = null;
	
    /**
     * The single-line and multi-line defaults are stored separately, and nothing here ties either
     * one to fieldType.
     */
    private String singleLineDefaultValue = null;
	
    private String multiLineDefaultValue = null;
    
    private String ciType = null;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSingleLineDefaultValue() {
		return singleLineDefaultValue;
	}

	public void setSingleLineDefaultValue(String singleLineDefaultValue) {
		this.singleLineDefaultValue = singleLineDefaultValue;
	}

	public String getMultiLineDefaultValue() {
		return multiLineDefaultValue;
	}

	public void setMultiLineDefaultValue(String multiLineDefaultValue) {
		this.multiLineDefaultValue = multiLineDefaultValue;
	}

	public String getCiType() {
		return ciType;
	}

	public void setCiType(String ciType) {
		this.ciType = ciType;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getPickListJSON() {
		return pickListJSON;
	}

	public void setPickListJSON(String pickListJSON) {
		this.pickListJSON = pickListJSON;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

}
