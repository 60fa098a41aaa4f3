package com.eldanex.server.transformer.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the format and the pixel size of an image from the start of its data, without decoding
 * the image (through the image readers that javax.imageio has).
 */
public class ImageInfo
{
	private InputStream input;
	private int width = -1;
	private int height = -1;
	private String formatName;

	public void setInput(InputStream input)
	{
		this.input = input;
	}

	/**
	 * Reads the image header of the input; true when the format is known and the size was read.
	 */
	public boolean check()
	{
		width = -1;
		height = -1;
		formatName = null;
		if (input == null)
		{
			return false;
		}
		try (ImageInputStream stream = ImageIO.createImageInputStream(input))
		{
			if (stream == null)
			{
				return false;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			if (!readers.hasNext())
			{
				return false;
			}
			ImageReader reader = readers.next();
			try
			{
				reader.setInput(stream, true, true);
				width = reader.getWidth(0);
				height = reader.getHeight(0);
				formatName = reader.getFormatName();
				return width > 0 && height > 0;
			}
			finally
			{
				reader.dispose();
			}
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The image format's name (e.g. "JPEG"), after a successful {@link #check()}.
	 */
	public String getFormatName()
	{
		return formatName;
	}
}
