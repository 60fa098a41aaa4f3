package com.eldanex.container;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * The property templates of a container: its default one and its per content type exceptions.
 */
public class ContainerPropertyTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier containerId;
	private TeamsIdentifier defaultPropertyTemplateId;
	private List<PropertyTemplateExcept> contentTypePropertyTemplateList;

	/** Returns the containerId. */
	public TeamsIdentifier getContainerId() {
		return containerId;
	}

	/** Sets the containerId. */
	public void setContainerId(TeamsIdentifier containerId) {
		this.containerId = containerId;
	}

	/** Returns the defaultPropertyTemplateId. */
	public TeamsIdentifier getDefaultPropertyTemplateId() {
		return defaultPropertyTemplateId;
	}

	/** Sets the defaultPropertyTemplateId. */
	public void setDefaultPropertyTemplateId(TeamsIdentifier defaultPropertyTemplateId) {
		this.defaultPropertyTemplateId = defaultPropertyTemplateId;
	}

	/** Returns the contentTypePropertyTemplateList. */
	public List<PropertyTemplateExcept> getContentTypePropertyTemplateList() {
		return contentTypePropertyTemplateList;
	}

	/** Sets the contentTypePropertyTemplateList. */
	public void setContentTypePropertyTemplateList(List<PropertyTemplateExcept> contentTypePropertyTemplateList) {
		this.contentTypePropertyTemplateList = contentTypePropertyTemplateList;
	}

	/** Sets the id of the container (the same as setContainerId). */
	public void setId(TeamsIdentifier id) {
		this.containerId = id;
	}
}
