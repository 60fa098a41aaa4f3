package com.weldero.mediamanager.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.eldanex.export.ContentTypeTransformerMap;

/**
 * ContentTypeTransformerMapWrapper value type of the mediamanager.scheduler area, carried between the server and its clients.
 */
public class ContentTypeTransformerMapWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the content type to transformer maps of a scheduled delivery, as the job data carries them once unwrapped */
	private List<ContentTypeTransformerMap> transformerMap = new ArrayList<ContentTypeTransformerMap>();

	public List<ContentTypeTransformerMap> getTransformerMap() {
		return transformerMap;
	}

	public void setTransformerMap(List<ContentTypeTransformerMap> transformerMap) {
		this.transformerMap = transformerMap;
	}
}
