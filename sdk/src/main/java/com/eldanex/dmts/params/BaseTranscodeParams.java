package com.eldanex.dmts.params;

/**
 * A video/audio transcode given as a command line (FFmpeg).
 */
public class BaseTranscodeParams extends BaseTransformationParams
{
	private static final long serialVersionUID = 1L;

	private String command;

	public BaseTranscodeParams()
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
