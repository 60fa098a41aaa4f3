package com.weldero.creativereview.viki;

import java.io.Serializable;

/**
 * AssetObject value type of the creativereview.viki area, carried between the server and its clients.
 */
public class AssetObject implements Serializable {

	private static final long serialVersionUID = 1L;
}
