/*
 * Holds what is known of a job's export result: a relative download URL, the size and zip name of
 * the export, whether it was downloaded, and the transfer scheme name with its file items. Each
 * field starts null or false and changes only through its setter. The class checks none of the
 * values it is given.
 */
package com.weldero.job;

import com.eldanex.transfer.TransferSchemeFileItem;
import java.io.Serializable;
import java.util.List;

/**
 * JobDetails value type of the job area, carried between the server and its clients.
 */
public class JobDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String relativeDownloadURL;
	/**
	 * Boxed Long, so null leaves the size unknown and is not the same as zero.
	 */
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

	/**
	 * Uses the get prefix for a primitive boolean, which bean introspection also accepts as the
	 * read method. It returns false until setDownloaded is called.
	 */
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

	/** The files of the transfer scheme that delivered the export. */
	private List<TransferSchemeFileItem> transferFileItems;

	public List<TransferSchemeFileItem> getTransferFileItems() {
		return transferFileItems;
	}

	public void setTransferFileItems(List<TransferSchemeFileItem> transferFileItems) {
		this.transferFileItems = transferFileItems;
	}
}
