package com.eldanex.dmts.params;

/**
 * An image operation given as a command line (ImageMagick).
 */
public class ImageTransformationParams extends BaseTransformationParams
{
	private static final long serialVersionUID = 1L;

	private String command;

	public ImageTransformationParams()
	{
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}
}
