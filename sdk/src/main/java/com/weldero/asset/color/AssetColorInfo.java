package com.weldero.asset.color;

import java.io.Serializable;

/**
 * AssetColorInfo value type of the asset.color area, carried between the server and its clients.
 */
public class AssetColorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String colorId;

	public String getColorId() {
		return colorId;
	}

	public void setColorId(String colorId) {
		this.colorId = colorId;
	}


}
