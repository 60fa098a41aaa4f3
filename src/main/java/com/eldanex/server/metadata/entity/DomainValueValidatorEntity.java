/*
 * Holds one validator record for a domain value: the domain id, the value id and the optional
 * dates between which the value is active. Identity rests on the two ids alone, so equals and
 * hashCode ignore the dates, and toString prints every field by reflection in the shared
 * CommonToStringStyle.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.common.util.CommonToStringStyle;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

public class DomainValueValidatorEntity implements Serializable, Cloneable {

    /**
     * The two ids form the key that equals and hashCode use; the dates may be null.
     */
    private String _domainId;
    private String _domainValueId;
    private Date _activeFrom;
    private Date _activeTo;
    
    public DomainValueValidatorEntity() {
    }
    
    public DomainValueValidatorEntity(String domainId,
            String domainValueId, Date activeFrom, Date activeTo) {
        _domainId = domainId;
        _domainValueId = domainValueId;
        this._activeFrom = activeFrom;
        this._activeTo = activeTo;
    }
   
    public String getDomainId() {
        return _domainId;
    }
    public void setDomainId(String domainId) {
        this._domainId = domainId;
    }
    public String getDomainValueId() {
        return _domainValueId;
    }
    public void setDomainValueId(String domainValueId) {
        this._domainValueId = domainValueId;
    }
    public Date getActiveFrom() {
        return _activeFrom;
    }
    public void setActiveFrom(Date activeFrom) {
        this._activeFrom = activeFrom;
    }
    public Date getActiveTo() {
        return _activeTo;
    }
    public void setActiveTo(Date activeTo) {
        this._activeTo = activeTo;
    }
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this,
                CommonToStringStyle.getStyle());
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same Date instances; because the
     * class implements Cloneable, the null-returning catch branch does not run.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            return null;
        }
    }

    /**
     * Equal only when the other object has exactly this class and both ids here are non-null and
     * equal to the other's, so an entity with a null id is not even equal to itself. Comparing
     * getClass rather than using instanceof keeps a subclass instance from equaling a base
     * instance.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if ((object != null) && (object.getClass() == this.getClass())) {
            DomainValueValidatorEntity domainvaluevalidatorentity = (DomainValueValidatorEntity)object;
            if (_domainId != null && _domainId.equals(domainvaluevalidatorentity.getDomainId()) && _domainValueId != null 
                    && _domainValueId.equals(domainvaluevalidatorentity.getDomainValueId())) {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Combines the same two ids that equals compares, counting null as 0, so equal entities get
     * equal hashes; ids "a" and "b" give 31*(31+97)+98 = 4066.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_domainId == null) ? 0 : _domainId.hashCode());
        result = prime * result + ((_domainValueId == null) ? 0 : _domainValueId.hashCode());
        return result;
    }
}
