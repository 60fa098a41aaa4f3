package com.eldanex.asset;

/**
 * Options of a delete: those of {@link AssetStateOptions}, and whether only the content is deleted
 * (the asset stays).
 */
public class DeleteAssetOptions extends AssetStateOptions
{
	private static final long serialVersionUID = 1L;

	private boolean deleteOnlyContent;

	public DeleteAssetOptions()
	{
	}

	/**
	 * Delete options with the settings of the given state options.
	 */
	public DeleteAssetOptions(AssetStateOptions other)
	{
		super(other);
		if (other instanceof DeleteAssetOptions)
		{
			this.deleteOnlyContent = ((DeleteAssetOptions) other).deleteOnlyContent;
		}
	}

	public boolean getDeleteOnlyContent()
	{
		return deleteOnlyContent;
	}

	public void setDeleteOnlyContent(boolean deleteOnlyContent)
	{
		this.deleteOnlyContent = deleteOnlyContent;
	}
}
