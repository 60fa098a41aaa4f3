package com.eldanex.dmts.params;

import com.eldanex.dmts.ScaleMode;

import java.io.Serializable;

/**
 * The size of an operation's output and how the image is fitted into it.
 */
public class SizeParams implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int width;
	private int height;
	private ScaleMode scaleMode;

	public SizeParams()
	{
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public ScaleMode getScaleMode()
	{
		return scaleMode;
	}

	public void setScaleMode(ScaleMode scaleMode)
	{
		this.scaleMode = scaleMode;
	}
}
