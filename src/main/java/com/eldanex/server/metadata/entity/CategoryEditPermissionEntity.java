/*
 * Wraps a CategoryEditPermission with a string id and keeps the two in step. Whichever of setId
 * and setCategoryEditPermission runs second copies the string into the permission as a new
 * TeamsIdentifier. getEntityId reads the id from the permission, so it needs a permission to be
 * set first.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CategoryEditPermission;
import com.eldanex.server.common.entity.TeamsEntity;

public class CategoryEditPermissionEntity implements TeamsEntity {

	private String _id;
	private CategoryEditPermission _categoryEditPermission;
	
	public CategoryEditPermissionEntity() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId() {
		return _categoryEditPermission.getId();
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
		if(_categoryEditPermission!=null){_categoryEditPermission.setId(new TeamsIdentifier(id));};
	}

	public CategoryEditPermission getCategoryEditPermission() {
		return _categoryEditPermission;
	}

	public void setCategoryEditPermission(
			CategoryEditPermission categoryEditPermission) {
		this._categoryEditPermission = categoryEditPermission;
		// With an id already stored, passing a null permission throws when the id is copied into
		// it.
		if(_id!=null){_categoryEditPermission.setId(new TeamsIdentifier(_id));};
	}
}
