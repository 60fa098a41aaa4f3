package com.weldero.asset.color.util;

import java.io.Serializable;

/**
 * ColorInfoUtils value type of the asset.color.util area, carried between the server and its clients.
 */
public class ColorInfoUtils implements Serializable {

	private static final long serialVersionUID = 1L;


}
