/*
 * Describes one file to upload to a collaboration workspace: the asset it came from, the file on
 * disk, and its name, MIME type and size.
 */
package com.weldero.collaboration;

import java.io.File;
import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;

/**
 * FileContent value type of the collaboration area, carried between the server and its clients.
 */
public class FileContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	/**
	 * Set separately from file; nothing keeps it equal to the file's actual length.
	 */
	private Long fileSize;
	/**
	 * java.io.File serializes only its path, so a serialized FileContent carries the path, not the
	 * file's bytes.
	 */
	private File file;
	private String filename;
	private String mimeType;

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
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
