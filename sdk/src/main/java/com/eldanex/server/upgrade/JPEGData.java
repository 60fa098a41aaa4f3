package com.eldanex.server.upgrade;

/**
 * One JPEG image of a multi-JPEG file (MultiJPEGFile): its page number, its size and offset in the
 * file, and its bytes once read.
 */
public class JPEGData
{
	private int pageNumber;

	private int imageSize;

	private int imageOffset;

	private byte[] imageData;

	public int getPageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	public int getImageSize()
	{
		return imageSize;
	}

	public void setImageSize(int imageSize)
	{
		this.imageSize = imageSize;
	}

	public int getImageOffset()
	{
		return imageOffset;
	}

	public void setImageOffset(int imageOffset)
	{
		this.imageOffset = imageOffset;
	}

	public byte[] getImageData()
	{
		return imageData;
	}

	public void setImageData(byte[] imageData)
	{
		this.imageData = imageData;
	}

	/** Releases the image bytes. */
	public void close()
	{
		imageData = null;
	}
}
