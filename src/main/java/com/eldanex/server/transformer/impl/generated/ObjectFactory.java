package com.eldanex.server.transformer.impl.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and
 * Java element interface generated in the com.eldanex.server.transformer.impl.generated package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the
 * binding of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 */

@XmlRegistry
public class ObjectFactory {
	
	/**
	 * An empty namespace URI binds these element names unqualified, matching the empty namespace
	 * in the XmlElementDecl annotations below.
	 */
	private final static QName _Title_QNAME = new QName("", "title");
	private final static QName _Thumbnail_QNAME = new QName("", "thumbnail");
	private final static QName _Preview_QNAME = new QName("", "preview");
	/**
	 * There is no master field in the shown classes; this name exists only as a standalone global
	 * element created by createMaster.
	 */
	private final static QName _Master_QNAME = new QName("", "master");
    
	/**
	 * Create a new ObjectFactory
	 */
	public ObjectFactory() {		
	}	

	/**
	 * Create a new Assets object.
	 * @return
	 *     the new Assets object
	 */
	public Assets createAssets() {
		return new Assets();
	}

	/**
	 * Create a new AssetExport object.
	 * @return
	 *     the new AssetExport object
	 */
	public AssetExport createAssetExport() {
		return new AssetExport();
	}
	
	/**
	 * Create a new Metadata object.
	 * @return
	 *     the new Metadata object
	 */
	public Metadata createMetadata() {
		return new Metadata();
	}
	
	/**
	 * Create a new Property object.
	 * @return
	 *     the new Property object
	 */
	public Property createProperty() {
		return new Property();
	}
	
	/**
	 * Create a new PropertyValue object.
	 * @return
	 *     the new PropertyValue object
	 */
	public PropertyValue createPropertyValue() {
		return new PropertyValue();
	}
	
	/**
	 * Create a new JAXBElement object.
	 * @param value
	 *     the value
	 * @return
	 *     the new JAXBElement object
	 */
	@XmlElementDecl(namespace = "", name = "title")
    public JAXBElement<String> createTitle(String value) {
        // The null scope makes this a global element declaration rather than one local to a
        // containing type.
        return new JAXBElement<String>(_Title_QNAME, String.class, null, value);
    }
	
	/**
	 * Create a new JAXBElement object.
	 * @param value
	 *     the value
	 * @return
	 *     the new JAXBElement object
	 */
	@XmlElementDecl(namespace = "", name = "thumbnail")
    public JAXBElement<String> createThumbnail(String value) {
        return new JAXBElement<String>(_Thumbnail_QNAME, String.class, null, value);
    }
	
	/**
	 * Create a new JAXBElement object.
	 * @param value
	 *     the value
	 * @return
	 *     the new JAXBElement object
	 */
	@XmlElementDecl(namespace = "", name = "preview")
    public JAXBElement<String> createPreview(String value) {
        return new JAXBElement<String>(_Preview_QNAME, String.class, null, value);
    }
	
	/**
	 * Create a new JAXBElement object.
	 * @param value
	 *     the value
	 * @return
	 *     the new JAXBElement object
	 */
	@XmlElementDecl(namespace = "", name = "master")
    public JAXBElement<String> createMaster(String value) {
        return new JAXBElement<String>(_Master_QNAME, String.class, null, value);
    }
}
