/*
 * Holds one link between a speech text record, the asset it belongs to and the kind of video text,
 * as a team-scoped entity whose entity id is the asset. Equality and hashing both use all three
 * fields.
 */
package com.weldero.server.mediaanalysis.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.mediaanalysis.video.VideoTextType;

import java.io.Serializable;

/**
 * The mapping between a video speech text and its asset id.
 */
public class VideoSpeechTextMapping implements TeamsEntity, Serializable 
{ 
	private Long speechId;
	private AssetIdentifier assetId;
	private VideoTextType textType;
	
	/**
	 * @return the assetId
	 */
	public AssetIdentifier getAssetId() 
	{
		return assetId;
	}
	/**
	 * @param assetId the assetId to set
	 */
	public void setAssetId(AssetIdentifier assetId) 
	{
		this.assetId = assetId;
	}
	/**
	 * @return the speechId
	 */
	public Long getSpeechId() 
	{
		return speechId;
	}
	/**
	 * @param speechId the speechId to set
	 */
	public void setSpeechId(Long speechId) 
	{
		this.speechId = speechId;
	}
	
	
	/**
	 * @return the textType
	 */
	public VideoTextType getTextType() 
	{
		return textType;
	}
	/**
	 * @param textType the textType to set
	 */
	public void setTextType(VideoTextType textType) 
	{
		this.textType = textType;
	}
	
	/**
	 * Reports the asset, not the speech id, as the entity id, so several mappings for one asset
	 * share the same entity id.
	 */
	public TeamsIdentifier getEntityId() 
	{		
		return assetId;
	}

	/**
	 * Equal only when the other object has the exact same class and all three fields are set here
	 * and match; text types match by constant name.
	 */
	public boolean equals(Object object) 
	{
		boolean result = false;

		if (object == null ||
				object.getClass() != this.getClass()) 
		{
			result = false;
		}
		else 
		{
			VideoSpeechTextMapping videoSpeechTextMapping =
				(VideoSpeechTextMapping) object;
			if (speechId != null && 
					speechId.equals(
							videoSpeechTextMapping.getSpeechId()) && 
							assetId != null && 
							assetId.equals(
									videoSpeechTextMapping.getAssetId()) &&
									textType != null && 
									videoSpeechTextMapping.getTextType() != null &&
									textType.name().equals(
											videoSpeechTextMapping.getTextType().name()))

			{
				result = true;
			}
		}
		return result;
	}	
	
	/**
	 * Null fields count as 0, so a mapping with nothing set hashes to 31*(31*(31*1+0)+0)+0 =
	 * 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((speechId == null) ? 0 : speechId.hashCode());
		result = prime * result + ((assetId == null) ? 0 : assetId.hashCode());
		result = prime * result + ((textType == null) ? 0 : textType.hashCode());
		return result;
	}
	
}
