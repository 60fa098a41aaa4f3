/*
 * Gives clients one shared facade over the remote metadata service. Each public method first
 * resolves the remote MetadataBean through EjbJndiUtil, then forwards its arguments and the
 * caller's security session. It returns the result and lets a BaseTeamsException from the lookup
 * or the call pass straight out.
 */
package com.eldanex.metadata.services;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.interfaces.MetadataService;
import com.eldanex.security.SecuritySession;

/**
 * Client facade of the metadata service: looks MetadataBean up through JNDI and calls it.
 */
public class MetadataServices {

	/**
	 * Created on first use by getInstance; the instance holds no state of its own.
	 */
	private static MetadataServices instance;

	private MetadataServices() {
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance.
	 */
	public static synchronized MetadataServices getInstance() {
		if (instance == null) {
			instance = new MetadataServices();
		}
		return instance;
	}

	private MetadataService getService() throws BaseTeamsException {
		// The lookup runs on every call; this class keeps no cached reference.
		return EjbJndiUtil.lookupRemote("MetadataBean", MetadataService.class);
	}

	public MetadataModel[] retrieveAllModels(SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAllModels(session);
	}

	public MetadataModel retrieveModelById(TeamsIdentifier modelId, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveModelById(modelId, session);
	}

	public MetadataTable[] retrieveAllTables(SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAllTables(session);
	}

	/** Every metadata field defined in the system (with its table and column names). */
	public MetadataField[] retrieveAllFields(SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAllFields(session);
	}

	public LookupDomain retrieveDomainById(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveDomainById(domainId, session);
	}

	public List<DomainValue> retrieveAllValidDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveAllValidDomainValuesForDomain(domainId, session);
	}

	/** One cascading group (with its values as asked); null when there is no group with the id. */
	public CascadingGroup retrieveCascadingGroupById(TeamsIdentifier groupId, boolean loadValues,
			boolean loadValuesFromExternalDataSource, SecuritySession session) throws BaseTeamsException {
		// Wraps the single id in a one-element list for the bulk lookup, then picks its entry out
		// of the returned map by that same id; a null map and an absent key both give null.
		Map<TeamsIdentifier, CascadingGroup> groups = getService().retrieveCascadingGroupByIds(
				Collections.singletonList(groupId), loadValues, loadValuesFromExternalDataSource, session);
		return groups == null ? null : groups.get(groupId);
	}
}
