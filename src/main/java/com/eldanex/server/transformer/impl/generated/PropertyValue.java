package com.eldanex.server.transformer.impl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * user defined propertyvalue complex type.
 *      	  
 * &lt;xsd:complexType name="propertyValue">
 *  &lt;xsd:attribute name="displayValue" type="xsd:anySimpleType" use="required"/>   
 *  &lt;xsd:attribute name="fieldValue" type="xsd:anySimpleType" use="required"/>
 * &lt;/xsd:complexType>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name="property-value")
public class PropertyValue {
	

	/**
	 * Both attributes are marked required, but JAXB does not enforce that on marshal; a null value
	 * simply drops the attribute.
	 */
	@XmlAttribute(name = "displayValue", required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String displayValue;
	
	@XmlAttribute(name = "fieldValue", required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String fieldValue;
	
	/**
	 * Gets the value of the displayValue property.
	 * 
	 * @return
	 *      possible object is
	 *      {@link String }
	 *     
	 */
	public String getDisplayValue() {
		// With no adapter, attribute text keeps its whitespace exactly as read, unlike
		// Property.type.
		return displayValue;
	}

	/**
	 * Sets the value of the displayValue property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setDisplayValue(String value) {
		this.displayValue = value;
	}

	/**
	 * Gets the value of the fieldValue property.
	 * 
	 * @return
	 *      possible object is
	 *      {@link String }
	 *     
	 */
	public String getFieldValue() {
		return fieldValue;
	}

	/**
	 * Sets the value of the fieldValue property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFieldValue(String value) {
		this.fieldValue = value;
	}
	
}
