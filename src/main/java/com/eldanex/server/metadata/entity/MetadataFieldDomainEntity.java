package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.server.metadata.MetadataDomainManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a LookupDomain and copies the id and attributes into it as they are set.
 */
public class MetadataFieldDomainEntity {
	private static final Log log = LogFactory.getLog(MetadataFieldDomainEntity.class);
	private String _id;
	private MetadataDomainManager _domainManager;
	private LookupDomain _domain;
	private Map<String, String> _attributes;

	public MetadataFieldDomainEntity() {
		super();
	}

	public LookupDomain getDomain() {
		return _domain;
	}

	public void setDomain(LookupDomain domain) {
		_domain = domain;
	}

	public MetadataDomainManager getDomainManager() {
		return _domainManager;
	}

	public void setDomainManager(MetadataDomainManager domainManager) {
		_domainManager = domainManager;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
		if (_domain != null) { // can be null if set prior to domain
			_domain.setDomainId(new TeamsIdentifier(id));
		}
	}

	public Map<String, String> getAttributes() {
		return _attributes;
	}

	/**
	 * Stores the attributes and hands a copy of them to the domain, or null when there are none.
	 */
	public void setAttributes(Map<String, String> attributes) {
		if (attributes == null) {
			log.debug("No attributes");
		} else {
			log.debug("Setting attributes to " + attributes + ":" + attributes.getClass().getName());
		}
		_attributes = attributes;
		if (_domain == null) { // can be null if set prior to domain
			return;
		}
		if (attributes == null || attributes.isEmpty()) {
			_domain.setAttributes(null);
		} else {
			_domain.setAttributes(new HashMap<String, String>(attributes));
		}
	}

}
