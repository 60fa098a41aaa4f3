package com.eldanex.server.transformer.impl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * user defined property complex type.
 *
 * &lt;xsd:complexType name="property">
 *  &lt;xsd:sequence>
 *      &lt;xsd:element ref="property-value" maxOccurs="unbounded"/>
 *  &lt;/xsd:sequence> 
 *  &lt;xsd:attribute name="metatableName" type="xsd:anySimpleType"/>   
 *  &lt;xsd:attribute name="prompt" type="xsd:anySimpleType" use="required"/>
 *  &lt;xsd:attribute name="preferred" type="xsd:anySimpleType" use="required"/>
 *  &lt;xsd:attribute name="type" type="xsd:NCName" use="required"/>
 * &lt;/xsd:complexType>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "propertyValue"
})
@XmlRootElement(name="property")
public class Property {

	// The XML name property-value holds a hyphen, so it cannot be a Java identifier; the name
	// attribute maps it onto propertyValue.
	@XmlElement(name = "property-value", required = true)
	protected List<PropertyValue> propertyValue;
	
	// metatableName is the only optional attribute here; when it is null, no attribute is written.
	@XmlAttribute(name = "metatableName")
	@XmlSchemaType(name = "anySimpleType")
	protected String metatableName;
	
	@XmlAttribute(name = "prompt", required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String prompt;
	
	@XmlAttribute(name = "preferred", required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String preferred;
	
	// CollapsedStringAdapter trims and folds internal whitespace on unmarshal, so a type value
	// such as " a  b " is read back as "a b".
	@XmlAttribute(name = "type", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "NCName")
	protected String type;

	/**
	 * Gets the value of the propertyValue property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PropertyValue }
	 * 
	 */
	public List<PropertyValue> getPropertyValue() {
		// Lazy creation means this getter never returns null; callers add values through the
		// returned live list because there is no setter.
		if (propertyValue == null) {
			propertyValue = new ArrayList<PropertyValue>();
		}
		return this.propertyValue;
	}

	/**
	 * Gets the value of the metatableName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getMetatableName() {
		return metatableName;
	}

	/**
	 * Sets the value of the metatableName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setMetatableName(String value) {
		this.metatableName = value;
	}

	/**
	 * Gets the value of the prompt property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPrompt() {
		return prompt;
	}

	/**
	 * Sets the value of the prompt property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPrompt(String value) {
		this.prompt = value;
	}

	/**
	 * Gets the value of the preferred property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPreferred() {
		return preferred;
	}

	/**
	 * Sets the value of the preferred property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPreferred(String value) {
		this.preferred = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setType(String value) {
		this.type = value;
	}
	
}
