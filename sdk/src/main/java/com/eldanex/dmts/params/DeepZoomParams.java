/*
 * Adds one DeepZoomEncodParams field to the inherited type and tag; that encoding class adds an
 * int quality to the encodeType string of BaseEncodeParams.
 */
package com.eldanex.dmts.params;

/**
 * A deep zoom tiling operation.
 */
public class DeepZoomParams extends BaseTransformationParams
{
	private static final long serialVersionUID = 1L;

	private DeepZoomEncodParams encodeParams;

	public DeepZoomParams()
	{
	}

	public DeepZoomEncodParams getEncodeParams()
	{
		return encodeParams;
	}

	public void setEncodeParams(DeepZoomEncodParams encodeParams)
	{
		this.encodeParams = encodeParams;
	}
}
