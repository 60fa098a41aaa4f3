package com.weldero.mediaanalysis;

import java.io.Serializable;

/**
 * MediaAnalysisMetadataBuilder value type of the mediaanalysis area, carried between the server and its clients.
 */
public class MediaAnalysisMetadataBuilder implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object instance;

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}


}
