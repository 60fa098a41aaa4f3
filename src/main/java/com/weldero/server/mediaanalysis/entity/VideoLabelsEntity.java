/*
 * Holds a label row whose appearances are kept as JSON text. The string accessors pass that text
 * through unchanged, while the list accessors parse or serialize it with Jackson on each call.
 * Equality and hashing use the id together with the asset id, and the entity id is the asset id
 * alone.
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

public class VideoLabelsEntity implements TeamsEntity, Serializable {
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
	 * Each call builds a new ObjectMapper and a new list from the stored text; malformed JSON
	 * surfaces as the declared exceptions.
	 */
	public List<Appearance> getAppearancesList() throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(appearances, new TypeReference<List<Appearance>>(){});
	}
	/**
	 * Overwrites any text set by setAppearances; passing null stores the JSON literal null.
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
	 * Both the id and the asset id must be non-null on this side and equal on the other; objects
	 * of another class, including subclasses, never match.
	 */
	public boolean equals(Object object) {
		boolean result = false;
		if (object == null || object.getClass() != this.getClass()) {
			result = false;
		} else {
			VideoLabelsEntity videoLabelsEntity = (VideoLabelsEntity) object;
			if (this.id != null && this.id.equals(videoLabelsEntity.getId()) && this.assetId != null
					&& this.assetId.equals(videoLabelsEntity.getAssetId())) {
				result = true;
			}
		}
		return result;
	}

	//Overriding hashCode() is a must when we override equals()
	public int hashCode() {
		// Uses the same 31-based mix of the two fields equals compares: id 5 with a null asset id
		// gives (31+5)*31=1116.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		result = prime * result + ((this.assetId == null) ? 0 : this.assetId.hashCode());
		return result;
	}
}
