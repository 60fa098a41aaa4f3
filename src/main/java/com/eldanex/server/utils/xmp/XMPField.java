package com.eldanex.server.utils.xmp;

/**
 * Small container class for related eldanex
 * field and xmp field
 */
public class XMPField {

	/**
	 * Package-visible so MetadataMapper can fill the pair one option at a time.
	 */
	String xmpXpath;
	String eldanexFieldID;
	
	public XMPField(String xpath, String fieldID) {
		xmpXpath = xpath;
		eldanexFieldID = fieldID;
	}
	
	public String getXMPXpath() {
		return xmpXpath;
	}
	
	public String getEldanexFieldID() {
		return eldanexFieldID;
	}
	
}
