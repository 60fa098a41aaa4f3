/*
 * Carries a single asset between server and client as a serializable bean, mostly plain fields
 * with getters and setters plus a few derived views. The state strings drive the boolean checks:
 * isDeleted, isLocked, isCheckedOut and isExpired compare contentState or assetState with the
 * STATE_ constants, and isContentEditable combines three of them. Master and supporting content
 * live inside one AssetContentInfo, which setMasterContentInfo creates on demand. Security
 * policies and vocabulary terms are held as lists but can also be read and written as arrays,
 * which are copied in both directions.
 */
package com.eldanex.asset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.eldanex.container.ContainerPath;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.creativereview.CreativeReviewInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkCollection;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.reviewjob.ReviewJobAssetApprovalSummary;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.vocabulary.Term;
import com.weldero.asset.color.AssetColorInfo;
import com.weldero.deepzoom.DeepZoomInfo;

/**
 * An asset as the server hands it out: its identity, states (asset, content, lock, deletion),
 * content and renditions, metadata, links, security policies and vocabulary terms.
 */
public class Asset implements Serializable
{
	/**
	 * An explicit value stops Java from computing its own id from the class shape, so serialized
	 * assets stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private Long importJobId;
	/**
	 * This list and the two review lists below stay null unless a caller fills them; no method in
	 * this class loads them.
	 */
	private List<InheritedMetadataCollection> inheritedMetadataCollections;
	private List<CreativeReviewInfo> reviewInfoCollection;
	private List<ReviewJobAssetApprovalSummary> reviewAssetApprovalSummaryCollection;

	/** Content state of an asset that is deleted. */
	public static final String STATE_DELETED = "DELETED";
	/** Content state of an asset that is selectively deleted (a part of its versions). */
	public static final String STATE_SELECT_DELETED = "SEL_DEL";
	/** Asset or content state of an asset that is locked (content state LOCKED: checked out). */
	public static final String STATE_LOCKED = "LOCKED";
	/** Asset state of an asset whose rights have expired. */
	public static final String STATE_EXPIRED = "EXPIRED";

	/**
	 * The same object is also returned by getTeamsId and printed by toString; a null id shows as
	 * null in the string.
	 */
	private AssetIdentifier assetId;
	private AssetIdentifier originalAssetId;
	private String name;
	private String contentType;
	private String contentSubType;
	private String mimeType;
	private String dataType;
	/**
	 * Nothing here derives legacyModelId from this id or the other way round, so each is set on
	 * its own.
	 */
	private TeamsIdentifier metadataModelId;
	/** The legacy (numeric) id of the asset's metadata model; 0 while none is set. */
	private Integer legacyModelId = 0;
	private MetadataCollection metadata;
	private AssetContentInfo assetContentInfo;
	private RenditionContentInfo renditionContent;
	/**
	 * Primitive, so a new Asset reports version 0 until setVersion is called.
	 */
	private int version;
	// a new asset (or container) is the latest version of itself
	private boolean latestVersion = true;
	private AccessControlDescriptor accessControlDescriptor;
	/**
	 * isLocked and isExpired compare this with STATE_LOCKED and STATE_EXPIRED ignoring case, so
	 * "locked" and "LOCKED" both count.
	 */
	private String assetState;
	private TeamsIdentifier assetStateUserId;
	private Date assetStateLastUpdateDate;
	/**
	 * Compared with STATE_DELETED and STATE_SELECT_DELETED by exact, case-sensitive equals, but
	 * with STATE_LOCKED ignoring case. A value of "deleted" therefore does not make isDeleted
	 * true, while "locked" does make isCheckedOut true.
	 */
	private String contentState;
	private TeamsIdentifier contentStateUserId;
	private Date contentStateLastUpdateDate;
	private String contentStateUserName;
	/**
	 * The lock-state user and date fields are separate from the state strings; no method here
	 * reads them, so isLocked and isCheckedOut depend only on assetState and contentState.
	 */
	private TeamsIdentifier assetLockStateUserId;
	private Date assetLockStateLastUpdateDate;
	private TeamsIdentifier contentLockStateUserId;
	private Date contentLockStateLastUpdateDate;
	private String contentLockStateUserName;
	private String metadataStateUserName;
	private String metadataLockStateUserName;
	/**
	 * Records who deleted the asset and when; isDeleted ignores these fields and looks only at
	 * contentState.
	 */
	private TeamsIdentifier deletionStateUserId;
	private Date deletionStateLastUpdateDate;
	private String deletionStateUserName;
	private TeamsIdentifier creatorId;
	private Date dateCreated;
	private Date dateLastUpdated;
	private Date dateImported;
	private String importUserName;
	/**
	 * Boxed, so an unknown size stays null rather than showing as 0.
	 */
	private Long contentSize;
	private LinkCollection links;
	/**
	 * getSecurityPolicyList returns this list itself, and getSecurityPolicies returns an array
	 * copy of it; both work from this one list.
	 */
	private List<SecurityPolicy> securityPolicyList;
	private List<Term> vocabTermList;
	private List<ContainerPath> pathList;
	private List<AssetColorInfo> assetColorInfos;
	private DeepZoomInfo deepZoomInfo;
	private String thumbnailContentId;
	private String streamingUrl;
	private String progressiveDownloadUrl;
	private String deliveryServiceURL;
	private boolean subscribedTo;

	/**
	 * Leaves every field at its default: ids, lists and dates null, version 0, legacyModelId 0,
	 * latestVersion true, subscribedTo false.
	 */
	public Asset()
	{
	}

	/**
	 * Sets only the id; every other field keeps the same defaults as in the no-argument
	 * constructor.
	 */
	public Asset(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public AssetIdentifier getOriginalAssetId()
	{
		return originalAssetId;
	}

	public void setOriginalAssetId(AssetIdentifier originalAssetId)
	{
		this.originalAssetId = originalAssetId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getContentSubType()
	{
		return contentSubType;
	}

	public void setContentSubType(String contentSubType)
	{
		this.contentSubType = contentSubType;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public TeamsIdentifier getMetadataModelId()
	{
		return metadataModelId;
	}

	public void setMetadataModelId(TeamsIdentifier metadataModelId)
	{
		this.metadataModelId = metadataModelId;
	}

	/**
	 * May return null after setLegacyModelId(null), even though the field starts at 0; unboxing
	 * that result into an int would throw a NullPointerException.
	 */
	public Integer getLegacyModelId()
	{
		return legacyModelId;
	}

	public void setLegacyModelId(Integer legacyModelId)
	{
		this.legacyModelId = legacyModelId;
	}

	public MetadataCollection getMetadata()
	{
		return metadata;
	}

	public void setMetadata(MetadataCollection metadata)
	{
		this.metadata = metadata;
	}

	public AssetContentInfo getAssetContentInfo()
	{
		return assetContentInfo;
	}

	public void setAssetContentInfo(AssetContentInfo assetContentInfo)
	{
		this.assetContentInfo = assetContentInfo;
	}

	public RenditionContentInfo getRenditionContent()
	{
		return renditionContent;
	}

	public void setRenditionContent(RenditionContentInfo renditionContent)
	{
		this.renditionContent = renditionContent;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public boolean isLatestVersion()
	{
		return latestVersion;
	}

	public void setLatestVersion(boolean latestVersion)
	{
		this.latestVersion = latestVersion;
	}

	public AccessControlDescriptor getAccessControlDescriptor()
	{
		return accessControlDescriptor;
	}

	public void setAccessControlDescriptor(AccessControlDescriptor accessControlDescriptor)
	{
		this.accessControlDescriptor = accessControlDescriptor;
	}

	public String getAssetState()
	{
		return assetState;
	}

	public void setAssetState(String assetState)
	{
		this.assetState = assetState;
	}

	public TeamsIdentifier getAssetStateUserId()
	{
		return assetStateUserId;
	}

	public void setAssetStateUserId(TeamsIdentifier assetStateUserId)
	{
		this.assetStateUserId = assetStateUserId;
	}

	public Date getAssetStateLastUpdateDate()
	{
		return assetStateLastUpdateDate;
	}

	public void setAssetStateLastUpdateDate(Date assetStateLastUpdateDate)
	{
		this.assetStateLastUpdateDate = assetStateLastUpdateDate;
	}

	public String getContentState()
	{
		return contentState;
	}

	public void setContentState(String contentState)
	{
		this.contentState = contentState;
	}

	public TeamsIdentifier getContentStateUserId()
	{
		return contentStateUserId;
	}

	public void setContentStateUserId(TeamsIdentifier contentStateUserId)
	{
		this.contentStateUserId = contentStateUserId;
	}

	public Date getContentStateLastUpdateDate()
	{
		return contentStateLastUpdateDate;
	}

	public void setContentStateLastUpdateDate(Date contentStateLastUpdateDate)
	{
		this.contentStateLastUpdateDate = contentStateLastUpdateDate;
	}

	public String getContentStateUserName()
	{
		return contentStateUserName;
	}

	public void setContentStateUserName(String contentStateUserName)
	{
		this.contentStateUserName = contentStateUserName;
	}

	public TeamsIdentifier getAssetLockStateUserId()
	{
		return assetLockStateUserId;
	}

	public void setAssetLockStateUserId(TeamsIdentifier assetLockStateUserId)
	{
		this.assetLockStateUserId = assetLockStateUserId;
	}

	public Date getAssetLockStateLastUpdateDate()
	{
		return assetLockStateLastUpdateDate;
	}

	public void setAssetLockStateLastUpdateDate(Date assetLockStateLastUpdateDate)
	{
		this.assetLockStateLastUpdateDate = assetLockStateLastUpdateDate;
	}

	public TeamsIdentifier getContentLockStateUserId()
	{
		return contentLockStateUserId;
	}

	public void setContentLockStateUserId(TeamsIdentifier contentLockStateUserId)
	{
		this.contentLockStateUserId = contentLockStateUserId;
	}

	public Date getContentLockStateLastUpdateDate()
	{
		return contentLockStateLastUpdateDate;
	}

	public void setContentLockStateLastUpdateDate(Date contentLockStateLastUpdateDate)
	{
		this.contentLockStateLastUpdateDate = contentLockStateLastUpdateDate;
	}

	public String getContentLockStateUserName()
	{
		return contentLockStateUserName;
	}

	public void setContentLockStateUserName(String contentLockStateUserName)
	{
		this.contentLockStateUserName = contentLockStateUserName;
	}

	public String getMetadataStateUserName()
	{
		return metadataStateUserName;
	}

	public void setMetadataStateUserName(String metadataStateUserName)
	{
		this.metadataStateUserName = metadataStateUserName;
	}

	public String getMetadataLockStateUserName()
	{
		return metadataLockStateUserName;
	}

	public void setMetadataLockStateUserName(String metadataLockStateUserName)
	{
		this.metadataLockStateUserName = metadataLockStateUserName;
	}

	public TeamsIdentifier getDeletionStateUserId()
	{
		return deletionStateUserId;
	}

	public void setDeletionStateUserId(TeamsIdentifier deletionStateUserId)
	{
		this.deletionStateUserId = deletionStateUserId;
	}

	public Date getDeletionStateLastUpdateDate()
	{
		return deletionStateLastUpdateDate;
	}

	public void setDeletionStateLastUpdateDate(Date deletionStateLastUpdateDate)
	{
		this.deletionStateLastUpdateDate = deletionStateLastUpdateDate;
	}

	public String getDeletionStateUserName()
	{
		return deletionStateUserName;
	}

	public void setDeletionStateUserName(String deletionStateUserName)
	{
		this.deletionStateUserName = deletionStateUserName;
	}

	public TeamsIdentifier getCreatorId()
	{
		return creatorId;
	}

	public void setCreatorId(TeamsIdentifier creatorId)
	{
		this.creatorId = creatorId;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public Date getDateLastUpdated()
	{
		return dateLastUpdated;
	}

	public void setDateLastUpdated(Date dateLastUpdated)
	{
		this.dateLastUpdated = dateLastUpdated;
	}

	public Date getDateImported()
	{
		return dateImported;
	}

	public void setDateImported(Date dateImported)
	{
		this.dateImported = dateImported;
	}

	public String getImportUserName()
	{
		return importUserName;
	}

	public void setImportUserName(String importUserName)
	{
		this.importUserName = importUserName;
	}

	public Long getContentSize()
	{
		return contentSize;
	}

	public void setContentSize(Long contentSize)
	{
		this.contentSize = contentSize;
	}

	public LinkCollection getLinks()
	{
		return links;
	}

	public void setLinks(LinkCollection links)
	{
		this.links = links;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it are seen by
	 * getSecurityPolicies and addSecurityPolicy.
	 */
	public List<SecurityPolicy> getSecurityPolicyList()
	{
		return securityPolicyList;
	}

	public void setSecurityPolicyList(List<SecurityPolicy> securityPolicyList)
	{
		this.securityPolicyList = securityPolicyList;
	}

	public List<Term> getVocabTermList()
	{
		return vocabTermList;
	}

	public void setVocabTermList(List<Term> vocabTermList)
	{
		this.vocabTermList = vocabTermList;
	}

	public List<ContainerPath> getPathList()
	{
		return pathList;
	}

	public void setPathList(List<ContainerPath> pathList)
	{
		this.pathList = pathList;
	}

	public List<AssetColorInfo> getAssetColorInfos()
	{
		return assetColorInfos;
	}

	public void setAssetColorInfos(List<AssetColorInfo> assetColorInfos)
	{
		this.assetColorInfos = assetColorInfos;
	}

	public DeepZoomInfo getDeepZoomInfo()
	{
		return deepZoomInfo;
	}

	public void setDeepZoomInfo(DeepZoomInfo deepZoomInfo)
	{
		this.deepZoomInfo = deepZoomInfo;
	}

	public String getThumbnailContentId()
	{
		return thumbnailContentId;
	}

	public void setThumbnailContentId(String thumbnailContentId)
	{
		this.thumbnailContentId = thumbnailContentId;
	}

	public String getStreamingUrl()
	{
		return streamingUrl;
	}

	public void setStreamingUrl(String streamingUrl)
	{
		this.streamingUrl = streamingUrl;
	}

	public String getProgressiveDownloadUrl()
	{
		return progressiveDownloadUrl;
	}

	public void setProgressiveDownloadUrl(String progressiveDownloadUrl)
	{
		this.progressiveDownloadUrl = progressiveDownloadUrl;
	}

	public String getDeliveryServiceURL()
	{
		return deliveryServiceURL;
	}

	public void setDeliveryServiceURL(String deliveryServiceURL)
	{
		this.deliveryServiceURL = deliveryServiceURL;
	}

	public boolean isSubscribedTo()
	{
		return subscribedTo;
	}

	public void setSubscribedTo(boolean subscribedTo)
	{
		this.subscribedTo = subscribedTo;
	}

	/**
	 * The asset's id as a plain Teams id.
	 */
	public TeamsIdentifier getTeamsId()
	{
		// Returns the same object as getAssetId, typed as its TeamsIdentifier supertype; the id is
		// not copied or converted.
		return assetId;
	}

	/**
	 * True when the asset is deleted (content state DELETED).
	 */
	public boolean isDeleted()
	{
		// equals is called on the constant, so a null contentState gives false instead of
		// throwing.
		return STATE_DELETED.equals(contentState);
	}

	/**
	 * True when the asset is selectively deleted (content state SEL_DEL).
	 */
	public boolean isSelectDeleted()
	{
		return STATE_SELECT_DELETED.equals(contentState);
	}

	/**
	 * True when the asset (its metadata) is locked for editing.
	 */
	public boolean isLocked()
	{
		// equalsIgnoreCase is called on the constant, so a null assetState yields false instead of
		// throwing.
		return STATE_LOCKED.equalsIgnoreCase(assetState);
	}

	/**
	 * True when the asset's content is checked out.
	 */
	public boolean isCheckedOut()
	{
		return STATE_LOCKED.equalsIgnoreCase(contentState);
	}

	/**
	 * True when the asset's rights have expired.
	 */
	public boolean isExpired()
	{
		return STATE_EXPIRED.equalsIgnoreCase(assetState);
	}

	/**
	 * The content can be edited only while it is neither checked out nor deleted.
	 */
	public boolean isContentEditable()
	{
		// Example: contentState "SEL_DEL" makes isSelectDeleted true, so the result is false. A
		// null contentState passes all three checks, so the content counts as editable.
		return !isCheckedOut() && !isDeleted() && !isSelectDeleted();
	}

	/**
	 * The master content, held in the asset content info.
	 */
	public ContentInfo getMasterContentInfo()
	{
		// The null check makes an asset without content info return null instead of throwing.
		return assetContentInfo == null ? null : assetContentInfo.getMasterContent();
	}

	public void setMasterContentInfo(ContentInfo masterContentInfo)
	{
		// Creates the holder on first use, so this setter works on a fresh Asset; an existing
		// holder is reused and its supporting content kept.
		if (assetContentInfo == null)
		{
			assetContentInfo = new AssetContentInfo();
		}
		assetContentInfo.setMasterContent(masterContentInfo);
	}

	/**
	 * The supporting contents, held in the asset content info.
	 */
	public ContentInfo[] getSupportingContentInfo()
	{
		return assetContentInfo == null ? null : assetContentInfo.getSupportingContent();
	}

	/**
	 * The security policies as an array (null when none are set).
	 */
	public SecurityPolicy[] getSecurityPolicies()
	{
		// Builds a new array sized to the list on each call, so writing into the array does not
		// change the list. An empty list gives an empty array, not null.
		return securityPolicyList == null ? null : securityPolicyList.toArray(new SecurityPolicy[securityPolicyList.size()]);
	}

	public void setSecurityPolicies(SecurityPolicy[] securityPolicies)
	{
		// Copies the array's elements into a fresh ArrayList. The list then stays growable for
		// addSecurityPolicy, and later changes to the caller's array do not reach it.
		securityPolicyList = securityPolicies == null ? null : new ArrayList<SecurityPolicy>(Arrays.asList(securityPolicies));
	}

	/**
	 * The vocabulary terms as an array (null when none are set).
	 */
	public Term[] getVocabTerms()
	{
		// Same pattern as getSecurityPolicies: a new array on each call, and null only when no
		// list is set.
		return vocabTermList == null ? null : vocabTermList.toArray(new Term[vocabTermList.size()]);
	}

	public void setVocabTerms(Term[] vocabTerms)
	{
		// Copied into a resizable ArrayList, as in setSecurityPolicies, so the caller's array and
		// this list stay separate.
		vocabTermList = vocabTerms == null ? null : new ArrayList<Term>(Arrays.asList(vocabTerms));
	}

	/**
	 * Adds a security policy to the asset's policies.
	 */
	public void addSecurityPolicy(SecurityPolicy securityPolicy)
	{
		// Starts a list on the first add, so this works even when no policies were set. There is
		// no duplicate check, so the same policy added twice appears twice.
		if (securityPolicyList == null)
		{
			securityPolicyList = new ArrayList<SecurityPolicy>();
		}
		securityPolicyList.add(securityPolicy);
	}

	/**
	 * The import job that brought the asset in (null when unknown).
	 */
	public Long getImportJobId()
	{
		return importJobId;
	}

	public void setImportJobId(Long importJobId)
	{
		this.importJobId = importJobId;
	}

	/**
	 * The metadata the asset inherits from its folders, one collection per folder (loaded on request).
	 */
	public List<InheritedMetadataCollection> getInheritedMetadataCollections()
	{
		return inheritedMetadataCollections;
	}

	public void setInheritedMetadataCollections(List<InheritedMetadataCollection> inheritedMetadataCollections)
	{
		this.inheritedMetadataCollections = inheritedMetadataCollections;
	}

	/**
	 * The creative reviews the asset is in (loaded on request).
	 */
	public List<CreativeReviewInfo> getReviewInfoCollection()
	{
		return reviewInfoCollection;
	}

	public void setReviewInfoCollection(List<CreativeReviewInfo> reviewInfoCollection)
	{
		this.reviewInfoCollection = reviewInfoCollection;
	}

	/**
	 * The approval summaries of the review jobs the asset is in (loaded on request).
	 */
	public List<ReviewJobAssetApprovalSummary> getReviewAssetApprovalSummaryCollection()
	{
		return reviewAssetApprovalSummaryCollection;
	}

	public void setReviewAssetApprovalSummaryCollection(List<ReviewJobAssetApprovalSummary> reviewAssetApprovalSummaryCollection)
	{
		this.reviewAssetApprovalSummaryCollection = reviewAssetApprovalSummaryCollection;
	}

	public String toString()
	{
		// A null id prints as "null": for example, an asset with a null id and the name "a" prints
		// as Asset[null, a].
		return "Asset[" + (assetId == null ? null : assetId.asString()) + ", " + name + "]";
	}
}
