package com.weldero.collaboration;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;

/**
 * FileContent value type of the collaboration area, carried between the server and its clients.
 */
public class FileContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private Object fileSize;
	private Object file;
	private String filename;
	private String mimeType;

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public Object getFileSize() {
		return fileSize;
	}

	public void setFileSize(Object fileSize) {
		this.fileSize = fileSize;
	}

	public Object getFile() {
		return file;
	}

	public void setFile(Object file) {
		this.file = file;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}


}
