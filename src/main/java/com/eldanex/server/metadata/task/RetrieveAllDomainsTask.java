/*
 * Builds a map from each metadata domain id to its LookupDomain. executeTask reads all domain
 * entities, keyed by id, from MetadataFieldDomainEntityStorageManager. It then walks those keys
 * and stores each entity's getDomain() value under the same id in a new map, which becomes the raw
 * task result.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves all metadata domains.
 *
 */
public final class RetrieveAllDomainsTask
		extends TeamsTask
{
	private static final Log log = LogFactory.getLog(RetrieveAllDomainsTask.class);

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
	{ /* intentionally empty */
	}

	protected TaskResult executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		// Checked once so that the debug message is only issued when debug output is on.
		boolean debug = log.isDebugEnabled();

		if (debug) {
			log.debug("Loading all lookup domains ");
		}

		// A HashMap, so callers must not rely on the order of the returned domains.
		Map<TeamsIdentifier, LookupDomain> lookupDomainMap
				= new HashMap<TeamsIdentifier, LookupDomain>();

		Map<TeamsIdentifier, MetadataFieldDomainEntity> domainMap
				= MetadataFieldDomainEntityStorageManager.getInstance().
				retrieveAllDomains(request.getStorageContext());

		Set<TeamsIdentifier> domainIds = domainMap.keySet();
		// Each key of the source map is visited once, so the result holds one entry per stored
		// domain id.
		for (TeamsIdentifier domainId : domainIds) {
			lookupDomainMap.put(domainId, domainMap.get(domainId).getDomain());
		}

		TaskResult result = new TaskResult();
		result.setResultObject(lookupDomainMap);

		log.trace("<<executeTask()");
		return result;
	}
}
