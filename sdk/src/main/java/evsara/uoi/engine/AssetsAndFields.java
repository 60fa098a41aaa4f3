package evsara.uoi.engine;

import java.io.Serializable;

/**
 * A legacy metadata request for assets given by id: the display preferences per model, the content
 * types whose property values are wanted, and whether thumbnails are wanted.
 */
public class AssetsAndFields implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String[] assetIds;
	private boolean thumbRequested;
	private DisplayPrefsForModel[] displayPrefs;
	private String[] contentTypes;

	public String[] getAssetIds()
	{
		return assetIds;
	}

	public void setAssetIds(String[] assetIds)
	{
		this.assetIds = assetIds;
	}

	public DisplayPrefsForModel[] getDisplayPrefs()
	{
		return displayPrefs;
	}

	public void setDisplayPrefs(DisplayPrefsForModel[] displayPrefs)
	{
		this.displayPrefs = displayPrefs;
	}

	public String[] getContentTypes()
	{
		return contentTypes;
	}

	public void setContentTypes(String[] contentTypes)
	{
		this.contentTypes = contentTypes;
	}

	/**
	 * Whether thumbnails are wanted with the metadata.
	 */
	public boolean thumbRequested()
	{
		return thumbRequested;
	}

	public void setThumbRequested(boolean thumbRequested)
	{
		this.thumbRequested = thumbRequested;
	}
}
