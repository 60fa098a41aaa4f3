/*
 * Serializable holder of three string properties with plain getters and setters; it keeps no
 * logic, defaults or checks, so any value, including null, is stored as given.
 */
package com.eldanex.server.transformer.entity;

import java.io.Serializable;

public class Uois implements Serializable {

	private static final long serialVersionUID = -3948295570179421048L;

	private String uoiId;
	private String name;
	private String thumbNailObjId;

	public String getUoiId() {
		return uoiId;
	}

	public void setUoiId(String uoiId) {
		this.uoiId = uoiId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbNailObjId() {
		return thumbNailObjId;
	}

	public void setThumbNailObjId(String thumbNailObjId) {
		this.thumbNailObjId = thumbNailObjId;
	}

}
