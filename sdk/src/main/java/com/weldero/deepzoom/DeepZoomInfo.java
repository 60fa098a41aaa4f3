/*
 * Serializable record of one deep zoom file for an asset: its name, path, creation time and
 * whether it is the original file, held through plain accessors with no checks.
 */
package com.weldero.deepzoom;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * DeepZoomInfo value type of the deepzoom area, carried between the server and its clients.
 */
public class DeepZoomInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	/**
	 * A primitive that defaults to false until set.
	 */
	private boolean originalFile;
	private String filename;
	private String filePath;
	private Date createdDate;

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public boolean getOriginalFile() {
		return originalFile;
	}

	public void setOriginalFile(boolean originalFile) {
		this.originalFile = originalFile;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * Keeps the caller's Date instance, so later changes to it show through here.
	 */
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}


}
