/*
 * Collects as independent flags and ids what a load returns besides the asset: metadata and how
 * its fields are chosen, content and rendition info and bytes, security policies, vocabulary
 * terms, links, path, subscription, child counts and review data. Every field starts false or
 * null. Setters store values as given with no checks between related fields; the only logic is the
 * lazy default in getMetadataRequest and the two setters that write an info flag and its bytes
 * flag together.
 */
package com.eldanex.asset.services;

import java.io.Serializable;

import com.eldanex.asset.metadata.AssetMetadataRequest;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.container.ContainerConstants;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataTableSortRequest;

/**
 * Tells which parts of an asset are loaded with it: metadata (and which), content info,
 * renditions (info and bytes), security policies, vocabulary terms, links, paths and the review
 * and creative review information. Nothing but the asset itself is loaded by default.
 */
public class AssetDataLoadRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean loadMetadata;
	/**
	 * Separate from loadMetadata; setting one leaves the other as it was.
	 */
	private boolean loadMetadataByModel;
	private boolean loadMultilingualFieldValues;
	private boolean loadInheritedMetadata;
	private boolean useIndexerRules;
	/**
	 * Filled lazily by getMetadataRequest, so it reads null only until that getter first runs; a
	 * copy serialized before then carries null.
	 */
	private AssetMetadataRequest metadataRequest;
	/**
	 * Chooses fields per asset property value instead of one field list for all assets; null
	 * unless set.
	 */
	private MetadataBasedOnAssetPropertyRequest metadataRetrievalRequest;
	private InheritedMetadataLoadRequest inheritedMetadataRequest;
	private TeamsIdentifier[] metadataFieldsToRetrieve;
	private MetadataTableSortRequest tableSortRequest;

	private boolean loadAssetContentInfo;
	private boolean loadAssetContentWithText;
	private ContentDataRequest contentDataRequest;
	private boolean loadThumbnailAndKeywordInfo;
	/**
	 * No setter of its own: only setLoadThumbnailAndKeywords writes it, and that call also
	 * overwrites loadThumbnailAndKeywordInfo.
	 */
	private boolean loadThumbnailBytes;
	private boolean loadPreviewAndSynopsisInfo;
	/**
	 * Likewise written only by setLoadPreviewAndSynopsis, together with
	 * loadPreviewAndSynopsisInfo.
	 */
	private boolean loadPreviewBytes;
	private boolean loadPdfPreviewInfo;
	private boolean loadMacResourceInfo;
	private boolean loadVideoRolloverInfo;
	/**
	 * The only boxed flag: null means not chosen, distinct from false, and unboxing a null result
	 * of getLoadAssetColorInfo into a boolean throws NullPointerException.
	 */
	private Boolean loadAssetColorInfo;
	private boolean resolveThumbnailsForContainers;

	private boolean loadSecurityPolicies;
	private boolean loadVocabularyTerms;
	private boolean loadDestinationLinks;
	private TeamsIdentifier[] linkTypeIds;
	private boolean loadPath;
	private boolean loadPathWithChildren;
	private boolean loadIsSubscribed;
	/**
	 * Null until set; its getter is geContainerChildCountType.
	 */
	private ContainerConstants.ChildType containerChildCountType;

	private boolean loadCreativeReviewInfo;
	private TeamsIdentifier creativeReviewId;
	private boolean loadReviewJobApprovalSummary;
	private TeamsIdentifier reviewJobId;

	public boolean isLoadMetadata()
	{
		return loadMetadata;
	}

	/**
	 * Reads the same field as isLoadMetadata, so the two getters always agree.
	 */
	public boolean shouldLoadMetadata()
	{
		return loadMetadata;
	}

	public void setLoadMetadata(boolean loadMetadata)
	{
		this.loadMetadata = loadMetadata;
	}

	public boolean shouldLoadMetadataByModel()
	{
		return loadMetadataByModel;
	}

	public void setLoadMetadataByModel(boolean loadMetadataByModel)
	{
		this.loadMetadataByModel = loadMetadataByModel;
	}

	public boolean isLoadMultilingualFieldValues()
	{
		return loadMultilingualFieldValues;
	}

	public void setLoadMultilingualFieldValues(boolean loadMultilingualFieldValues)
	{
		this.loadMultilingualFieldValues = loadMultilingualFieldValues;
	}

	public boolean isLoadInheritedMetadata()
	{
		return loadInheritedMetadata;
	}

	public void setLoadInheritedMetadata(boolean loadInheritedMetadata)
	{
		this.loadInheritedMetadata = loadInheritedMetadata;
	}

	public boolean isUseIndexerRules()
	{
		return useIndexerRules;
	}

	public void setUseIndexerRules(boolean useIndexerRules)
	{
		this.useIndexerRules = useIndexerRules;
	}

	/**
	 * The metadata request; an empty one (all fields) when none was set.
	 */
	public AssetMetadataRequest getMetadataRequest()
	{
		// The first call stores a new empty request in the field, so later calls return that same
		// object and changes made to it stay on this load request.
		if (metadataRequest == null)
		{
			metadataRequest = new AssetMetadataRequest();
		}
		return metadataRequest;
	}

	/**
	 * Setting null makes the next getMetadataRequest call create a fresh empty request.
	 */
	public void setMetadataRequest(AssetMetadataRequest metadataRequest)
	{
		this.metadataRequest = metadataRequest;
	}

	public MetadataBasedOnAssetPropertyRequest getMetadataRetrievalRequest()
	{
		return metadataRetrievalRequest;
	}

	public void setMetadataRetrievalRequest(MetadataBasedOnAssetPropertyRequest metadataRetrievalRequest)
	{
		this.metadataRetrievalRequest = metadataRetrievalRequest;
	}

	public InheritedMetadataLoadRequest getInheritedMetadataRequest()
	{
		return inheritedMetadataRequest;
	}

	/**
	 * Null unless set; loadInheritedMetadata is a separate flag and is not changed here.
	 */
	public void setInheritedMetadataRequest(InheritedMetadataLoadRequest inheritedMetadataRequest)
	{
		this.inheritedMetadataRequest = inheritedMetadataRequest;
	}

	public TeamsIdentifier[] getMetadataFieldsToRetrieve()
	{
		return metadataFieldsToRetrieve;
	}

	/**
	 * Stored as given; a null array stays null and is not replaced by an empty one, unlike the
	 * lazy metadata request.
	 */
	public void setMetadataFieldsToRetrieve(TeamsIdentifier[] metadataFieldsToRetrieve)
	{
		this.metadataFieldsToRetrieve = metadataFieldsToRetrieve;
	}

	public MetadataTableSortRequest getTableSortRequest()
	{
		return tableSortRequest;
	}

	public void setTableSortRequest(MetadataTableSortRequest tableSortRequest)
	{
		this.tableSortRequest = tableSortRequest;
	}

	public boolean shouldLoadAssetContentInfo()
	{
		return loadAssetContentInfo;
	}

	public void setLoadAssetContentInfo(boolean loadAssetContentInfo)
	{
		this.loadAssetContentInfo = loadAssetContentInfo;
	}

	public boolean shouldLoadAssetContentWithText()
	{
		return loadAssetContentWithText;
	}

	/**
	 * Separate from loadAssetContentInfo; setting one leaves the other as it was.
	 */
	public void setLoadAssetContentWithText(boolean loadAssetContentWithText)
	{
		this.loadAssetContentWithText = loadAssetContentWithText;
	}

	public ContentDataRequest getContentDataRequest()
	{
		return contentDataRequest;
	}

	public void setContentDataRequest(ContentDataRequest contentDataRequest)
	{
		this.contentDataRequest = contentDataRequest;
	}

	public boolean shouldLoadThumbnailAndKeywordInfo()
	{
		return loadThumbnailAndKeywordInfo;
	}

	/**
	 * Changes only the info flag; loadThumbnailBytes keeps its value.
	 */
	public void setLoadThumbnailAndKeywordInfo(boolean loadThumbnailAndKeywordInfo)
	{
		this.loadThumbnailAndKeywordInfo = loadThumbnailAndKeywordInfo;
	}

	public boolean shouldLoadThumbnailBytes()
	{
		return loadThumbnailBytes;
	}

	/**
	 * Loads the thumbnail and keyword info, and with it (or not) the thumbnail bytes.
	 */
	public void setLoadThumbnailAndKeywords(boolean loadInfo, boolean loadBytes)
	{
		// Both flags are stored as passed, even loadBytes true with loadInfo false; nothing here
		// ties them.
		this.loadThumbnailAndKeywordInfo = loadInfo;
		this.loadThumbnailBytes = loadBytes;
	}

	public boolean shouldLoadPreviewAndSynopsisInfo()
	{
		return loadPreviewAndSynopsisInfo;
	}

	/**
	 * Same field as shouldLoadPreviewAndSynopsisInfo.
	 */
	public boolean isLoadPreviewAndSynopsisInfo()
	{
		return loadPreviewAndSynopsisInfo;
	}

	/**
	 * Changes only the info flag; loadPreviewBytes keeps its value.
	 */
	public void setLoadPreviewAndSynopsisInfo(boolean loadPreviewAndSynopsisInfo)
	{
		this.loadPreviewAndSynopsisInfo = loadPreviewAndSynopsisInfo;
	}

	public boolean shouldLoadPreviewBytes()
	{
		return loadPreviewBytes;
	}

	/**
	 * Loads the preview and synopsis info, and with it (or not) the preview bytes.
	 */
	public void setLoadPreviewAndSynopsis(boolean loadInfo, boolean loadBytes)
	{
		// Overwrites both flags at once; to change only the info flag use
		// setLoadPreviewAndSynopsisInfo.
		this.loadPreviewAndSynopsisInfo = loadInfo;
		this.loadPreviewBytes = loadBytes;
	}

	public boolean getLoadPdfPreviewInfo()
	{
		return loadPdfPreviewInfo;
	}

	public void setLoadPdfPreviewInfo(boolean loadPdfPreviewInfo)
	{
		this.loadPdfPreviewInfo = loadPdfPreviewInfo;
	}

	public boolean getLoadMacResourceInfo()
	{
		return loadMacResourceInfo;
	}

	public void setLoadMacResourceInfo(boolean loadMacResourceInfo)
	{
		this.loadMacResourceInfo = loadMacResourceInfo;
	}

	public boolean isLoadVideoRolloverInfo()
	{
		return loadVideoRolloverInfo;
	}

	public void setLoadVideoRolloverInfo(boolean loadVideoRolloverInfo)
	{
		this.loadVideoRolloverInfo = loadVideoRolloverInfo;
	}

	/**
	 * Returns the boxed value unchanged, so an unset flag comes back as null rather than false.
	 */
	public Boolean getLoadAssetColorInfo()
	{
		return loadAssetColorInfo;
	}

	/**
	 * Null leaves the choice unset, as on a new request.
	 */
	public void setLoadAssetColorInfo(Boolean loadAssetColorInfo)
	{
		this.loadAssetColorInfo = loadAssetColorInfo;
	}

	public boolean isResolveThumbnailsForContainers()
	{
		return resolveThumbnailsForContainers;
	}

	/**
	 * Independent of the thumbnail flags; setting it does not set loadThumbnailAndKeywordInfo.
	 */
	public void setResolveThumbnailsForContainers(boolean resolveThumbnailsForContainers)
	{
		this.resolveThumbnailsForContainers = resolveThumbnailsForContainers;
	}

	public boolean shouldLoadSecurityPolicies()
	{
		return loadSecurityPolicies;
	}

	public void setLoadSecurityPolicies(boolean loadSecurityPolicies)
	{
		this.loadSecurityPolicies = loadSecurityPolicies;
	}

	public boolean shouldLoadVocabularyTerms()
	{
		return loadVocabularyTerms;
	}

	public void setLoadVocabularyTerms(boolean loadVocabularyTerms)
	{
		this.loadVocabularyTerms = loadVocabularyTerms;
	}

	public boolean shouldLoadDestinationLinks()
	{
		return loadDestinationLinks;
	}

	public void setLoadDestinationLinks(boolean loadDestinationLinks)
	{
		this.loadDestinationLinks = loadDestinationLinks;
	}

	public TeamsIdentifier[] getLinkTypeIds()
	{
		return linkTypeIds;
	}

	/**
	 * The ids are kept whether or not loadDestinationLinks is true; the two setters are
	 * independent.
	 */
	public void setLinkTypeIds(TeamsIdentifier[] linkTypeIds)
	{
		this.linkTypeIds = linkTypeIds;
	}

	public boolean isLoadPath()
	{
		return loadPath;
	}

	public void setLoadPath(boolean loadPath)
	{
		this.loadPath = loadPath;
	}

	public boolean isLoadPathWithChildren()
	{
		return loadPathWithChildren;
	}

	/**
	 * Independent of loadPath; setting this does not set loadPath.
	 */
	public void setLoadPathWithChildren(boolean loadPathWithChildren)
	{
		this.loadPathWithChildren = loadPathWithChildren;
	}

	public boolean isLoadIsSubscribed()
	{
		return loadIsSubscribed;
	}

	public void setLoadIsSubscribed(boolean loadIsSubscribed)
	{
		this.loadIsSubscribed = loadIsSubscribed;
	}

	/**
	 * The kind of children counted for containers (spelt as the callers call it).
	 */
	public ContainerConstants.ChildType geContainerChildCountType()
	{
		return containerChildCountType;
	}

	public void setContainerChildCountType(ContainerConstants.ChildType containerChildCountType)
	{
		this.containerChildCountType = containerChildCountType;
	}

	public boolean isLoadCreativeReviewInfo()
	{
		return loadCreativeReviewInfo;
	}

	public void setLoadCreativeReviewInfo(boolean loadCreativeReviewInfo)
	{
		this.loadCreativeReviewInfo = loadCreativeReviewInfo;
	}

	public TeamsIdentifier getCreativeReviewId()
	{
		return creativeReviewId;
	}

	/**
	 * Stored apart from loadCreativeReviewInfo; neither setter touches the other.
	 */
	public void setCreativeReviewId(TeamsIdentifier creativeReviewId)
	{
		this.creativeReviewId = creativeReviewId;
	}

	public boolean isLoadReviewJobApprovalSummary()
	{
		return loadReviewJobApprovalSummary;
	}

	public void setLoadReviewJobApprovalSummary(boolean loadReviewJobApprovalSummary)
	{
		this.loadReviewJobApprovalSummary = loadReviewJobApprovalSummary;
	}

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	/**
	 * Stored apart from loadReviewJobApprovalSummary; setting an id does not turn the summary flag
	 * on.
	 */
	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}
}
