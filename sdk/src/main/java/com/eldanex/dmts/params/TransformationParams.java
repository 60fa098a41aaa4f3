/*
 * Holds three optional parts beside the inherited type and tag: a SizeParams with width, height
 * and ScaleMode, an encoding whose encodeType is a free String rather than an EncodeType, and an
 * output file suffix.
 */
package com.eldanex.dmts.params;

/**
 * An image conversion: size, encoding and the suffix added to the output file name.
 */
public class TransformationParams extends BaseTransformationParams
{
	private static final long serialVersionUID = 1L;

	private SizeParams sizeParams;
	private BaseEncodeParams encodeParams;
	private String fileSuffix;

	public TransformationParams()
	{
	}

	public SizeParams getSizeParams()
	{
		return sizeParams;
	}

	public void setSizeParams(SizeParams sizeParams)
	{
		this.sizeParams = sizeParams;
	}

	public BaseEncodeParams getEncodeParams()
	{
		return encodeParams;
	}

	public void setEncodeParams(BaseEncodeParams encodeParams)
	{
		this.encodeParams = encodeParams;
	}

	public String getFileSuffix()
	{
		return fileSuffix;
	}

	public void setFileSuffix(String fileSuffix)
	{
		this.fileSuffix = fileSuffix;
	}
}
