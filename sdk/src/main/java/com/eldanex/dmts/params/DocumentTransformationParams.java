/*
 * Carries the same size, encoding and suffix fields as TransformationParams, plus two int page
 * bounds, all set through plain setters. sizeParams and encodeParams stay null until set, and the
 * page bounds default to 0.
 */
package com.eldanex.dmts.params;

/**
 * A document conversion: the page range, size, encoding and output file suffix.
 */
public class DocumentTransformationParams extends BaseTransformationParams
{
	private static final long serialVersionUID = 1L;

	private int fromPage;
	private int toPage;
	private SizeParams sizeParams;
	/**
	 * Typed as BaseEncodeParams, so a DeepZoomEncodParams instance can also be stored here.
	 */
	private BaseEncodeParams encodeParams;
	private String fileSuffix;

	public DocumentTransformationParams()
	{
	}

	public int getFromPage()
	{
		return fromPage;
	}

	public void setFromPage(int fromPage)
	{
		this.fromPage = fromPage;
	}

	public int getToPage()
	{
		return toPage;
	}

	public void setToPage(int toPage)
	{
		this.toPage = toPage;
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
