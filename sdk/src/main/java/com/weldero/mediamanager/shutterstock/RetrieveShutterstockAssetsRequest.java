/*
 * Holds the asset, target folder id and Shutterstock file info of one request as a serializable
 * bean; it checks nothing and sets no defaults, so each property stays null until its setter is
 * called.
 */
package com.weldero.mediamanager.shutterstock;

import com.eldanex.asset.Asset;
import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * RetrieveShutterstockAssetsRequest value type of the mediamanager.shutterstock area, carried between the server and its clients.
 */
public class RetrieveShutterstockAssetsRequest implements Serializable {

	/**
	 * Kept fixed so that serialized forms still match while the set of fields stays the same.
	 */
	private static final long serialVersionUID = 1L;

	private Asset asset;
	private TeamsIdentifier folderId;
	private ShutterstockFileInfo fileInfo;

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	public TeamsIdentifier getFolderId() {
		return folderId;
	}

	public void setFolderId(TeamsIdentifier folderId) {
		this.folderId = folderId;
	}

	public ShutterstockFileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(ShutterstockFileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}


}
