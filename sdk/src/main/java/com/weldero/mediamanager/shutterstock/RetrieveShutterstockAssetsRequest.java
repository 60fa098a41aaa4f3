/*
 * Bundles the inputs of one request: an Asset, a folder id string and a ShutterstockFileInfo. It
 * is a serializable holder with plain get/set pairs and no checks, and every field starts null.
 */
package com.weldero.mediamanager.shutterstock;

import com.eldanex.asset.Asset;
import java.io.Serializable;

/**
 * RetrieveShutterstockAssetsRequest value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class RetrieveShutterstockAssetsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private Asset asset;
	/**
	 * The folder is named only by a string id, while the asset is held as a whole Asset object.
	 */
	private String folderId;
	private ShutterstockFileInfo fileInfo;

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public ShutterstockFileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(ShutterstockFileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}


}
