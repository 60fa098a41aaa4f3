package com.weldero.mediaanalysis.video;

import java.io.InputStream;
import java.io.Serializable;

/**
 * SRTContentInfo value type of the mediaanalysis.video area, carried between the server and its clients.
 */
public class SRTContentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String srtFileName;
	private InputStream srtContent;

	public String getSrtFileName() {
		return srtFileName;
	}

	public void setSrtFileName(String srtFileName) {
		this.srtFileName = srtFileName;
	}

	public InputStream getSrtContent() {
		return srtContent;
	}

	public void setSrtContent(InputStream srtContent) {
		this.srtContent = srtContent;
	}


}
