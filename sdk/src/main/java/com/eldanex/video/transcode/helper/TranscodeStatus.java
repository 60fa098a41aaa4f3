package com.eldanex.video.transcode.helper;

import java.io.Serializable;

/**
 * TODO
 */
public class TranscodeStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private <null> processComplete;

	public void setProcessComplete(<null> processComplete)
	{
		this.processComplete = processComplete;
	}
}
