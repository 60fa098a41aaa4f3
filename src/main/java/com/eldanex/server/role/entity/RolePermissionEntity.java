/*
 * Stores a RolePermission as three string bean properties: the role id as decimal text, the token
 * id, and a Y/N permission flag. Setters convert the strings into the wrapped object's identifier
 * and boolean types, and getters convert them back, so a value read and written again keeps its
 * meaning. RoleStorageManager queries and groups these entities by groupId. Equality and hashing
 * are defined over the three string forms.
 */
package com.eldanex.server.role.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.RestrictedFunctionalityTokenIdentifier;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.role.RolePermission;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a wrapper of the RolePermission class, exposing its
 * values as bean properties of strings.
 */
public class RolePermissionEntity implements TeamsEntity, Serializable {
    
    private static final Log log = LogFactory.getLog(RolePermissionEntity.class);
    
    private RolePermission _rolePermission;

    /**
     * creates a new instance of the wrapper.
     */
    public RolePermissionEntity() {
        super();
        _rolePermission = new RolePermission();
    }
        
    public void setGroupId(String groupId) {
        // Parses the string as a Long; non-numeric or null input throws NumberFormatException.
        _rolePermission.setRoleId( new RoleIdentifier(new Long(groupId)));
    }
    
    public void setRft(String rft) {
        RestrictedFunctionalityTokenIdentifier rftId = new RestrictedFunctionalityTokenIdentifier(rft);
        _rolePermission.setRft( rftId );
        log.debug("RPE: set rft " + rft + " to " + rftId.getId());
    }
    
    public void setHasPermission(String hasPermission) {
        // Only "Y" in either case sets true; "N", null or any other text sets false.
        _rolePermission.setHasPermission( boolFromYN( hasPermission ) );
    }
    
    public RolePermission getRolePermission(){
        return _rolePermission;
    }

    public String getGroupId() {
        if (_rolePermission.getRoleId() == null )
            return null;
        // Returns the Long's decimal text, the form RoleStorageManager compares and later parses
        // back.
        return _rolePermission.getRoleId().getTeamsNumberId().toString();
    }
    
    public String getRft() {
        if (_rolePermission.getRft() == null )
            return null;
        return _rolePermission.getRft().getId();
    }
    
    public String getHasPermission() {
        return ynFromBool( _rolePermission.hasPermission() );
    }

    private String ynFromBool(boolean b) {
        return (b)?"Y":"N";
    }
    
    private boolean boolFromYN(String s) {
        // Calling equalsIgnoreCase on the literal makes this null-safe, so null maps to false.
        return "Y".equalsIgnoreCase( s );
    }
    
    public TeamsIdentifier getEntityId() {
        return null;
    }
    
    public int hashCode() {
        // Hashes the same three string values that equals compares, so equal entities get equal
        // hash codes.
        return new HashCodeBuilder(49, 9).
            append(getGroupId()).
            append(getRft()).
            append(getHasPermission()).
            toHashCode();
    }

    public boolean equals(Object obj) {
       if (!(obj instanceof RolePermissionEntity))
           return false;
       RolePermissionEntity other = (RolePermissionEntity)obj;
       // getHasPermission returns only the interned literals "Y" or "N", so == compares them
       // correctly; an entity whose group id or rft is null is equal to no entity.
       return (
               other.getGroupId() != null &&
               other.getGroupId().equals( getGroupId() ) &&
               other.getRft() != null && 
               other.getRft().equals( getRft() ) &&
               other.getHasPermission() == getHasPermission() );
    }

    
    
}
