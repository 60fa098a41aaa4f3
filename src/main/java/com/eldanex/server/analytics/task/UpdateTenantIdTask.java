/*
 * Replaces the product tenant id stored in OTMM_TENANT and, when it changes, resets analytics seed
 * state tied to the previous tenant. validateRequestAndParameters trims the requested id and
 * requires 1 to 40 characters. executeTask then reads the current id through RetrieveTenantIdTask
 * and compares the two. On a change, clearSeedAgentHistory deletes the old tenant's data agent
 * record, clears every event's seed date and resets configured metadata seed entries, and only
 * then does the native update run. The result is TRUE only when the update ran.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.analytics.AnalyticsMetadataField;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsDataAgentStorageManager;
import com.eldanex.server.analytics.entity.AnalyticsEventStorageManager;
import com.eldanex.server.analytics.entity.AnalyticsMetadataStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class UpdateTenantIdTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory.getLog(UpdateTenantIdTask.class);

	private String _tenantId;

	public UpdateTenantIdTask(final String theTenantId)
	{
		super();
		_tenantId = theTenantId;
	}

	@Override
	protected void validateRequestAndParameters(final TaskRequest theRequest, final SecuritySession theSession)
			throws BaseTeamsException
	{
		assertParameterNotNull("Product Tenant ID", _tenantId);

		// The trimmed value is stored back, so executeTask compares and writes the trimmed id; for
		// example " T1 " becomes "T1", and the length checks apply to that.
		_tenantId = _tenantId.trim();
		assertParameter("Product TenantID", _tenantId.length() > 0, "Cannot be empty string.");
		assertParameter("Product TenantID", _tenantId.length() <= 40, "Tenant ID limited to 40 characters.");

	}

	@Override
	protected TaskResult<Boolean> executeTask(final TaskRequest theRequest, final SecuritySession theSession)
			throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. UpdateTenantIdTask");

		// The statement has no WHERE clause, so every row in OTMM_TENANT receives the new id.
		String queryString = new String("UPDATE OTMM_TENANT SET TENANT_ID= ?");
		Session hibernateSession = theRequest.getStorageContext().getHibernateSession();

		boolean updatedValue = false;
		try
		{
			String xstgTenantId = getTenantId(theRequest, theSession);
			// Exact, case-sensitive comparison: a stored "T1" and a requested "T1" skip all work
			// and return FALSE, while "t1" counts as a change.
			if (xstgTenantId == null || xstgTenantId.compareTo(_tenantId) != 0)
			{

				// The seed reset runs before the update; if it throws, the exception leaves
				// executeTask before the tenant row is changed.
				clearSeedAgentHistory(xstgTenantId, theRequest);
				
				Query query = hibernateSession.createSQLQuery(queryString);
				// a native query's ? is bound from 1 (Hibernate 5.3)
				query.setString(1, _tenantId);
				query.executeUpdate();

				updatedValue = true;
			}

		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Failed SQL: " + queryString, e);
		}

		TaskResult<Boolean> result = ContainerUtils.createTaskResult(Boolean.valueOf(updatedValue));

		log.trace("<<<ExecuteTask. UpdateTenantIdTask");

		return result;

	}

	private String getTenantId(final TaskRequest theRequest, final SecuritySession theSession)
			throws BaseTeamsException
	{
		RetrieveTenantIdTask task = new RetrieveTenantIdTask();
		TaskResult<String> result = task.execute(theRequest, theSession);
		return result.getResultObject();
	}
	
	private void clearSeedAgentHistory(String xstgTenantId, TaskRequest request) throws BaseTeamsException
	{
		List<String> tenantList = new ArrayList<String>();
		tenantList.add(xstgTenantId);
		
		try
		{
			AnalyticsDataAgentInfo info =  AnalyticsDataAgentStorageManager.getInstance().findById(
					xstgTenantId, request.getStorageContext());
			// The delete runs only when a record keyed by the old id exists; a failure in the
			// lookup or delete is logged and swallowed, so the event and metadata resets still
			// run.
			if (info != null)
			{
				 AnalyticsDataAgentStorageManager.getInstance().deleteByKey(tenantList, 
							request.getStorageContext());
			}
		}
		catch (BaseTeamsException bte)
		{
			log.warn("Error clearing Seed Agent history. " + bte.getMessage());
			log.debug("Error clearing Seed Agent history. " + bte);
		}
		

		List<AnalyticsEvent> eventList = AnalyticsEventStorageManager.getInstance().retrieveAll(
				request.getStorageContext());

		// All stored events are saved back, including those whose seed date was already null.
		for (AnalyticsEvent event : eventList)
		{
			if (event.getSeedDate() != null)
			{
				event.setSeedDate(null);
			}
		}
		AnalyticsEventStorageManager.getInstance().saveOrUpdateList(eventList, request.getStorageContext());

		resetMetadata(request);

	}

	private void resetMetadata(TaskRequest request) throws BaseTeamsException
	{
		List<AnalyticsMetadataField> fieldList = AnalyticsMetadataStorageManager.getInstance()
				.retrieveConfiguredAnalyticsMetadataFields(request.getStorageContext());

		// Collects the ids of every configured field so resetMetadataSeedInfoEntries resets them
		// in one call.
		List<String> fieldIds = new ArrayList<String>();
		for (AnalyticsMetadataField field : fieldList)
		{
			fieldIds.add(field.getFieldId());
		}

		AnalyticsMetadataStorageManager.getInstance()
				.resetMetadataSeedInfoEntries(fieldIds, request.getStorageContext());
	}
}
