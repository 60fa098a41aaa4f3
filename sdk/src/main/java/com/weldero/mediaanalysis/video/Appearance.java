package com.weldero.mediaanalysis.video;

import java.io.Serializable;

/**
 * Appearance value type of the mediaanalysis.video area, carried between the server and its clients.
 */
public class Appearance implements Serializable {

	private static final long serialVersionUID = 1L;
}
