package com.weldero.server.mediaanalysis.metadata.entity;

import java.io.Serializable;

/**
 * Persistent MediaAnalysisMetadataGroupEntity record of the mediaanalysis.metadata.entity area, with the members the storage code uses.
 */
public class MediaAnalysisMetadataGroupEntity implements Serializable {

	private static final long serialVersionUID = 1L;


}
