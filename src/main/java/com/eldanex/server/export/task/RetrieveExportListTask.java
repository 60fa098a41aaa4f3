/*
 * Loads export lists, either by a set of ids (optionally with a lock flag) or by owning user, and
 * hides public lists whose assets the caller cannot collect. System administrators skip the
 * filter. For everyone else, each public list is run through CollectExportListAssetsTask, and a
 * failure or an exception drops the list. Private lists always pass through unchecked. Extra
 * execution options are pushed onto the request for the filtering pass and removed afterwards,
 * even on error.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskExecutionOptions;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.entity.ExportListStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves exportList
 * 
 * 
 */
public class RetrieveExportListTask extends BaseExportListTask{

	private static final Log log = LogFactory.getLog(RetrieveExportListTask.class);
	
	/**
	 * Chooses which storage lookup executeTask uses: true selects retrieval by id, false selects
	 * retrieval by user.
	 */
	private boolean _byIdFlag = true;
	private TeamsNumberIdentifier[]  _exportListIds = null;
	private Boolean _lockFlag = null;
	
	private UserIdentifier  _userId = null;
	
	
	/**
	 * Constructor. 
	 */
	public RetrieveExportListTask(TeamsNumberIdentifier[] exportListIds, Boolean lockFlag)
	{
		super();
		_exportListIds = exportListIds;
		_lockFlag = lockFlag;
		_byIdFlag = true;
	}
	/**
	 * Constructor. 
	 */
	public RetrieveExportListTask(UserIdentifier userId)
	{
		super();
		_userId = userId;
		_byIdFlag = false;
	}
	
    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}
	
	@Override
	protected TaskResult<ExportList[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>Execute");
		
		ExportList[] resultArray = null;
		
		if(_byIdFlag){
			resultArray = ExportListStorageManager.getInstance()
				.retrieveExportListById(_exportListIds, _lockFlag, request.getStorageContext(), session);
		}
		else{
			resultArray = ExportListStorageManager.getInstance()
			.retrieveExportListByUser(_userId, request.getStorageContext(), session);
		}
		// A null or empty result is returned as is. For example, for a non-administrator, three
		// lists of which one is private and one public list fails collection come back as two
		// lists.
		if (resultArray!=null && resultArray.length>0 && !session.isSystemAdministrator())
		{
			resultArray = filterOutInaccessibleLists(resultArray, request, session);
		}
		
		TaskResult<ExportList[]> taskResult = new TaskResult<ExportList[]>();
		taskResult.setResultObject(resultArray);
		
		log.trace("<<<Execute");
		return taskResult;
	}
	
	/**
	 * Verify whether the export lists is accessible for the user.
	 * <p>
	 * Checking for accessibility means is there enough permissions to get all the assets.
	 */
	private ExportList[] filterOutInaccessibleLists(ExportList[] resultArray, TaskRequest request, SecuritySession session)
	{
		log.trace(">>filterOutInaccessibleLists()");
		
		// Sized to the input because the result can only shrink.
		List<ExportList> list = new ArrayList<ExportList>(resultArray.length);
		
		boolean debug = log.isDebugEnabled();
		
		ExportList el;
		// One collection task is reused for all lists; its export data and list are reset per
		// iteration below.
		CollectExportListAssetsTask collectAssetsTask = new CollectExportListAssetsTask();
		collectAssetsTask.setIncludeSearches(false);
		
		ExportRequest req = new ExportRequest();
		// An empty ExportRequest is supplied as preferences, so collection runs with default
		// settings.
		collectAssetsTask.setPreferences(req);
		
		//
		// TODO optimise checking by collecting all assets for all lists
		// that need to be checked
		//
		request.addExecutionOptions(new TaskExecutionOptions(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING,
			request.isPermissionsCheckingSuppressed(), request.isEventSendingSuppressed())); 
		try
		{
			for (int i = 0; i < resultArray.length; i++)
			{
				el = resultArray[i];
				
				if (debug)
				{
					log.debug("Examing export list " + el.getName() + '(' + el.getId() + ')');
				}
				
				boolean addList = true;
				
				// Private lists are kept without any asset check.
				if (!el.isPublic())
				{
					log.debug("Ignoring check of private export list");
				}
				else
				{
					// collect the assets of each public export list
					ExportJobData exportData = new ExportJobData();
					// A fresh ExportJobData per list keeps assets collected for one list from
					// leaking into the next list's check.
					collectAssetsTask.setExportTaskData(exportData);
					
					collectAssetsTask.setExportList(el);
					
					try
					{
						// An unsuccessful result, as well as an exception, removes the list; the
						// two differ only in how they are logged.
						if (!collectAssetsTask.execute(request, session).isResultSuccessful())
						{
							if (debug)
								log.debug("Filtered out export list " + el.getName() + '(' + el.getId() + ')');
							
							addList = false;
						}
					}
					catch (BaseTeamsException bte)
					{
						// particular error happened for this list
						if (log.isInfoEnabled())
							log.info("The assets for export list " + el.getId() + " could not be retrieved by " 
								+ session.getLoginName() + ": " + bte.getDebugMessage());
						
						addList = false;
					}
				}
				
				if (addList)
					list.add(el);
			}
		}
		finally
		{
			// Pops the options added above so that the caller's request is restored whether the
			// loop completes or throws.
			request.removeExecutionOptions();
		}
		
		log.trace("<<filterOutInaccessibleLists()");
		return list.toArray(new ExportList[list.size()]);
	}
}
