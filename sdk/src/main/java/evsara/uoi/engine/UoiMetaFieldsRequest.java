package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The uoi meta fields request of evsara.uoi.engine (the members its callers use).
 */
public class UoiMetaFieldsRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String pagePositions;
	private String modelDispPrefs;
	private String contentTypes;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getPagePositions()
	{
		return pagePositions;
	}

	public void setPagePositions(String pagePositions)
	{
		this.pagePositions = pagePositions;
	}

	public String getModelDispPrefs()
	{
		return modelDispPrefs;
	}

	public void setModelDispPrefs(String modelDispPrefs)
	{
		this.modelDispPrefs = modelDispPrefs;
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
