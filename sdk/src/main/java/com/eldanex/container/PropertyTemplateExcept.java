package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A property template that a container uses for one content type instead of its default one.
 */
public class PropertyTemplateExcept implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier containerId;
	private String contentType;
	private TeamsIdentifier propertyTemplateId;

	/** Returns the containerId. */
	public TeamsIdentifier getContainerId() {
		return containerId;
	}

	/** Sets the containerId. */
	public void setContainerId(TeamsIdentifier containerId) {
		this.containerId = containerId;
	}

	/** Returns the contentType. */
	public String getContentType() {
		return contentType;
	}

	/** Sets the contentType. */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** Returns the propertyTemplateId. */
	public TeamsIdentifier getPropertyTemplateId() {
		return propertyTemplateId;
	}

	/** Sets the propertyTemplateId. */
	public void setPropertyTemplateId(TeamsIdentifier propertyTemplateId) {
		this.propertyTemplateId = propertyTemplateId;
	}

}
