package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Whether the category with the given id may be edited in the metadata editor.
 */
public class CategoryEditPermission implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _id;
	private boolean _editable;

	public CategoryEditPermission() {
	}

	/** Id of the category. */
	public TeamsIdentifier getId() {
		return _id;
	}

	public void setId(TeamsIdentifier id) {
		_id = id;
	}

	/** True when the category may be edited. */
	public boolean isEditable() {
		return _editable;
	}

	public void setEditable(boolean editable) {
		_editable = editable;
	}

}
