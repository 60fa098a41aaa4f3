package com.eldanex.video;

import java.io.Serializable;

/**
 * TODO
 */
public class VideoTimecodeRange implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object /*?*/ endMsec;
	private Object /*?*/ framerate;
	private Object /*?*/ parentStartMsec;
	private Object /*?*/ startMsec;

	/*?CTOR long,long,long,Float,long  // CreateClipTask.java:250*/

	public Object /*?*/ getEndMsec()
	{
		return endMsec;
	}

	public void setEndMsec(Object /*?*/ endMsec)
	{
		this.endMsec = endMsec;
	}

	public Object /*?*/ getFramerate()
	{
		return framerate;
	}

	public void setFramerate(Object /*?*/ framerate)
	{
		this.framerate = framerate;
	}

	public Object /*?*/ getParentStartMsec()
	{
		return parentStartMsec;
	}

	public void setParentStartMsec(Object /*?*/ parentStartMsec)
	{
		this.parentStartMsec = parentStartMsec;
	}

	public Object /*?*/ getStartMsec()
	{
		return startMsec;
	}

	public void setStartMsec(Object /*?*/ startMsec)
	{
		this.startMsec = startMsec;
	}
}
