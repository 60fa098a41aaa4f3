/*
 * Pairs one refused asset's id with the LightboxConstants.ERROR reasons it was refused for. Both
 * fields stay null until set, so getReasons can return null.
 */
package com.eldanex.lightbox;

import java.io.Serializable;
import com.eldanex.asset.AssetIdentifier;
import java.util.List;

/**
 * The lightbox error of com.eldanex.lightbox (the members its callers use).
 */
public class LightboxError implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier id;
	/**
	 * A list, so one asset can carry several reasons at once.
	 */
	private List<LightboxConstants.ERROR> reasons;

	public AssetIdentifier getId()
	{
		return id;
	}

	public void setId(AssetIdentifier id)
	{
		this.id = id;
	}

	public List<LightboxConstants.ERROR> getReasons()
	{
		return reasons;
	}

	public void setReasons(List<LightboxConstants.ERROR> reasons)
	{
		this.reasons = reasons;
	}

}
