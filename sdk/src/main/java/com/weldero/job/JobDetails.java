package com.weldero.job;

import java.io.Serializable;

/**
 * JobDetails value type of the job area, carried between the server and its clients.
 */
public class JobDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String relativeDownloadURL;
	private Long exportSize;
	private String exportZipName;

	public String getRelativeDownloadURL() {
		return relativeDownloadURL;
	}

	public void setRelativeDownloadURL(String relativeDownloadURL) {
		this.relativeDownloadURL = relativeDownloadURL;
	}

	public Long getExportSize() {
		return exportSize;
	}

	public void setExportSize(Long exportSize) {
		this.exportSize = exportSize;
	}

	public String getExportZipName() {
		return exportZipName;
	}

	public void setExportZipName(String exportZipName) {
		this.exportZipName = exportZipName;
	}

	private boolean downloaded;
	private String transferSchemeName;

	public boolean getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getTransferSchemeName() {
		return transferSchemeName;
	}

	public void setTransferSchemeName(String transferSchemeName) {
		this.transferSchemeName = transferSchemeName;
	}


}
