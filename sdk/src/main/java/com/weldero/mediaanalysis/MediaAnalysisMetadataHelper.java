package com.weldero.mediaanalysis;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Future;

/**
 * MediaAnalysisMetadataHelper value type of the mediaanalysis area, carried between the server and its clients.
 */
public class MediaAnalysisMetadataHelper implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Future<MAProcessThreadOutput>> resultList;

	public List<Future<MAProcessThreadOutput>> getResultList() {
		return resultList;
	}

	public void setResultList(List<Future<MAProcessThreadOutput>> resultList) {
		this.resultList = resultList;
	}


}
