/*
 * Adapts a VideoSentimentsInfo to a TeamsEntity, passing id, name, seen duration ratio and
 * appearances through to the wrapped info. The asset id stays on the entity. When the wrapped info
 * is null, those getters return null and the setters are ignored. Appearances travel as a JSON
 * string converted with Jackson, and equals and hashCode key on the wrapped id plus the asset id.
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
import com.weldero.mediaanalysis.video.VideoSentimentsInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class VideoSentimentsEntity implements TeamsEntity, Serializable {
	/**
	 * Non-null by default so the delegating setters work on a freshly built entity.
	 */
	private VideoSentimentsInfo sentimentsInfo = new VideoSentimentsInfo();
	private AssetIdentifier assetId;

	/**
	 * Returns the wrapped info's id, which equals and hashCode read.
	 */
	public Long getId() {
		if (sentimentsInfo != null) {
			return sentimentsInfo.getId();
		}
		return null;
	}
	public void setId(Long id) {
		if (sentimentsInfo != null) {
			sentimentsInfo.setId(id);
		}
	}
	public AssetIdentifier getAssetId() {
		return this.assetId;
	}
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}
	public String getName() {
		if (sentimentsInfo != null) {
			return sentimentsInfo.getName();
		}
		return null;
	}
	public void setName(String name) {
		if (sentimentsInfo != null) {
			sentimentsInfo.setName(name);
		}
	}

	public String getSeenDurationRatio() {
		if (sentimentsInfo != null) {
			return sentimentsInfo.getSeenDurationRatio();
		}
		return null;
	}
	public void setSeenDurationRatio(String seenDurationRatio) {
		if (sentimentsInfo != null) {
			sentimentsInfo.setSeenDurationRatio(seenDurationRatio);
		}
	}
	public VideoSentimentsInfo getSentimentsInfo() {
		return sentimentsInfo;
	}
	/**
	 * Swapping the wrapped info changes what getId returns, and with it equals and hashCode, so do
	 * it before the entity goes into a hash-based collection.
	 */
	public void setSentimentsInfo(VideoSentimentsInfo sentimentsInfo) {
		this.sentimentsInfo = sentimentsInfo;
	}

	/**
	 * Null when either the wrapped info or its list is null; otherwise the list is returned as a
	 * JSON array.
	 */
	public String getAppearances() throws JsonProcessingException {
		if (sentimentsInfo != null && sentimentsInfo.getAppearances() != null) {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(sentimentsInfo.getAppearances());
		}
		return null;
	}
	/**
	 * Null clears the wrapped list. Non-null text must parse as a list of Appearance or the method
	 * throws, leaving the list as it was. The call is ignored entirely when the wrapped info is
	 * null.
	 */
	public void setAppearances(String appearances) throws JsonParseException, JsonMappingException, IOException {
		if (sentimentsInfo != null) {
			ObjectMapper mapper = new ObjectMapper();
			List<Appearance> appJsonList = appearances == null ? null
					: mapper.readValue(appearances, new TypeReference<List<Appearance>>(){});
			sentimentsInfo.setAppearances(appJsonList);
		}
	}
	@Override
	public TeamsIdentifier getEntityId() {
		return this.assetId;
	}

	public boolean equals(Object object) {
		boolean result = false;
		if (object == null || object.getClass() != this.getClass()) {
			result = false;
		} else {
			VideoSentimentsEntity videoSentimentsEntity = (VideoSentimentsEntity) object;
			// Requires a non-null id from the wrapped info and a non-null asset id, each equal to
			// the other entity's.
			if (this.getId() != null && this.getId().equals(videoSentimentsEntity.getId()) && this.assetId != null
					&& this.assetId.equals(videoSentimentsEntity.getAssetId())) {
				result = true;
			}
		}
		return result;
	}

	//Overriding hashCode() is a must when we override equals()
	public int hashCode() {
		// With both values null the hash is 961 (31*31); otherwise it is 31*(31+idHash)+assetHash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.getId() == null) ? 0 : this.getId().hashCode());
		result = prime * result + ((this.assetId == null) ? 0 : this.assetId.hashCode());
		return result;
	}

	/**
	 * No setter writes this field. It is not read by equals or hashCode.
	 */
	private Long id;
}
