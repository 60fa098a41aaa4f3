package com.weldero.mediamanager.shutterstock;

import java.io.Serializable;

/**
 * ShutterstockFileInfo value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class ShutterstockFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String subscriptionId;
	private Object shutterstockId;
	private Object format;
	private Object size;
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

	public Object getShutterstockId() {
		return shutterstockId;
	}

	public void setShutterstockId(Object shutterstockId) {
		this.shutterstockId = shutterstockId;
	}

	public Object getFormat() {
		return format;
	}

	public void setFormat(Object format) {
		this.format = format;
	}

	public Object getSize() {
		return size;
	}

	public void setSize(Object size) {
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
