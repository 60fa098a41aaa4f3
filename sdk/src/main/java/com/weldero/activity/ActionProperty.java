package com.weldero.activity;

import java.io.Serializable;
import java.util.Map;

/**
 * A property of an activity action: an input the action reads or an output it writes (often a job context variable
 * such as "{assetIds}"), how it is shown in the activity designer and its value.
 */
public class ActionProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String description;
	private String label;
	private boolean mandatory;
	private PropertyDataType dataType;
	private DisplayType displayType;
	private String viewClass;
	private PropertyType propertyType;
	private Object value;
	private String xmlStringValue;
	private Map<Object, String> inputValues;
	/** true when the value names a job context variable (e.g. "{workspaceId}") rather than a literal */
	private boolean context;

	public ActionProperty() {
	}

	/**
	 * A property holding a value of the given data type (a literal or a job context variable).
	 */
	public ActionProperty(String id, String description, String label, Boolean mandatory, PropertyDataType dataType, String value,
			PropertyType propertyType) {
		this.id = id;
		this.description = description;
		this.label = label;
		this.mandatory = mandatory != null && mandatory.booleanValue();
		this.dataType = dataType;
		this.value = value;
		this.propertyType = propertyType;
	}

	/**
	 * A property edited through the given kind of control (for a named view, viewClass names the view).
	 */
	public ActionProperty(String id, String description, String label, Boolean mandatory, DisplayType displayType, String viewClass,
			PropertyType propertyType) {
		this.id = id;
		this.description = description;
		this.label = label;
		this.mandatory = mandatory != null && mandatory.booleanValue();
		this.displayType = displayType;
		this.viewClass = viewClass;
		this.propertyType = propertyType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean getMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public PropertyDataType getDataType() {
		return dataType;
	}

	public void setDataType(PropertyDataType dataType) {
		this.dataType = dataType;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	public String getViewClass() {
		return viewClass;
	}

	public void setViewClass(String viewClass) {
		this.viewClass = viewClass;
	}

	public PropertyType getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(PropertyType propertyType) {
		this.propertyType = propertyType;
	}

	/**
	 * @return the value set in the activity definition (text, or a JSON value)
	 */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * @return the value in its XML form, for properties edited through a named view
	 */
	public String getXmlStringValue() {
		return xmlStringValue;
	}

	public void setXmlStringValue(String xmlStringValue) {
		this.xmlStringValue = xmlStringValue;
	}

	/**
	 * @return the choices offered for the property (value to display text)
	 */
	public Map<Object, String> getInputValues() {
		return inputValues;
	}

	public void setInputValues(Map<Object, String> inputValues) {
		this.inputValues = inputValues;
	}

	/** Properties of an action are told apart by id. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ActionProperty)) {
			return false;
		}
		ActionProperty other = (ActionProperty) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public boolean isContext() {
		return context;
	}

	public void setContext(boolean context) {
		this.context = context;
	}

}
