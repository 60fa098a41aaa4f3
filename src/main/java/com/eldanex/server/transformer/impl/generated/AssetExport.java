package com.eldanex.server.transformer.impl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * user defined asset export complex type
 *
 * &lt;xsd:complexType name="assetExport">
 *  &lt;xsd:sequence>
 *       &lt;xsd:element name="thumbnail" type="xsd:string"/>
 *      &lt;xsd:element name="preview" type="xsd:string"/>
 *      &lt;xsd:element name="metadata" type="metadata"/>
 *   &lt;/xsd:sequence>
 * &lt;/xsd:complexType>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "thumbnail",
    "preview",
    "metadata"
})
@XmlRootElement(name="assetExport")
public class AssetExport {

	// The element order on the wire comes from propOrder on the class, not from field order, so
	// renaming a field means renaming its propOrder entry too.
	@XmlElement(required = true)
	protected String thumbnail;
	
	@XmlElement(required = true)
	protected String preview;
	
	// Metadata is bound as a nested element, so the whole Metadata tree is written inside this
	// one.
	@XmlElement(required = true)
	protected Metadata metadata;

	/**
	 * Gets the value of the thumbnail property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getThumbnail() {
		// Plain field access: JAXB reads and writes the fields directly (FIELD access), so logic
		// added to these accessors is bypassed during marshalling.
		return thumbnail;
	}

	/**
	 * Sets the value of the thumbnail property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setThumbnail(String value) {
		this.thumbnail = value;
	}

	/**
	 * Gets the value of the preview property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPreview() {
		return preview;
	}

	/**
	 * Sets the value of the preview property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPreview(String value) {
		this.preview = value;
	}

	/**
	 * Gets the value of the metadata property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Metadata }
	 *     
	 */
	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * Sets the value of the metadata property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Metadata }
	 *     
	 */
	public void setMetadata(Metadata value) {
		this.metadata = value;
	}
}
