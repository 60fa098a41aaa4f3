/*
 * Serializable bean for one asset import or validation run. It holds its settings (input file,
 * relative path, delimiter, whitespace trimming, required-field checks, batch size) and its
 * progress (last row index, last processed index, status, start and end times, valid flag). It
 * also holds who created it and the list of AssetImporterImportJob batches. The nested Type and
 * Status enums name the allowed values, but the type and status fields are plain Strings.
 */
package com.weldero.mediamanager.asset;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * AssetImporterJob value type of the mediamanager.asset area, carried between the server and its clients.
 */
public class AssetImporterJob implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The type field below is a String; Type.valueOf turns it back into a constant and throws
	 * IllegalArgumentException for any other text, including a differently cased name.
	 */
	public enum Type {
		IMPORT, VALIDATE
	}

	/**
	 * ordinal() and compareTo follow this listed order, ABORTED first and NEW last.
	 */
	public enum Status {
		ABORTED, COMPLETED, ERROR, INPROGRESS, NEW
	}

	/**
	 * Kept as a String, so code that reads it must convert with Type.valueOf or compare against
	 * Type names.
	 */
	private String type;
	private String id;
	/**
	 * Both indices are primitive ints and start at 0; the class does not check that
	 * lastProcessedIndex stays at or below lastRowIndex.
	 */
	private int lastRowIndex;
	private int lastProcessedIndex;
	/**
	 * Primitive int, 0 until set; the class does not check it before jobs are split into batches.
	 */
	private int batchSize;
	/**
	 * Null until set; the getter returns this same list, so batches added through it are stored on
	 * the job.
	 */
	private List<AssetImporterImportJob> importJobs;
	/**
	 * A String, like the type field, so Status.valueOf is needed to use it as an enum and throws
	 * on unknown text.
	 */
	private String status;
	/**
	 * getEndTime and getStartTime return the stored Date objects, so changing one through a getter
	 * changes the job.
	 */
	private Date endTime;
	private String inputFile;
	private String name;
	/**
	 * Kept as a String, so a delimiter may be more than one character.
	 */
	private String tabularDelimiter;
	private boolean trimWhiteSpaces;
	private boolean validateRequiredFields;
	private Date startTime;
	/**
	 * Two creator fields: a String name and a TeamsIdentifier in createdUserId; nothing here keeps
	 * them in step.
	 */
	private String createdBy;
	private boolean valid;
	private String relativeFilePath;
	private TeamsIdentifier createdUserId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLastRowIndex() {
		return lastRowIndex;
	}

	public void setLastRowIndex(int lastRowIndex) {
		this.lastRowIndex = lastRowIndex;
	}

	public int getLastProcessedIndex() {
		return lastProcessedIndex;
	}

	public void setLastProcessedIndex(int lastProcessedIndex) {
		this.lastProcessedIndex = lastProcessedIndex;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public List<AssetImporterImportJob> getImportJobs() {
		return importJobs;
	}

	public void setImportJobs(List<AssetImporterImportJob> importJobs) {
		this.importJobs = importJobs;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getInputFile() {
		return inputFile;
	}

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTabularDelimiter() {
		return tabularDelimiter;
	}

	public void setTabularDelimiter(String tabularDelimiter) {
		this.tabularDelimiter = tabularDelimiter;
	}

	/**
	 * Boolean getters here use the get prefix (getTrimWhiteSpaces, getValidateRequiredFields,
	 * getValid), which bean tools accept as read methods.
	 */
	public boolean getTrimWhiteSpaces() {
		return trimWhiteSpaces;
	}

	public void setTrimWhiteSpaces(boolean trimWhiteSpaces) {
		this.trimWhiteSpaces = trimWhiteSpaces;
	}

	public boolean getValidateRequiredFields() {
		return validateRequiredFields;
	}

	public void setValidateRequiredFields(boolean validateRequiredFields) {
		this.validateRequiredFields = validateRequiredFields;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Primitive boolean, so a new job reads false until setValid is called.
	 */
	public boolean getValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}

	public TeamsIdentifier getCreatedUserId() {
		return createdUserId;
	}

	public void setCreatedUserId(TeamsIdentifier createdUserId) {
		this.createdUserId = createdUserId;
	}


}
