/*
 * Persistent form of a bulk asset import job: scalar settings such as batch size, delimiter and
 * validation flags, plus a set of AssetImporterImportJobEntity batches. getAssetImporterJob copies
 * everything out into a new AssetImporterJob, converting each batch, while setAssetImporterJob
 * copies a job back in and merges its batches into the existing set.
 * AssetImporterJobsStorageManager saves, loads and lists these entities, converting them with
 * getAssetImporterJob.
 */
package com.eldanex.asset.bulk.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.mediamanager.asset.AssetImporterImportJob;
import com.weldero.mediamanager.asset.AssetImporterJob;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bulk asset import job text book representation
 *
 */
public class AssetImporterJobEntity implements TeamsEntity {

	private static final Log log = LogFactory.getLog(AssetImporterJobEntity.class);

	private String id;
	private String name;
	private String inputFile;
	private String relativeFilePath;
	private String createdBy;
	private int batchSize;
	private int lastProcessedIndex;
	private Date startTime;
	private Date endTime;
	private boolean valid;
	/**
	 * Batches matched by assetImportJobId through AssetImporterImportJobEntity's equals and
	 * hashCode; stays null until setJobEntities is called or setAssetImporterJob receives at least
	 * one batch.
	 */
	private Set<AssetImporterImportJobEntity> jobEntities;
	private String status;
	private String type;
	private boolean trimWhiteSpaces;
	private boolean validateRequiredFields;
	private String tabularDelimiter;
	private TeamsIdentifier createdUserId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public TeamsIdentifier getEntityId() {
		return new TeamsIdentifier(getId());
	}

	public AssetImporterJob getAssetImporterJob() {
		AssetImporterJob assetImporterJob = new AssetImporterJob();

		assetImporterJob.setBatchSize(getBatchSize());
		assetImporterJob.setCreatedBy(getCreatedBy());
		assetImporterJob.setCreatedUserId(getCreatedUserId());
		assetImporterJob.setEndTime(getEndTime());
		assetImporterJob.setId(getId());
		assetImporterJob.setInputFile(getInputFile());
		assetImporterJob.setRelativeFilePath(getRelativeFilePath());
		assetImporterJob.setLastProcessedIndex(getLastProcessedIndex());
		assetImporterJob.setName(getName());
		assetImporterJob.setStartTime(getStartTime());
		assetImporterJob.setStatus(getStatus());
		assetImporterJob.setTabularDelimiter(getTabularDelimiter());
		assetImporterJob.setTrimWhiteSpaces(getTrimWhiteSpaces());
		assetImporterJob.setType(getType());
		assetImporterJob.setValid(getValid());
		assetImporterJob.setValidateRequiredFields(getValidateRequiredFields());

		// setImportJobs is skipped when there are no batches, so the result keeps whatever
		// AssetImporterJob holds by default.
		if (jobEntities != null && !jobEntities.isEmpty()) {
			List<AssetImporterImportJob> importJobs = new ArrayList<>();
			// The list follows the set's iteration order, which for a HashSet is not defined.
			for (AssetImporterImportJobEntity entity : jobEntities) {
				AssetImporterImportJob assetImportJob = entity.getBulkLoadAssetsImportJob();
				importJobs.add(assetImportJob);
			}
			assetImporterJob.setImportJobs(importJobs);
		}
		return assetImporterJob;
	}

	public void setAssetImporterJob(AssetImporterJob job) {
		setBatchSize(job.getBatchSize());
		setCreatedBy(job.getCreatedBy());
		setCreatedUserId(job.getCreatedUserId());
		setEndTime(job.getEndTime());
		setId(job.getId());
		setInputFile(job.getInputFile());
		setRelativeFilePath(job.getRelativeFilePath());
		setLastProcessedIndex(job.getLastProcessedIndex());
		setName(job.getName());
		setStartTime(job.getStartTime());
		setStatus(job.getStatus());
		setTabularDelimiter(job.getTabularDelimiter());
		setTrimWhiteSpaces(job.getTrimWhiteSpaces());
		setType(job.getType());
		setValid(job.getValid());
		setValidateRequiredFields(job.getValidateRequiredFields());

		// A null or empty batch list leaves the set untouched; this method only adds or updates
		// batches and never removes one.
		List<AssetImporterImportJob> importJobs = job.getImportJobs();
		if (importJobs != null && !importJobs.isEmpty()) {
			Set<AssetImporterImportJobEntity> jEntities = getJobEntities();
			// Storing the set back before the loop means the additions below land in the entity's
			// own set even when it started null.
			jEntities = jEntities == null ? new HashSet<AssetImporterImportJobEntity>() : jEntities;
			setJobEntities(jEntities);
			for (AssetImporterImportJob iJob : importJobs) {
				// A temporary entity lets contains match by assetImportJobId; for example,
				// existing batches A and B with incoming B and C leaves B overwritten, C added,
				// and A kept.
				AssetImporterImportJobEntity blaImpJobEntity = new AssetImporterImportJobEntity();
				blaImpJobEntity.setBulkLoadAssetsImportJob(iJob);
				if (!jEntities.contains(blaImpJobEntity)) {

					log.trace("Adding new import job:" + iJob.getJobId());
					jEntities.add(blaImpJobEntity);

				} else {
					// The set offers no lookup by key, so the matching member is found by a linear
					// scan and updated in place, and the temporary entity is dropped.
					for (AssetImporterImportJobEntity jEntity : jEntities) {
						if (jEntity.equals(blaImpJobEntity)) {
							log.debug("Updating import job:" + iJob.getJobId());
							jEntity.setBulkLoadAssetsImportJob(iJob);
							break;
						}
					}
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInputFile() {
		return inputFile;
	}

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public String getRelativeFilePath() {
		return relativeFilePath;
	}

	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath = relativeFilePath;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getLastProcessedIndex() {
		return lastProcessedIndex;
	}

	public void setLastProcessedIndex(int lastProcessedIndex) {
		this.lastProcessedIndex = lastProcessedIndex;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public boolean getValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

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

	public String getTabularDelimiter() {
		return tabularDelimiter;
	}

	public void setTabularDelimiter(String tabularDelimiter) {
		this.tabularDelimiter = tabularDelimiter;
	}

	public TeamsIdentifier getCreatedUserId() {
		return createdUserId;
	}

	public void setCreatedUserId(TeamsIdentifier createdUserId) {
		this.createdUserId = createdUserId;
	}

	public Set<AssetImporterImportJobEntity> getJobEntities() {
		return jobEntities;
	}

	public void setJobEntities(Set<AssetImporterImportJobEntity> jobEntities) {
		this.jobEntities = jobEntities;
	}

}
