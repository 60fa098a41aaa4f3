/*
 * Applies a list of lookup domains to storage and reports which stored domains the list left out.
 * Each incoming domain is matched by its id against every stored domain. An unmatched one is
 * inserted, and a matched one is updated only if a compared field differs. Unless a system setting
 * turns it off, the domain's values are then saved. Each write is flushed straight away, so a
 * Hibernate failure is reported for that domain as a BaseTeamsException. Stored domains that are
 * not in the list are returned, not deleted, and the local domain cache is cleared after a
 * successful run.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.DomainValueValidationStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class SaveOrUpdateLookupDomainsTask extends
		TeamsTask<List<LookupDomain>>
{
	private static final Log log = LogFactory.getLog(SaveOrUpdateLookupDomainsTask.class);
	private boolean _loadDomainValues = false;
	private boolean _includeValuesForCustomDomainManagers = false;

	/**
	 * Set only by the list constructor. validateRequestAndParameters rejects the task while this
	 * is null.
	 */
	private List<LookupDomain> _lookupDomains = null;

	
	/**
	 * With this constructor _lookupDomains stays null, so the task is refused as having no domain
	 * list before anything is saved.
	 */
	public SaveOrUpdateLookupDomainsTask(boolean includeValuesForCustomDomainManagers, boolean loadDomainValues)
	{
		_includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
		_loadDomainValues = loadDomainValues;		
	}
	
	
	/**
	 * The list is kept as given, and its LookupDomain objects are changed in place during
	 * execution, since blank or conflicting fields are set to null.
	 */
	public SaveOrUpdateLookupDomainsTask(List<LookupDomain> lookupDomains)
	{
		_lookupDomains = lookupDomains;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		assertParameterNotNull("lookupDomains", _lookupDomains);
	}

	/**
	 * Leftover entities are mapped back to their LookupDomain objects. For example, stored A, B, C
	 * and input A, D: D is inserted, A is updated if it changed, and the result is [B, C]. If
	 * processing throws, the cache is not cleared.
	 */
	@Override
	protected TaskResult<List<LookupDomain>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>SaveOrUpdateLookupDomainsTask loadDomainValues "+_loadDomainValues);
		StorageContext sc = request.getStorageContext();
		// The storage context's Hibernate session is passed along, so every insert and update goes
		// through that one session.
		Collection<MetadataFieldDomainEntity> domainsToDelete = processLookupDomainsAddAndUpdate(_lookupDomains.toArray(new LookupDomain[_lookupDomains.size()]),sc,sc.getHibernateSession());
		TaskResult<List<LookupDomain>> result = new TaskResult<List<LookupDomain>>();
		
		List<LookupDomain> deletable = new ArrayList<LookupDomain>();
		for(MetadataFieldDomainEntity domainEntity : domainsToDelete)
		{
			deletable.add(domainEntity.getDomain());
		}
		result.setResultObject(deletable);
		MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
		
		log.info("<<<SaveOrUpdateLookupDomainsTask : saved domains and cleared domain cache. deletable size "+deletable.size());
		
		return result;
	}
	
	
	
	/**
	 * existingDomainsMap starts as every stored domain, keyed by id. Each matched id is removed
	 * from it, so whatever remains at the end was absent from the input. An id repeated in the
	 * input finds no entry the second time and takes the new-domain branch.
	 */
	private Collection<MetadataFieldDomainEntity> processLookupDomainsAddAndUpdate(LookupDomain[] lookupDomainsToApply, StorageContext storageContext, Session hibernateSession) throws BaseTeamsException
	{

		List<MetadataValidationMessage> errorMessages = new ArrayList<MetadataValidationMessage>();
		
		//get all the current domains from the DB		
		Map<TeamsIdentifier,MetadataFieldDomainEntity> existingDomainsMap = MetadataFieldDomainEntityStorageManager.getInstance().retrieveAllDomains(storageContext);
		
		// The setting defaults to "N". After trimming, only "Y" in any case turns off saving
		// domain values: " y " becomes "y" and disables it, while "N" or any other text keeps it
		// on.
		String EXCLUDE_DOMAIN_VALUES_VALIDATION_APPLY = SystemSettingTaskHelper.
				getSystemSetting("WEB", "ADMIN", "EXCLUDE_DOMAIN_VALUES_VALIDATION_APPLY", "N").trim();
		boolean allowSavingDomainValuesWithValidations = (EXCLUDE_DOMAIN_VALUES_VALIDATION_APPLY.equalsIgnoreCase("Y")?false:true);
		

		for (LookupDomain lookupDomain : lookupDomainsToApply)
		{
			MetadataFieldDomainEntity existingDomainEntity = existingDomainsMap.get(lookupDomain.getDomainId());
			if (existingDomainEntity == null)
			{
				//its a new one
				//add it to the DB
				MetadataFieldDomainEntity newDomainEntity = new MetadataFieldDomainEntity();
				newDomainEntity.setDomain(lookupDomain);
				// The entity id is the string form of the domain id, the same id used for the map
				// lookup.
				newDomainEntity.setId(lookupDomain.getDomainId().asString());
				
				// Blank is turned into null first so that the next check does not treat a value
				// like "  " as a real class. Without this step, the blank class would also wipe
				// the query fields.
				if(lookupDomain.getImplementationClass() != null && lookupDomain.getImplementationClass().trim().length() == 0)
				{//force this to null if its blank
					lookupDomain.setImplementationClass(null);
					newDomainEntity.setDomainManager(null);
				}
				
				//do not allow this type of garbage in the DB
				if(lookupDomain.getImplementationClass() != null && lookupDomain.getImplementationClass().length() > 0)
				{
					lookupDomain.setQuery(null);
					lookupDomain.setQueryTableName(null);
					lookupDomain.setQueryJoinColumnName(null);
					lookupDomain.setQueryDisplayColumnName(null);
					lookupDomain.setQuerySortColumnName(null);
				}
				
				//do not allow this type of garbage in the DB
				if(lookupDomain.getQuerySortColumnName() != null && lookupDomain.getQuerySortColumnName().length() == 0)
				{
					lookupDomain.setQuerySortColumnName(null);
				}
				
				if (log.isDebugEnabled())
				{
					log.debug("Adding new domain, ID = "
							+ lookupDomain.getDomainId());
				}
				try
				{
					// Flushing here makes constraint errors appear now, tied to this domain's id,
					// instead of at a later commit.
					hibernateSession.saveOrUpdate(newDomainEntity);
					hibernateSession.flush(); 
				} catch (HibernateException hex)
				{
					Object[] args = 
					{ lookupDomain.getDomainId().asString() };

					addValidationMessage(
							1160,
							MetadataValidationMessage.Severity.ERROR, args,
							errorMessages);

					StringBuffer errorMessage = new StringBuffer();

					errorMessage.append(getValidationMessageText(
							1160,
							MetadataValidationMessage.Severity.ERROR, args));

					// The cause's message is appended when there is one, giving "text:  cause" as
					// the exception detail.
					if (hex.getCause() != null)
					{
						errorMessage.append(":  ");
						errorMessage.append(hex.getCause().getMessage());
					}

					String msgId = "message.error.metadata.admin.domain.add";
					// logException returns the exception it is given, and throwing it ends the
					// loop at this domain.
					throw LogUtils.logException(new BaseTeamsException(msgId,
							errorMessage.toString(), hex));
				}// end catch (HibernateException hex)
			} else
			{
				//its an existing domain... check to see if it has changed
				if(lookupDomainsDiffer(existingDomainEntity.getDomain(),lookupDomain))
				{
					//update it
					if (log.isDebugEnabled())
					{
						log.debug("Updating domain, ID = "
								+ lookupDomain.getDomainId());
					}
					
					// This applies the same blank-class and query-clearing rules as an insert, but
					// only when a compared field has changed.
					if(lookupDomain.getImplementationClass() != null && lookupDomain.getImplementationClass().trim().length() == 0)
					{//force this to null if its blank
						lookupDomain.setImplementationClass(null);
						existingDomainEntity.setDomainManager(null);
					}
					
					//do not allow this type of garbage in the DB
					if(lookupDomain.getImplementationClass() != null && lookupDomain.getImplementationClass().length() > 0)
					{
						lookupDomain.setQuery(null);
						lookupDomain.setQueryTableName(null);
						lookupDomain.setQueryJoinColumnName(null);
						lookupDomain.setQueryDisplayColumnName(null);
						lookupDomain.setQuerySortColumnName(null);
					}
					
					// The entity takes the incoming LookupDomain object itself, and update plus
					// flush write it at once.
					try
					{
						//copy the changes from the UI to the Entity
						existingDomainEntity.setDomain(lookupDomain);
						hibernateSession.update(existingDomainEntity);
						hibernateSession.flush(); 
					} // end try
					catch (HibernateException hex)
					{
						Object[] args = 
						{ lookupDomain.getDomainId().asString() };

						addValidationMessage(
								1161,
								MetadataValidationMessage.Severity.ERROR, args,
								errorMessages);

						StringBuffer errorMessage = new StringBuffer();

						errorMessage
								.append(getValidationMessageText(
										1161,
										MetadataValidationMessage.Severity.ERROR,
										args));

						if (hex.getCause() != null)
						{
							errorMessage.append(":  ");
							errorMessage.append(hex.getCause().getMessage());
						}

						String msgId = "message.error.metadata.admin.domain.update";
						throw LogUtils.logException(new BaseTeamsException(
								msgId, errorMessage.toString(), hex));

					} // end catch (HibernateException hex)
				}
				//remove the existing entity from the collection so we can keep track of those which were not included in the list
				existingDomainsMap.remove(lookupDomain.getDomainId());
			}
			//save the domain values unless the system setting excludes them
			if(allowSavingDomainValuesWithValidations){
				// Runs for new and existing domains alike, including unchanged ones, whenever the
				// setting allows it.
				DomainValueValidationStorageManager.getInstance().saveOrUpdateDomainValues(lookupDomain,hibernateSession);
			}
			log.debug("...In processLookupDomainsAddAndUpdate "+
					allowSavingDomainValuesWithValidations+" DomainId "+lookupDomain.getDomainId()+" Query: "+lookupDomain.getQuery());
		}// end for()
		//return everything left over in the collection
		return existingDomainsMap.values();
	}


	/**
	 * Eight string fields and the cacheable flag are compared, and any single difference means the
	 * domain is updated. A change only in a field outside this list is not written.
	 */
	private boolean lookupDomainsDiffer(
			LookupDomain lookupDomain1, LookupDomain lookupDomain2)
	{
		boolean domainsDiffer = false;
		if( stringHasChanged(lookupDomain1.getDatatype(),lookupDomain2.getDatatype()) ||
				stringHasChanged(lookupDomain1.getImplementationClass(),lookupDomain2.getImplementationClass()) ||
				stringHasChanged(lookupDomain1.getName(),lookupDomain2.getName()) || 
				stringHasChanged(lookupDomain1.getQuery(),lookupDomain2.getQuery()) || 
				stringHasChanged(lookupDomain1.getQueryDisplayColumnName(),lookupDomain2.getQueryDisplayColumnName()) || 
				stringHasChanged(lookupDomain1.getQueryJoinColumnName(),lookupDomain2.getQueryJoinColumnName()) || 
				stringHasChanged(lookupDomain1.getQuerySortColumnName(),lookupDomain2.getQuerySortColumnName()) || 
				stringHasChanged(lookupDomain1.getQueryTableName(),lookupDomain2.getQueryTableName()) || 
				lookupDomain1.isCacheable() != lookupDomain2.isCacheable())
		{
			domainsDiffer = true;
		}
		
		return domainsDiffer;
	}


	/**
	 * Both null counts as unchanged. Null against "x", "x" against null, and "" against null all
	 * count as changed. The comparison is case-sensitive, so "a" against "A" is also a change.
	 */
	private boolean stringHasChanged(
			String first, String second)
	{
		if((first == null && second != null) ||
				(first != null && first.equals(second) == false))
		{
			return true;
		}
		return false;
	}


	/**
	 * The message text is looked up with the id as a string key, so 1160 becomes "1160". The args
	 * become message parameters only when they are not null.
	 */
	private void addValidationMessage(int messageId,
			MetadataValidationMessage.Severity severity, Object[] args,
			List<MetadataValidationMessage> messages)
	{
		MetadataValidationMessage message = new MetadataValidationMessage(
				messageId,
				MetadataValidationMessage.getString(messageId + ""), severity);
		if (args != null)
		{
			message.setMessageParams(args);
		}
		messages.add(message);
		return;
	}

	/**
	 * This builds the message the same way as addValidationMessage but does not collect it; it
	 * returns the formatted description with the args applied.
	 */
	private String getValidationMessageText(int messageId,
			MetadataValidationMessage.Severity severity, Object[] args)
	{
		MetadataValidationMessage message = new MetadataValidationMessage(
				messageId,
				MetadataValidationMessage.getString(messageId + ""), severity);
		if (args != null)
		{
			message.setMessageParams(args);
		}

		return message.getFormattedDescription();
	}

}
