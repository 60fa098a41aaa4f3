package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The assets and fields of evsara.uoi.engine (the members its callers use).
 */
public class AssetsAndFields implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String assetIds;
	private String displayPrefs;
	private String contentTypes;

	public String getAssetIds()
	{
		return assetIds;
	}

	public void setAssetIds(String assetIds)
	{
		this.assetIds = assetIds;
	}

	public String getDisplayPrefs()
	{
		return displayPrefs;
	}

	public void setDisplayPrefs(String displayPrefs)
	{
		this.displayPrefs = displayPrefs;
	}

	public String getContentTypes()
	{
		return contentTypes;
	}

	public void setContentTypes(String contentTypes)
	{
		this.contentTypes = contentTypes;
	}

	// TODO callers also use: method thumbRequested()
}
