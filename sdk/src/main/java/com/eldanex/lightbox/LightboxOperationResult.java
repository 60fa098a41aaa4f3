package com.eldanex.lightbox;

import java.io.Serializable;
import com.eldanex.asset.AssetIdentifier;
import java.util.List;

/**
 * The lightbox operation result of com.eldanex.lightbox (the members its callers use).
 */
public class LightboxOperationResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Lightbox lightbox;
	private List<LightboxError> errorList;

	public Lightbox getLightbox()
	{
		return lightbox;
	}

	public void setLightbox(Lightbox lightbox)
	{
		this.lightbox = lightbox;
	}

	public List<LightboxError> getErrorList()
	{
		return errorList;
	}

	public void setErrorList(List<LightboxError> errorList)
	{
		this.errorList = errorList;
	}

	// TODO callers also use: method addValidAssetId(AssetIdentifier)
}
