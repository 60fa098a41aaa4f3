/*
 * Persists an AccessType under a numeric id, which copyExtendedDataFromTransferObject takes from
 * the wrapped access type when that type has one.
 */
package com.weldero.server.collection.entity.security;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.collection.security.AccessType;

public class AccessTypeEntity implements TeamsEntity  {

    private TeamsNumberIdentifier id;
	private AccessType _accessType;


    public TeamsNumberIdentifier getEntityId() {
        return id;
    }
	
    /**
     * Reads the same field that getEntityId returns.
     */
    protected TeamsNumberIdentifier getId(){
        return id;
    }

    protected void setId(TeamsNumberIdentifier id) {
        this.id = id;
    }

    public AccessType getAccessType() {
        return _accessType;
    }

    public void setAccessType(AccessType accessType) {
        this._accessType = accessType;
    }

    public void copyExtendedDataFromTransferObject() {
        // Requires setAccessType to have been called first; an access type without an id keeps the
        // current id.
        if ( null != _accessType.getId() ) {
            id = _accessType.getId();
        }
    }
}
