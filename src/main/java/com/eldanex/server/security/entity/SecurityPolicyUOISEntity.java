package com.eldanex.server.security.entity;

import com.eldanex.security.SecurityPolicyUOIS;

import org.apache.commons.lang.builder.HashCodeBuilder;

import evsara.common.engine.TeamsEngine;

/**
 * SecurityPolicyUOIS Entity
 * 
 * This class defines the mapping between a SecurityPolicyUOIS TeamsEngine class and a Security_Policy_UOIS table.
 * Convenience methods for retrieving the SecurityPolicyUOIS' properties are provided.
 * 
 * In essence, this class is a wrapper around the SecurityPolicyUOIS object.
 */
public class SecurityPolicyUOISEntity extends TeamsEngine {

    private SecurityPolicyUOIS securityPolicyUOI;

    public SecurityPolicyUOISEntity() {
    	
    }

    public SecurityPolicyUOIS getSecurityPolicyUOI() {
        return securityPolicyUOI;
    }

    public void setSecurityPolicyUOI(SecurityPolicyUOIS securityPolicyUOI) {
        this.securityPolicyUOI = securityPolicyUOI;
    }
    
    public Long getSecurityPolicyID() {
        return securityPolicyUOI.getSecPolicyId();
    }

    public String getUoiID() {
        return securityPolicyUOI.getUoiId();
    }

    /**
     * Two UOIS objects are equal if both have the same security_policy_id
     * and uoi_id column values.
     */
    public boolean equals(Object obj) {
        
        // The comparison is against another entity of this class, by the ids of the wrapped
        // SecurityPolicyUOIS objects.
        if(obj == this) {
            return true;
        } 
        
        if( !(obj instanceof SecurityPolicyUOISEntity) || obj == null) {
            return false;
        }
        
        // A missing policy id or uoi id makes the object equal to nothing but itself.
        if(securityPolicyUOI.getSecPolicyId() == null 
                    || securityPolicyUOI.getUoiId() == null) {
            return false;
        }
        
        SecurityPolicyUOIS other = ((SecurityPolicyUOISEntity)obj).getSecurityPolicyUOI();
        if(other != null && securityPolicyUOI.getSecPolicyId().equals(other.getSecPolicyId()) &&
                securityPolicyUOI.getUoiId().equals(other.getUoiId())) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public int hashCode() {
        
        // Hashes the same two fields equals compares; a null wrapped object throws here.
        HashCodeBuilder an = new HashCodeBuilder(27, 3);        
        return an.append(securityPolicyUOI.getSecPolicyId())
                 .append(securityPolicyUOI.getUoiId()).toHashCode();
    }

}
