/*
 * Carries what is known about one Shutterstock file: file name, subscription id, Shutterstock id,
 * format and size, all as strings. It also holds two ShutterstockMetadata objects, userdata and
 * metadata, each a list of ShutterstockField entries. The bean has no logic, and its getters
 * return the stored references.
 */
package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;

/**
 * ShutterstockFileInfo value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class ShutterstockFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String subscriptionId;
	private String shutterstockId;
	private String format;
	private String size;
	/**
	 * Same type as metadata below; both must stay Serializable for this class to serialize, and
	 * ShutterstockMetadata and ShutterstockField both are.
	 */
	private ShutterstockMetadata userdata;
	private ShutterstockMetadata metadata;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getShutterstockId() {
		return shutterstockId;
	}

	public void setShutterstockId(String shutterstockId) {
		this.shutterstockId = shutterstockId;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public ShutterstockMetadata getUserdata() {
		return userdata;
	}

	public void setUserdata(ShutterstockMetadata userdata) {
		this.userdata = userdata;
	}

	public ShutterstockMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(ShutterstockMetadata metadata) {
		this.metadata = metadata;
	}


}
