/*
 * Holds one domain value tied to a domain, together with an active-from and active-to date pair,
 * as a plain serializable bean. The full constructor and the setters fill the same four fields.
 * toString renders them through reflection in the shared style, and clone gives a shallow copy.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.common.util.CommonToStringStyle;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

public class DomainValueValidatorEntity implements Serializable, Cloneable {
	// Fields

	private String _domainId;
	private String _domainValueId;
	/**
	 * Both dates are stored as given, and nothing here checks that activeFrom comes before
	 * activeTo or that either is non-null.
	 */
	private Date _activeFrom;
	private Date _activeTo;

	// Constructors

	/** default constructor */
	public DomainValueValidatorEntity() {
	}	
	
	/** full constructor */
	public DomainValueValidatorEntity(String domainId,String domainValueId,Date activeFrom,Date activeTo) {

		_domainId = domainId;
		_domainValueId = domainValueId;
		this._activeFrom = activeFrom;
		this._activeTo = activeTo;		
		
	}

	// Property accessors

	public String getDomainId() {
		return _domainId;
	}

	public void setDomainId(String domainId) {
		_domainId = domainId;
	}
	
	public String getDomainValueId() {
		return _domainValueId;
	}

	public void setDomainValueId(String domainValueId) {
		_domainValueId = domainValueId;
	}

	public Date getActiveFrom() {
		return _activeFrom;
	}

	public void setActiveFrom(Date activeFrom) {
		_activeFrom = activeFrom;
	}

	public Date getActiveTo() {
		return _activeTo;
	}

	public void setActiveTo(Date activeTo) {
		_activeTo = activeTo;
	}

	

		
	// True overrides

	/**
	 * Render the entity as a String
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				CommonToStringStyle.getStyle());
	}
	
	public Object clone() {
	    // Object.clone copies field references, so the copy shares the same Date instances, and
	    // changing one Date in place is seen by both entities.
	    try {
	        // call clone in Object.
	        return super.clone();
	    } catch (CloneNotSupportedException e) {
	        e.printStackTrace();
	        return null;
	    }
	}
}
