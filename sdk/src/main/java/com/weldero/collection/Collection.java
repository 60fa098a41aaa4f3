/*
 * Serializable bean describing one collection: its identity, type and source, owner and last
 * updater, access control and share entries, thumbnail, microsite, promotion, subscription, rating
 * and follow-latest flags, and created and updated dates. CollectionService methods such as
 * getUserCollectionById, createCollection and updateCollection take or return it, and
 * CollectionList holds pages of it. The accessors store and return fields directly with no checks.
 */
package com.weldero.collection;

import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import com.weldero.collection.security.CollectionAccessControlDescriptor;
import com.weldero.collection.security.CollectionShareAccessInfo;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Collection value type of the collection area, carried between the server and its clients.
 */
public class Collection implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	/**
	 * CollectionType is PRIVATE or SHARED; the field is null until set.
	 */
	private CollectionType collectionType;
	/**
	 * The share-access list is kept by reference, so edits to the list passed to the setter show
	 * through the getter.
	 */
	private List<CollectionShareAccessInfo> collectionShareAccessInfo;
	private String microsite;
	private String name;
	private UserIdentifier ownerUserId;
	private CollectionAccessControlDescriptor accessControlDescriptor;
	/**
	 * thumbnailOriginalId is a TeamsIdentifier, while thumbnailInfo holds a ContentInfo, the same
	 * type that CollectionService.getCollectionThumbnail returns.
	 */
	private TeamsIdentifier thumbnailOriginalId;
	/**
	 * CollectionSource is ASSET, NONE or SEARCH; the field is null until set.
	 */
	private CollectionSource collectionSource;
	/**
	 * promoted and followLatest are primitive booleans that default to false; their getters are
	 * named get rather than is.
	 */
	private boolean promoted;
	private ContentInfo thumbnailInfo;
	/**
	 * subscribed and ratingEnabled are boxed Booleans, so null is a third value apart from true
	 * and false, and it must be checked before unboxing.
	 */
	private Boolean subscribed;
	private Boolean ratingEnabled;
	/**
	 * Both Date getters return the stored mutable instances.
	 */
	private Date createdDate;
	private UserIdentifier updateUserId;
	private Date updateDate;
	private boolean followLatest;

	public TeamsIdentifier getId() {
		return id;
	}

	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	public CollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(CollectionType collectionType) {
		this.collectionType = collectionType;
	}

	public List<CollectionShareAccessInfo> getCollectionShareAccessInfo() {
		return collectionShareAccessInfo;
	}

	public void setCollectionShareAccessInfo(List<CollectionShareAccessInfo> collectionShareAccessInfo) {
		this.collectionShareAccessInfo = collectionShareAccessInfo;
	}

	public String getMicrosite() {
		return microsite;
	}

	public void setMicrosite(String microsite) {
		this.microsite = microsite;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UserIdentifier getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(UserIdentifier ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public CollectionAccessControlDescriptor getAccessControlDescriptor() {
		return accessControlDescriptor;
	}

	public void setAccessControlDescriptor(CollectionAccessControlDescriptor accessControlDescriptor) {
		this.accessControlDescriptor = accessControlDescriptor;
	}

	public TeamsIdentifier getThumbnailOriginalId() {
		return thumbnailOriginalId;
	}

	public void setThumbnailOriginalId(TeamsIdentifier thumbnailOriginalId) {
		this.thumbnailOriginalId = thumbnailOriginalId;
	}

	public CollectionSource getCollectionSource() {
		return collectionSource;
	}

	public void setCollectionSource(CollectionSource collectionSource) {
		this.collectionSource = collectionSource;
	}

	public boolean getPromoted() {
		return promoted;
	}

	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}

	public ContentInfo getThumbnailInfo() {
		return thumbnailInfo;
	}

	public void setThumbnailInfo(ContentInfo thumbnailInfo) {
		this.thumbnailInfo = thumbnailInfo;
	}

	public Boolean getSubscribed() {
		return subscribed;
	}

	public void setSubscribed(Boolean subscribed) {
		this.subscribed = subscribed;
	}

	public Boolean getRatingEnabled() {
		return ratingEnabled;
	}

	public void setRatingEnabled(Boolean ratingEnabled) {
		this.ratingEnabled = ratingEnabled;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public UserIdentifier getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(UserIdentifier updateUserId) {
		this.updateUserId = updateUserId;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public boolean getFollowLatest() {
		return followLatest;
	}

	public void setFollowLatest(boolean followLatest) {
		this.followLatest = followLatest;
	}

	/**
	 * userRating is a primitive int declared after the other accessors; it defaults to 0 until
	 * setUserRating is called.
	 */
	private int userRating;

	public int getUserRating() {
		return userRating;
	}

	public void setUserRating(int userRating) {
		this.userRating = userRating;
	}


}
