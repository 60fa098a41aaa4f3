/*
 * Adapts a VideoBrandInfo to a TeamsEntity: every property except the asset id is read from and
 * written to the wrapped info. The appearance list is exposed as a JSON string. Once the wrapped
 * info is set to null, the setters do nothing and the getters return null. Identity is the wrapped
 * info's id paired with the asset id, used by equals and hashCode, while getEntityId returns only
 * the asset id.
 */
package com.weldero.server.mediaanalysis.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.mediaanalysis.video.Appearance;
import com.weldero.mediaanalysis.video.VideoBrandInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class VideoBrandInfoEntity implements TeamsEntity, Serializable {
	/**
	 * Starts non-null so the delegating setters take effect on a new instance; only
	 * setVideoBrandInfo(null) turns them into no-ops.
	 */
	private VideoBrandInfo videoBrandInfo = new VideoBrandInfo();
	private AssetIdentifier assetId;
	/**
	 * Reads the id held by the wrapped VideoBrandInfo, which equals and hashCode also use.
	 */
	public Long getId() {
		if (videoBrandInfo != null) {
			return videoBrandInfo.getId();
		}
		return null;
	}
	public void setId(Long id) {
		if (videoBrandInfo != null) {
			videoBrandInfo.setId(id);
		}
	}
	public AssetIdentifier getAssetId() {
		return this.assetId;
	}
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}
	public String getName() {
		if (videoBrandInfo != null) {
			return videoBrandInfo.getName();
		}
		return null;
	}
	public void setName(String name) {
		if (videoBrandInfo != null) {
			videoBrandInfo.setName(name);
		}
	}
	public String getWikiUrl() {
		if (videoBrandInfo != null) {
			return videoBrandInfo.getWikiUrl();
		}
		return null;
	}
	public void setWikiUrl(String wikiUrl) {
		if (videoBrandInfo != null) {
			videoBrandInfo.setWikiUrl(wikiUrl);
		}
	}
	public String getDescription() {
		if (videoBrandInfo != null) {
			return videoBrandInfo.getDescription();
		}
		return null;
	}
	public void setDescription(String description) {
		if (videoBrandInfo != null) {
			videoBrandInfo.setDescription(description);
		}
	}

	public String getSeenDurationRatio() {
		if (videoBrandInfo != null) {
			return videoBrandInfo.getSeenDurationRatio();
		}
		return null;
	}
	public void setSeenDurationRatio(String seenDurationRatio) {
		if (videoBrandInfo != null) {
			videoBrandInfo.setSeenDurationRatio(seenDurationRatio);
		}
	}

	/**
	 * Serializes the wrapped list with Jackson; a null wrapped info or null list gives null rather
	 * than the text null.
	 */
	public String getAppearances() throws JsonProcessingException {
		if (videoBrandInfo != null && videoBrandInfo.getAppearances() != null) {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(videoBrandInfo.getAppearances());
		}
		return null;
	}
	/**
	 * A null string clears the list; otherwise the JSON must be an array of Appearance objects,
	 * and malformed input throws before the wrapped list changes. With no wrapped info the string
	 * is not parsed at all.
	 */
	public void setAppearances(String appearances) throws JsonParseException, JsonMappingException, IOException {
		if (videoBrandInfo != null) {
			ObjectMapper mapper = new ObjectMapper();
			List<Appearance> appJsonList = appearances == null ? null
					: mapper.readValue(appearances, new TypeReference<List<Appearance>>(){});
			videoBrandInfo.setAppearances(appJsonList);
		}
	}
	public VideoBrandInfo getVideoBrandInfo() {
		return videoBrandInfo;
	}
	public void setVideoBrandInfo(VideoBrandInfo videoBrandInfo) {
		this.videoBrandInfo = videoBrandInfo;
	}
	/**
	 * The entity id is the asset id, not the row id from getId.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return this.assetId;
	}

	/**
	 * The getClass check means a subclass instance never equals this class. A match needs both the
	 * id and the asset id to be non-null here and equal to the other entity's.
	 */
	public boolean equals(Object object) {
		boolean result = false;
		if (object == null || object.getClass() != this.getClass()) {
			result = false;
		} else {
			VideoBrandInfoEntity videoBrandInfoEntity = (VideoBrandInfoEntity) object;
			// Both sides read the id through getId(), which comes from the wrapped info.
			if (this.getId() != null && this.getId().equals(videoBrandInfoEntity.getId())
					&& this.assetId != null && this.assetId.equals(videoBrandInfoEntity.getAssetId())) {
				result = true;
			}
		}
		return result;
	}

	//Overriding hashCode() is a must when we override equals()
	public int hashCode() {
		// Combines the same two values equals compares, so equal entities hash alike; for id 5 and
		// a null asset id: 31*1+5=36, then 36*31+0=1116.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.getId() == null) ? 0 : this.getId().hashCode());
		result = prime * result + ((this.assetId == null) ? 0 : this.assetId.hashCode());
		return result;
	}

	/**
	 * This field is not read; equals and hashCode use getId(). No accessor sets it.
	 */
	private Long id;

}
