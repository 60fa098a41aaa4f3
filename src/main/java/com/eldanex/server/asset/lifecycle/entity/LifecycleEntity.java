/*
 * Holds one asset's lifecycle record as a serializable bean: an approval state id, the date of
 * that state and an optional review identifier. LifecycleStorageManager saves it through Hibernate
 * saveOrUpdate and loads it by asset id. Identity rests solely on the asset id, because equals and
 * hashCode both read only _assetId. So two records for the same asset with different approval
 * states compare equal and collapse to one entry in a hash set.
 */
package com.eldanex.server.asset.lifecycle.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LifecycleEntity implements Serializable {

	private static final Log log = LogFactory.getLog(LifecycleEntity.class);

	private AssetIdentifier _assetId;
	private String _approvalStateId;
	private Date _approvalStateDate;
	private TeamsIdentifier _creativeReviewId;


	/**
	 * Leaves every field null until the setters fill it; Hibernate, which loads this class in
	 * LifecycleStorageManager, needs a no-argument constructor to build instances.
	 */
	public LifecycleEntity(){
	}
	
	public LifecycleEntity(AssetIdentifier assetId, String approvalStateId,
			Date approvalStateDate, TeamsIdentifier creativeReviewId){
		_assetId = assetId;
		_approvalStateId = approvalStateId;
		_approvalStateDate = approvalStateDate;
		_creativeReviewId = creativeReviewId;
	}
	
	/**
	 * @return the _assetId
	 */
	public AssetIdentifier getAssetId() {
		return _assetId;
	}

	/**
	 * @param assetId the _assetId to set
	 */
	public void setAssetId(AssetIdentifier assetId) {
		this._assetId = assetId;
	}

	/**
	 * @return the _approvalStateId
	 */
	public String getApprovalStateId() {
		return _approvalStateId;
	}

	/**
	 * @param approvalStateId the _approvalStateId to set
	 */
	public void setApprovalStateId(String approvalStateId) {
		this._approvalStateId = approvalStateId;
	}

	/**
	 * @return the _approvalStateDate
	 */
	public Date getApprovalStateDate() {
		return _approvalStateDate;
	}

	/**
	 * @param approvalStateDate the _approvalStateDate to set
	 */
	public void setApprovalStateDate(Date approvalStateDate) {
		this._approvalStateDate = approvalStateDate;
	}

	/**
	 * @return the _creativeReviewId
	 */
	public TeamsIdentifier getCreativeReviewId() {
		return _creativeReviewId;
	}

	/**
	 * @param creativeReviewId the _creativeReviewId to set
	 */
	public void setCreativeReviewId(TeamsIdentifier creativeReviewId) {
		this._creativeReviewId = creativeReviewId;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Null or any other type yields false, because instanceof is false for null; subclasses of
		// LifecycleEntity pass this check too.
		if (obj instanceof LifecycleEntity) {
			LifecycleEntity entity = (LifecycleEntity)obj;
			EqualsBuilder eb = new EqualsBuilder().append(_assetId, entity
					.getAssetId());
			result = eb.isEquals();
		}
		return result;
	} // equals()

	@Override
	public int hashCode() {
		// Built from _assetId alone so it agrees with equals; if more fields join the comparison
		// in equals, add them here as well, or equal records could hash differently.
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		hashCodeBuilder.append(_assetId);
		return hashCodeBuilder.toHashCode();
	}	
}
