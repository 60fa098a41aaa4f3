package evsara.uoi.engine;

import java.io.Serializable;

/**
 * A legacy metadata request for the assets at positions of a result set (view id): the display
 * preferences per model, the content types whose property values are wanted, and whether thumbnails are wanted.
 */
public class UoiMetaFieldsRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private int[] pagePositions;
	private boolean thumbRequested;
	private DisplayPrefsForModel[] modelDispPrefs;
	private String[] contentTypes;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int[] getPagePositions()
	{
		return pagePositions;
	}

	public void setPagePositions(int[] pagePositions)
	{
		this.pagePositions = pagePositions;
	}

	public DisplayPrefsForModel[] getModelDispPrefs()
	{
		return modelDispPrefs;
	}

	public void setModelDispPrefs(DisplayPrefsForModel[] modelDispPrefs)
	{
		this.modelDispPrefs = modelDispPrefs;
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
