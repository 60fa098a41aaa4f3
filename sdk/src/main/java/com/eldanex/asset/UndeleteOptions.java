package com.eldanex.asset;

/**
 * Options of an undelete (restore from the recycle bin): those of {@link AssetStateOptions}.
 */
public class UndeleteOptions extends AssetStateOptions
{
	private static final long serialVersionUID = 1L;

	public UndeleteOptions()
	{
	}

	/**
	 * Undelete options with the settings of the given state options.
	 */
	public UndeleteOptions(AssetStateOptions other)
	{
		super(other);
	}
}
