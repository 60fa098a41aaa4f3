/*
 * Builds a map from content manager id to ContentManagerInfo, for one manager when an id is set,
 * otherwise for every manager in storage. Each stored entity is copied into a ContentManagerInfo.
 * Its attribute map is replaced with a case-insensitive copy, so callers can look up attributes
 * without regard to case. The map keeps the order in which the storage manager returned the
 * entities.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntity;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveContentManagerInfoMapTask extends TeamsTask<Map<TeamsIdentifier, ContentManagerInfo>>
{
	private static final Log log = LogFactory.getLog(RetrieveContentManagerInfoMapTask.class);

	/**
	 * Optional filter: when null, executeTask returns every content manager.
	 */
	private TeamsIdentifier _contentManagerId;

	/**
	 * No-argument form leaves the id null, which means "all managers" unless setContentManagerId
	 * is called first.
	 */
	public RetrieveContentManagerInfoMapTask() {}
	public RetrieveContentManagerInfoMapTask(TeamsIdentifier contentManagerId)
	{
		setContentManagerId(contentManagerId);
	}

    /**
     * No parameters are required, since both a null and a set manager id are valid.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    protected TaskResult<Map<TeamsIdentifier, ContentManagerInfo>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");

		List<ContentManagerEntity> entityList = new ArrayList<ContentManagerEntity>();
		
		TaskResult<Map<TeamsIdentifier, ContentManagerInfo>> result = new TaskResult<Map<TeamsIdentifier, ContentManagerInfo>>();
		Map<TeamsIdentifier, ContentManagerInfo> cmInfoMap = new LinkedHashMap<TeamsIdentifier, ContentManagerInfo>();
		
		// With an id, the list holds exactly the one entity looked up by that id, whatever the
		// lookup returned.
		if(getContentManagerId() != null)
		{
			ContentManagerEntity contentManagerEntity = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityById(getContentManagerId(), request.getStorageContext());
			entityList.add(contentManagerEntity);
		}
		else
		{
			//Get all of them.
			entityList = ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityList(request.getStorageContext());
		}

		for(ContentManagerEntity entity: entityList)
		{
			// A null storage type becomes a null value in the info, while the storage provider is
			// read without a null check.
			ContentManagerInfo info =  new ContentManagerInfo(entity.getEntityId(),
													entity.getEldanexContentManagerClassname(),
													entity.getName(),
													entity.getStorageRoot(),
													entity.isSystemContentManager(),
													entity.getStorageProvider().getContentStorageProvider(),
													entity.getStorageType()!=null?entity.getStorageType().getContentStorageType():null,
													entity.getAttributesMap());

			if(log.isDebugEnabled())
				log.debug(info);

			// Infos without attributes keep a null map rather than an empty one.
			if(info.getAttributeMap() != null)
			{
				//TreeMap with String.CASE_INSENSITIVE_ORDER gives case-insensitive attribute keys
				Map<String, String> hashMapAttributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				// Copying into the TreeMap folds keys that differ only in case. For example,
				// "Root" and "root" end up as a single entry holding whichever value was copied
				// last.
				for(Iterator<Entry<String, String>> attrEntries = info.getAttributeMap().entrySet().iterator(); attrEntries.hasNext();)
				{
					Entry<String, String> entry = attrEntries.next();
					hashMapAttributes.put(entry.getKey(), entry.getValue());
				}

				//Attributes will now be a case-insensitive map for lookups of all type of attributes.
				info.setAttributeMap(hashMapAttributes);
			}

			// Keyed by manager id in list order; if two entities shared an id, the later one would
			// replace the earlier one.
			cmInfoMap.put(info.getId(), info);
		}
		result.setResultObject(cmInfoMap);

		log.trace("<<<ExecuteTask");

		return result;
	}

	public TeamsIdentifier getContentManagerId()
	{
		return _contentManagerId;
	}
	public void setContentManagerId(TeamsIdentifier contentManagerId)
	{
		_contentManagerId = contentManagerId;
	}
}
