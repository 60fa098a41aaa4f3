/*
 * Adapts a VideoFaceInfo to a TeamsEntity. Id, name, title, description, thumbnail info, seen
 * duration ratio and appearances pass through to the wrapped info. The asset id and thumbnail
 * object id are held on the entity itself. The delegating getters return null and the setters do
 * nothing when the wrapped info is null. Appearances cross as a JSON string in both directions,
 * and equals and hashCode key on the wrapped id plus the asset id.
 */
package com.weldero.server.mediaanalysis.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.mediaanalysis.video.Appearance;
import com.weldero.mediaanalysis.video.VideoFaceInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class VideoFaceInfoEntity implements TeamsEntity, Serializable {
	/**
	 * Initialized so a fresh entity accepts values through the delegating setters before any
	 * setVideofaceInfo call.
	 */
	private VideoFaceInfo videofaceInfo = new VideoFaceInfo();
	private AssetIdentifier assetId;
	/**
	 * Kept on the entity rather than the wrapped info, so replacing the wrapped info leaves it
	 * unchanged.
	 */
	private TeamsIdentifier thumbnailObjectId;

	/**
	 * Returns the wrapped info's id, which equals and hashCode also read.
	 */
	public Long getId() {
		if (videofaceInfo != null) {
			return videofaceInfo.getId();
		}
		return null;
	}
	public void setId(Long id) {
		if (videofaceInfo != null) {
			videofaceInfo.setId(id);
		}
	}
	public AssetIdentifier getAssetId() {
		return this.assetId;
	}
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}
	public String getName() {
		if (videofaceInfo != null) {
			return videofaceInfo.getName();
		}
		return null;
	}
	public void setName(String name) {
		if (videofaceInfo != null) {
			videofaceInfo.setName(name);
		}
	}
	public String getTitle() {
		if (videofaceInfo != null) {
			return videofaceInfo.getTitle();
		}
		return null;
	}
	public void setTitle(String title) {
		if (videofaceInfo != null) {
			videofaceInfo.setTitle(title);
		}
	}
	public String getDescription() {
		if (videofaceInfo != null) {
			return videofaceInfo.getDescription();
		}
		return null;
	}
	public void setDescription(String description) {
		if (videofaceInfo != null) {
			videofaceInfo.setDescription(description);
		}
	}

	public ContentInfo getThumbnailInfo() {
		if (videofaceInfo != null) {
			return videofaceInfo.getThumbnailInfo();
		}
		return null;
	}
	public void setThumbnailInfo(ContentInfo thrumbnailInfo) {
		if (videofaceInfo != null) {
			videofaceInfo.setThumbnailInfo(thrumbnailInfo);
		}
	}

	/**
	 * Writes the wrapped appearance list as a JSON array; a null wrapped info or null list returns
	 * null.
	 */
	public String getAppearances() throws JsonProcessingException {
		if (videofaceInfo != null && videofaceInfo.getAppearances() != null) {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(videofaceInfo.getAppearances());
		}
		return null;
	}
	/**
	 * A null argument sets the wrapped list to null. Other text is parsed as a JSON list of
	 * Appearance, and a parse failure throws without touching the wrapped list. Nothing happens
	 * when the wrapped info is null.
	 */
	public void setAppearances(String appearances) throws JsonParseException, JsonMappingException, IOException {
		if (videofaceInfo != null) {
			ObjectMapper mapper = new ObjectMapper();
			List<Appearance> appJsonList = appearances == null ? null
					: mapper.readValue(appearances, new TypeReference<List<Appearance>>(){});
			videofaceInfo.setAppearances(appJsonList);
		}
	}
	public VideoFaceInfo getVideofaceInfo() {
		return videofaceInfo;
	}
	public void setVideofaceInfo(VideoFaceInfo videofaceInfo) {
		this.videofaceInfo = videofaceInfo;
	}
	/**
	 * Returns the asset id rather than the per-face id from getId.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return this.assetId;
	}

	/**
	 * The same instance is always equal; otherwise requires non-null, matching id and asset id on
	 * both sides.
	 */
	public boolean equals(Object object) {
		boolean result = false;
		if (object == this) {
			result = true;
		} else if (object == null || object.getClass() != this.getClass()) {
			result = false;
		} else {
			VideoFaceInfoEntity videoFaceInfoEntity = (VideoFaceInfoEntity) object;
			// Ids are read through getId on both sides, so they come from the wrapped infos; a
			// null wrapped info on either side yields a null id and no match.
			if (getId() != null && getId().equals(videoFaceInfoEntity.getId()) 
					&& this.assetId != null && this.assetId.equals(videoFaceInfoEntity.getAssetId())) {
				result = true;
			}
		}
		return result;
	}

	//Overriding hashCode() is a must when we override equals()
	public int hashCode() {
		// Mixes the wrapped id and the asset id as 31*(31+idHash)+assetHash; with both null the
		// result is 31*31=961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		result = prime * result + ((this.assetId == null) ? 0 : this.assetId.hashCode());
		return result;
	}

	/**
	 * Set by no accessor here and read nowhere; equals and hashCode use getId().
	 */
	private Long id;
	public TeamsIdentifier getThumbnailObjectId() {
		return thumbnailObjectId;
	}
	public void setThumbnailObjectId(TeamsIdentifier thumbnailObjectId) {
		this.thumbnailObjectId = thumbnailObjectId;
	}
	public String getSeenDurationRatio() {
		if (videofaceInfo != null) {
			return videofaceInfo.getSeenDurationRatio();
		}
		return null;
	}
	public void setSeenDurationRatio(String seenDurationRatio) {
		if (videofaceInfo != null) {
			videofaceInfo.setSeenDurationRatio(seenDurationRatio);
		}
	}

}
