/*
 * Holds a keyword row whose appearances are stored as a raw JSON string. getAppearancesList and
 * setAppearancesList convert between that string and a list of Appearance through Jackson.
 * Identity is the id paired with the asset id, used by equals and hashCode, while getEntityId
 * reports the asset id only.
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

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class VideoKeywordsEntity implements TeamsEntity, Serializable {
	private Long id;
	private AssetIdentifier assetId;
	private String name;
	private String appearances;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public AssetIdentifier getAssetId() {
		return this.assetId;
	}
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAppearances() {
		return appearances;
	}
	public void setAppearances(String appearances) {
		this.appearances = appearances;
	}

	/**
	 * Parses the stored string on every call, so the returned list is newly built, and edits to it
	 * are not kept until it is passed to setAppearancesList.
	 */
	public List<Appearance> getAppearancesList() throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(appearances, new TypeReference<List<Appearance>>(){});
	}
	/**
	 * Replaces the stored JSON; a null list is written as the text null, which parses back to
	 * null.
	 */
	public void setAppearancesList(List<Appearance> appearances) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		this.appearances = mapper.writeValueAsString(appearances);
	}
	@Override
	public TeamsIdentifier getEntityId() {
		return this.assetId;
	}

	/**
	 * Matches only when this id and asset id are non-null and equal the other side's; the getClass
	 * check excludes subclasses.
	 */
	public boolean equals(Object object) {
		boolean result = false;
		if (object == null || object.getClass() != this.getClass()) {
			result = false;
		} else {
			VideoKeywordsEntity videoKeywordsEntity = (VideoKeywordsEntity) object;
			if (this.id != null && this.id.equals(videoKeywordsEntity.getId()) && this.assetId != null
					&& this.assetId.equals(videoKeywordsEntity.getAssetId())) {
				result = true;
			}
		}
		return result;
	}

	//Overriding hashCode() is a must when we override equals()
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		result = prime * result + ((this.assetId == null) ? 0 : this.assetId.hashCode());
		return result;
	}
}
