/*
 * Wraps a MetaTableEditPermission and keeps its identifier in step with a string id, whichever of
 * the two setters is called first; the entity id is read from the wrapped permission, which must
 * therefore be set.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetaTableEditPermission;
import com.eldanex.server.common.entity.TeamsEntity;

public class MetaTableEditPermissionEntity implements TeamsEntity  {
	private String _id;
	private MetaTableEditPermission _metaTableEditPermission;

	/**
	 * Returns the unique id
	 */
	public TeamsIdentifier getEntityId() {		
		return _metaTableEditPermission.getId();
	}
	
	public String getId() {
		return _id;
	}
	
	/**
	 * The id is copied into the permission only when one is present; otherwise
	 * setMetaTableEditPermission applies it later.
	 */
	public void setId(String id) {
		_id = id;
		if (_metaTableEditPermission != null) {
			_metaTableEditPermission.setId(new TeamsIdentifier(id));
		}
	}

	public MetaTableEditPermission getMetaTableEditPermission() {
		return _metaTableEditPermission;
	}

	public void setMetaTableEditPermission(
			MetaTableEditPermission metaTableEditPermission) {
		this._metaTableEditPermission = metaTableEditPermission;
		if (_id != null) {
			_metaTableEditPermission.setId(new TeamsIdentifier(_id));
		}
	}
	
	

}
