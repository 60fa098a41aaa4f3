package com.eldanex.dmts.params;

/**
 * The tile encoding of a deep zoom operation: type and quality.
 */
public class DeepZoomEncodParams extends BaseEncodeParams
{
	private static final long serialVersionUID = 1L;

	private int quality;

	public DeepZoomEncodParams()
	{
	}

	public int getQuality()
	{
		return quality;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}
}
