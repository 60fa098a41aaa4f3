package com.weldero.server.mediaanalysis.util;

import java.io.Serializable;

/**
 * MediaAnalysisServerUtil value type of the mediaanalysis.util area, carried between the server and its clients.
 */
public class MediaAnalysisServerUtil implements Serializable {

	private static final long serialVersionUID = 1L;


}
