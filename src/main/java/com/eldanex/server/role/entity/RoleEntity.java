/*
 * Presents a Role as the TeamsEntity bean that storage queries run on: the id, name and
 * description accessors delegate to one wrapped Role. RoleStorageManager returns that Role from
 * its queries and reads its id for counts and the maximum. setRole swaps the wrapped object, after
 * which all accessors use the new role.
 */
package com.eldanex.server.role.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Role;
import com.eldanex.server.common.entity.TeamsEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for Role concrete class.
 */
public class RoleEntity  implements TeamsEntity{
	
	private static final Log log = LogFactory.getLog(RoleEntity.class);
    
    private Role _role;

    /**
     * creates new instance
     */
    public RoleEntity() {
        super();
        // Starts with an empty Role so the property setters work without a prior setRole call.
        _role = new Role();
    }

    public Role getRole() {
        return _role;
    }

    
    public Long getId() {
        return _role.getId();
    }

    public String getName() {
        return _role.getName();
    }
    
    public String getDescription() {
        return _role.getDescription();
    }

   
    public void setRole(Role role){
        _role =  role;
    }
    public void setId(Long id) {
        _role.setId(id);
    }

    public void setName(String name) {
        _role.setName(name);
    }    
    public void setDescription(String description) {
        _role.setDescription(description);
    }

    public TeamsIdentifier getEntityId() {
        return null;
    }
}
