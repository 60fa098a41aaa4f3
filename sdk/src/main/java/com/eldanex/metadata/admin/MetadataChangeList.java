/*
 * Holds metadata change elements in insertion order behind a private list that is never handed out
 * directly.
 */
package com.eldanex.metadata.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of metadata configuration changes.
 */
public class MetadataChangeList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<MetadataChangeElement> _elements = new ArrayList<MetadataChangeElement>();

	public MetadataChangeElement[] getElements() {
		// Returns a fresh array on each call, so changing the array leaves the list unchanged.
		return _elements.toArray(new MetadataChangeElement[_elements.size()]);
	}

	public void setElementList(List<MetadataChangeElement> elements) {
		// Copies the given list; null gives an empty list.
		_elements = elements == null ? new ArrayList<MetadataChangeElement>() : new ArrayList<MetadataChangeElement>(elements);
	}
}
