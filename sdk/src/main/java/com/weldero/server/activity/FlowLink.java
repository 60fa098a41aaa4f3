package com.weldero.server.activity;

import java.io.Serializable;

/**
 * FlowLink value type of the activity area, carried between the server and its clients.
 */
public class FlowLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private String targetId;
	private String nextOnValue;
	private String sourceId;

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getNextOnValue() {
		return nextOnValue;
	}

	public void setNextOnValue(String nextOnValue) {
		this.nextOnValue = nextOnValue;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}


}
