/*
 * Adapts a RestrictedFunctionalityToken to the TeamsEntity bean shape used by storage: the name
 * and description accessors read and write straight through to one wrapped token.
 * RoleStorageManager collects these tokens after a criteria query. Replacing the token through the
 * setter sends all later property calls to the new object.
 */
package com.eldanex.server.role.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.RestrictedFunctionalityToken;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Wrapper for RestrictedFunctionalityToken concrete class.
 */
public class RestrictedFunctionalityTokenEntity implements TeamsEntity{
    
    private RestrictedFunctionalityToken _rft;

    /**
     * creates a new instance of the wrapper.
     */
    public RestrictedFunctionalityTokenEntity() {
        super();
        // A fresh token is created so setName and setDescription work before any token is
        // supplied.
        _rft = new RestrictedFunctionalityToken();
    }
    
    public RestrictedFunctionalityToken getRestrictedFunctionalityToken() {
        return _rft;
    }
 
    public String getName() {
        return _rft.getName();
    }
    
    public String getDescription() {
        return _rft.getDescription();
    }
    
    public void setRestrictedFunctionalityToken(RestrictedFunctionalityToken rft){
    	_rft = rft;
    }
    
    public void setName(String name) {
        _rft.setName(name);
    }
    
    public void setDescription(String description) {
        _rft.setDescription(description);
    }
    
    public TeamsIdentifier getEntityId() {
        return null;
    }

}
