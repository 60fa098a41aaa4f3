package com.eldanex.container;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;

/**
 * A container (folder): an asset that holds other assets and containers.
 */
public class Container extends Asset {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier containerTypeId;
	private TeamsIdentifier defaultPropertyTemplateId;
	private TeamsIdentifier treeId;
	private ContainerChildCounts containerChildCounts;
	private boolean inReview;
	private String metadataStateUserName;
	private String metadataLockStateUserName;

	/** Returns the containerTypeId. */
	public TeamsIdentifier getContainerTypeId() {
		return containerTypeId;
	}

	/** Sets the containerTypeId. */
	public void setContainerTypeId(TeamsIdentifier containerTypeId) {
		this.containerTypeId = containerTypeId;
	}

	/** Returns the defaultPropertyTemplateId. */
	public TeamsIdentifier getDefaultPropertyTemplateId() {
		return defaultPropertyTemplateId;
	}

	/** Sets the defaultPropertyTemplateId. */
	public void setDefaultPropertyTemplateId(TeamsIdentifier defaultPropertyTemplateId) {
		this.defaultPropertyTemplateId = defaultPropertyTemplateId;
	}

	/** Returns the treeId. */
	public TeamsIdentifier getTreeId() {
		return treeId;
	}

	/** Sets the treeId. */
	public void setTreeId(TeamsIdentifier treeId) {
		this.treeId = treeId;
	}

	/** Returns the containerChildCounts. */
	public ContainerChildCounts getContainerChildCounts() {
		return containerChildCounts;
	}

	/** Sets the containerChildCounts. */
	public void setContainerChildCounts(ContainerChildCounts containerChildCounts) {
		this.containerChildCounts = containerChildCounts;
	}

	/** Returns the inReview. */
	public boolean isInReview() {
		return inReview;
	}

	/** Sets the inReview. */
	public void setInReview(boolean inReview) {
		this.inReview = inReview;
	}

	/** Returns the metadataStateUserName. */
	public String getMetadataStateUserName() {
		return metadataStateUserName;
	}

	/** Sets the metadataStateUserName. */
	public void setMetadataStateUserName(String metadataStateUserName) {
		this.metadataStateUserName = metadataStateUserName;
	}

	/** Returns the metadataLockStateUserName. */
	public String getMetadataLockStateUserName() {
		return metadataLockStateUserName;
	}

	/** Sets the metadataLockStateUserName. */
	public void setMetadataLockStateUserName(String metadataLockStateUserName) {
		this.metadataLockStateUserName = metadataLockStateUserName;
	}

/** Returns the id of this container (its asset id). */
public AssetIdentifier getContainerId() {
	return getAssetId();
}
	private String containerTypeName;
	private String originatingPreviewUrl;
	private String originatingThumbnailUrl;

	/** Returns the name of the container type. */
	public String getContainerTypeName() {
		return containerTypeName;
	}

	/** Sets the name of the container type. */
	public void setContainerTypeName(String containerTypeName) {
		this.containerTypeName = containerTypeName;
	}

	/** Returns the URL of the preview the container type gives its containers. */
	public String getOriginatingPreviewUrl() {
		return originatingPreviewUrl;
	}

	/** Sets the URL of the preview the container type gives its containers. */
	public void setOriginatingPreviewUrl(String originatingPreviewUrl) {
		this.originatingPreviewUrl = originatingPreviewUrl;
	}

	/** Returns the URL of the thumbnail the container type gives its containers. */
	public String getOriginatingThumbnailUrl() {
		return originatingThumbnailUrl;
	}

	/** Sets the URL of the thumbnail the container type gives its containers. */
	public void setOriginatingThumbnailUrl(String originatingThumbnailUrl) {
		this.originatingThumbnailUrl = originatingThumbnailUrl;
	}
}
