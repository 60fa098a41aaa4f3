package com.weldero.mediamanager.shutterstock;

import com.eldanex.asset.Asset;
import java.io.Serializable;

/**
 * RetrieveShutterstockAssetsRequest value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class RetrieveShutterstockAssetsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private Asset asset;
	private Object folderId;
	private Object fileInfo;

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	public Object getFolderId() {
		return folderId;
	}

	public void setFolderId(Object folderId) {
		this.folderId = folderId;
	}

	public Object getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(Object fileInfo) {
		this.fileInfo = fileInfo;
	}


}
