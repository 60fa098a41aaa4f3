package com.weldero.collaboration;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * ExtCollToolMetaMapping value type of the collaboration area, carried between the server and its clients.
 */
public class ExtCollToolMetaMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier fieldId;
	private String toolFieldId;

	public TeamsIdentifier getFieldId() {
		return fieldId;
	}

	public void setFieldId(TeamsIdentifier fieldId) {
		this.fieldId = fieldId;
	}

	public String getToolFieldId() {
		return toolFieldId;
	}

	public void setToolFieldId(String toolFieldId) {
		this.toolFieldId = toolFieldId;
	}


}
