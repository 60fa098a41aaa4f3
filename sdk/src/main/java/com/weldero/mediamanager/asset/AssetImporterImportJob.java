/*
 * Serializable bean for one batch inside an AssetImporterJob, which keeps these in its importJobs
 * list. It records a batch number, a start and end row, an asset count, start and end times, two
 * id strings and a status string.
 */
package com.weldero.mediamanager.asset;

import java.io.Serializable;
import java.util.Date;

/**
 * AssetImporterImportJob value type of the mediamanager.asset area, carried between the server and its clients.
 */
public class AssetImporterImportJob implements Serializable {

	private static final long serialVersionUID = 1L;

	private String assetImportJobId;
	/**
	 * Primitive ints, so assetCount, batchNumber, startRow and endRow all read 0 on a new batch
	 * until set.
	 */
	private int assetCount;
	private int batchNumber;
	/**
	 * The class does not check that startRow is at most endRow or that assetCount matches the span
	 * between them.
	 */
	private int startRow;
	private int endRow;
	/**
	 * getStartTime and getEndTime return the stored Date objects themselves, so a caller that
	 * mutates one changes this batch.
	 */
	private Date startTime;
	private String jobId;
	private Date endTime;
	/**
	 * A String rather than the AssetImporterJob.Status enum, so nothing here limits it to those
	 * constants.
	 */
	private String status;

	public String getAssetImportJobId() {
		return assetImportJobId;
	}

	public void setAssetImportJobId(String assetImportJobId) {
		this.assetImportJobId = assetImportJobId;
	}

	public int getAssetCount() {
		return assetCount;
	}

	public void setAssetCount(int assetCount) {
		this.assetCount = assetCount;
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}


}
