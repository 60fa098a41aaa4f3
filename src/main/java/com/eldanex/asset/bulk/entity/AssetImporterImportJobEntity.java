/*
 * Holds one batch of a bulk import job, with its row range, asset count, batch number, times and
 * status, and copies these field by field to and from AssetImporterImportJob. Identity rests on
 * assetImportJobId alone: getEntityId, equals and hashCode all use it, and AssetImporterJobEntity
 * depends on this to find an existing batch in its set.
 */
package com.eldanex.asset.bulk.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.mediamanager.asset.AssetImporterImportJob;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 *  Import Job text book representation
 *
 */
public class AssetImporterImportJobEntity implements TeamsEntity, Serializable {

  private String jobId;
  /**
   * Key of this batch; jobId plays no part in equality.
   */
  private String assetImportJobId;
  private Date startTime;
  private Date endTime;
  private String status;
  private int startRow;
  private int endRow;
  private int assetCount;
  private int batchNumber;

  @Override
  public TeamsIdentifier getEntityId() {
    return new TeamsIdentifier(getAssetImportJobId());
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getAssetImportJobId() {
    return assetImportJobId;
  }

  public void setAssetImportJobId(String assetImportJobId) {
    this.assetImportJobId = assetImportJobId;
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

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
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

  /**
   * A new AssetImporterImportJob is built on every call, so setting fields on the returned object
   * leaves this entity unchanged.
   */
  public AssetImporterImportJob getBulkLoadAssetsImportJob() {
    AssetImporterImportJob importJob = new AssetImporterImportJob();

    importJob.setAssetCount(getAssetCount());
    importJob.setAssetImportJobId(getAssetImportJobId());
    importJob.setBatchNumber(getBatchNumber());
    importJob.setEndRow(getEndRow());
    importJob.setEndTime(getEndTime());
    importJob.setJobId(getJobId());
    importJob.setStartRow(getStartRow());
    importJob.setStartTime(getStartTime());
    importJob.setStatus(getStatus());

    return importJob;
  }

  /**
   * Every field is overwritten, the id included, and a null importJob throws NullPointerException.
   */
  public void setBulkLoadAssetsImportJob(AssetImporterImportJob importJob) {

    setAssetCount(importJob.getAssetCount());
    setAssetImportJobId(importJob.getAssetImportJobId());
    setBatchNumber(importJob.getBatchNumber());
    setEndRow(importJob.getEndRow());
    setEndTime(importJob.getEndTime());
    setJobId(importJob.getJobId());
    setStartRow(importJob.getStartRow());
    setStartTime(importJob.getStartTime());
    setStatus(importJob.getStatus());
  }

  @Override
  public boolean equals(Object obj) {
    AssetImporterImportJobEntity obj1 = (AssetImporterImportJobEntity) obj;

    // Reached as false when null is passed, since casting null succeeds.
    if (obj1 == null) {
      return false;
    }
    // A non-blank id must match exactly; if this id is blank, the other must be blank too, so null
    // and "  " count as equal while a blank id never equals a non-blank one.
    if (StringUtils.isNotBlank(getAssetImportJobId())) {
      return getAssetImportJobId().equals(obj1.getAssetImportJobId());
    } else if (StringUtils.isBlank(obj1.getAssetImportJobId())) {
      return true;
    } else {
      return false;
    }

  }

  @Override
  public int hashCode() {
    // Falls back to the identity hash when the id is null, so two id-less entities usually hash
    // differently.
    if (this.assetImportJobId != null) {
      return this.assetImportJobId.hashCode();
    }
    return super.hashCode();
  }
}
