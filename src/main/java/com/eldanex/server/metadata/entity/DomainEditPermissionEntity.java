/*
 * Wraps a DomainEditPermission with a string id in the same way: whichever setter runs second
 * copies the id into the permission as a new TeamsIdentifier. getEntityId reads the id back from
 * the permission, so a permission must be set first.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainEditPermission;
import com.eldanex.server.common.entity.TeamsEntity;

public class DomainEditPermissionEntity implements TeamsEntity {

	private String _id;
	private DomainEditPermission _domainEditPermission;
	public DomainEditPermissionEntity() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId() {
		return _domainEditPermission.getId();
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
		if(_domainEditPermission!=null){_domainEditPermission.setId(new TeamsIdentifier(id));};
	}

	public DomainEditPermission getDomainEditPermission() {
		return _domainEditPermission;
	}

	public void setDomainEditPermission(
			DomainEditPermission domainEditPermission) {
		this._domainEditPermission = domainEditPermission;
		// When an id is already stored, the new permission's own id is overwritten with it, and a
		// null permission throws here.
		if(_id!=null){_domainEditPermission.setId(new TeamsIdentifier(_id));};
	}
}
