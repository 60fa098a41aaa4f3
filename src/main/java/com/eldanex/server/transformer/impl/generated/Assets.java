package com.eldanex.server.transformer.impl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * user defined assets complex type.
 *      	  
 * &lt;element name="title" type="xsd:string"/>
 * &lt;element name="assetExport" type="assetExport" maxOccurs="unbounded"/>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "title",
    "assetExport"
})
@XmlRootElement(name="assets")
public class Assets {

	@XmlElement(required = true)
	protected String title;
	
	// No setter exists; callers add to the live list returned by getAssetExport, and JAXB fills
	// the field directly when unmarshalling.
	@XmlElement(required = true)
	protected List<AssetExport> assetExport;

	/**
	 * Gets the value of the title property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the value of the title property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setTitle(String value) {
		this.title = value;
	}

	/**
	 * Gets the value of the assetExport property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link AssetExport }
	 * 
	 */
	public List<AssetExport> getAssetExport() {
		// Lazy creation means this getter never returns null, even when no assetExport element was
		// read; an empty list marshals as no elements.
		if (assetExport == null) {
			assetExport = new ArrayList<AssetExport>();
		}
		return this.assetExport;
	}
}
