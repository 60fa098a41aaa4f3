package com.eldanex.server.content.task;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.AsyncContentData;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentResult;
import com.eldanex.content.ContentStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.EldanexAsyncContentManager;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.entity.ContentManagerEntity;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will determine the whether the content for the content objects
 * reference in the specified ContentResults is available
 */
public class CheckAsyncContentStatusTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(CheckAsyncContentStatusTask.class);

    private List<ContentResult> _contentToCheck;
    /**
     * Defaults to stopping at the first unavailable object; see setOnlyCheckForCompletion.
     */
    private boolean _onlyCheckForCompletion = true;

    public CheckAsyncContentStatusTask(List<ContentResult> contentToCheck)
    {
        _contentToCheck = contentToCheck;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // Starts true so that an empty list, or one holding only results without async data,
        // reports complete.
        boolean complete = true;

        //the content manager entity and plugin resources are shared by all iterations below
        ContentManagerEntity contentMgrEntity = null;

        ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);

        BulkProcessingResult bulkResult = new BulkProcessingResult();
        Map<ContentResult,BaseTeamsException> failedContentMap = new HashMap<ContentResult,BaseTeamsException>();

        boolean debug = log.isDebugEnabled();

        // Every entry is dereferenced, so the list must not contain null elements.
        for(ContentResult cr : _contentToCheck)
        {
            if(cr.getAsyncContentData() == null)
            {
                // Results without async data count as neither complete nor incomplete and are left
                // out of the completion check.
                continue;
            }

            AsyncContentData acd = cr.getAsyncContentData();

            //check to see if we have already determined that the content is available
            if(acd.getContentStatus() != null &&
                acd.getContentStatus().isContentAvailable() == true)
            {
                if(debug == true)
                {
                    log.debug("Content object " + cr.getContentId() + " is available");
                }

                // Already-available objects are neither queried nor saved again.
                continue;
            }


            // The entity is cached and reloaded only when the content manager id changes, so
            // consecutive results that share a manager cost a single lookup.
            if(contentMgrEntity == null ||
               contentMgrEntity.getEntityId().equalsId(acd.getContentManagerId()) == false)
            {
                contentMgrEntity = ContentManagerEntityStorageManager.getInstance().
                    retrieveContentManagerEntityWithId(acd.getContentManagerId(), request.getStorageContext());
            }

            //check the status
            boolean contentObjectCompleted;
            try
            {
                // The cast assumes every manager referenced by async data is an
                // EldanexAsyncContentManager; any other kind throws ClassCastException, which the
                // catch block below does not handle.
                EldanexAsyncContentManager asyncMgr = (EldanexAsyncContentManager)contentMgrEntity.getEldanexContentManager();

                ContentInfoEntity infoEntity = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntity(
                    cr.getContentId(), acd.getContentDataRequest().isLoadStorageAttributes(),
                    request.getStorageContext());

                ContentStatus status = getContentStatus(infoEntity.getContentInfo(), acd, asyncMgr, request, resources, debug);
                acd.setContentStatus(status);
                // A null status counts as not available.
                contentObjectCompleted = (status != null && status.isContentAvailable());

                if(contentObjectCompleted == true)
                {
                    //if the content object is complete
                    //save the content to the file specified in the ContentResult
                    saveContentFile(infoEntity.getContentInfo(), acd, asyncMgr, resources);
                }
            }
            catch(BaseTeamsException bte)
            {
                if(log.isWarnEnabled() == true)
                {
                    log.warn("Unable to get status or save file for content object " + cr.getContentId() +
                        ": " + bte.getDebugMessage());
                }

                // Under ALL_OR_NOTHING the first failure aborts the whole task, and no bulk result
                // is returned.
                if(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING.equals(request.getBulkErrorHandlingAction()) == true)
                {
                    //we should throw the exception
                    throw bte;
                }


                //otherwise just add the exception to the failed object list
                failedContentMap.put(cr, bte);

                //and consider the content object to be complete so that we don't only report it as incomplete
                contentObjectCompleted = true;
            }


            //check to see if the current status is good enough -- if not, go ahead and check the rest of the statuses
            complete = (complete && contentObjectCompleted);

            // With the default setting, objects after the first incomplete one are never checked.
            // They are still listed as successful in the bulk result.
            if(_onlyCheckForCompletion == true && complete == false)
            {
                //since we only care about whether the content is complete or not,
                //stop checking statuses if we have determined that at least one
                //is not available

                if(debug == true)
                {
                    log.debug("Content object is not available - skipping remaining status checking");
                }

                break;
            }
        }


        if(failedContentMap.isEmpty() == false)
        {
            //one or more failed
            List<ContentResult> successList = new ArrayList<ContentResult>(_contentToCheck);
            // removeAll relies on ContentResult equality, and every occurrence of a failed result
            // is removed. Skipped results stay in the success list.
            successList.removeAll(failedContentMap.keySet());

            bulkResult.setSuccessfulObjects(successList);
            bulkResult.setFailedObjectToExceptionMap(failedContentMap);

            if(successList.isEmpty() == true)
            {
                //all of the requests failed
                bulkResult.setResultCode(2);
            }
            else
            {
                //only some failed
                bulkResult.setResultCode(1);
            }
        }
        else
        {
            //everything was a success
            bulkResult.setResultCode(0);
        }

        TaskResult taskResult = new TaskResult(bulkResult);
        // The result object is the overall completion flag; the per-object status stays in each
        // AsyncContentData.
        taskResult.setResultObject(complete);

         log.trace("<<executeTask()");
         return taskResult;
    }


    /**
     * Saves the restored content to the destination file of the async content data
     */
    private void saveContentFile(ContentInfo contentInfo,
        AsyncContentData acd, EldanexAsyncContentManager asyncMgr,
        ServerPluginResources resources)
        throws BaseTeamsException
    {
        log.trace(">>saveContentFile()");

        // Only checked once content is available, so a missing destination shows up as a failure
        // for that single object.
        if(acd.getDestinationFile() == null)
        {
            throw new BaseTeamsException("message.error.common.internal-processing-error",
                "The asynchronous destination file was not set for content object " + contentInfo.getId());
        }

        if(log.isDebugEnabled() == true)
        {
            log.debug("Saving content file to " + acd.getDestinationFile().getAbsolutePath());
        }

        //get the content
        ContentData contentData = asyncMgr.getRestoredContent(contentInfo, acd.getContentDataRequest(),
            ContentData.ContentDataSource.FILE, acd.getDestinationFile(), resources, acd.getAdditionalInfo());

        //write the content to the specified file
        ContentTaskHelper.extractContentToDestination(contentData, ContentData.ContentDataSource.FILE,
            acd.getDestinationFile());

        log.trace("<<saveContentFile()");
    }


    /**
     * Asks the async content manager for the status of the content object
     */
    private ContentStatus getContentStatus(ContentInfo contentInfo, AsyncContentData acd,
        EldanexAsyncContentManager asyncMgr, TaskRequest request, ServerPluginResources resources,
        boolean debug)
        throws BaseTeamsException
    {
        if(debug == true)
        {
            log.debug("Checking content status for content object " + contentInfo.getId());
        }

        ContentStatus status = asyncMgr.getContentStatus(contentInfo, acd.getContentDataRequest(),
            acd.getRequestedDataFormat(), acd.getDestinationFile(),resources, acd.getAdditionalInfo());

        if(debug == true)
        {
            if(status == null)
            {
                log.debug("Received null content status - assuming content is not available");
            }
            else
            {
                log.debug("Received content status " + status + ". Is content available? " + status.isContentAvailable());
            }
        }

        return status;
    }


    /**
     * This method can be called to set whether or not the task should stop
     * checking statuses as soon as it finds one that is not available.  The
     * default setting is 'true'
     *
     * @param onlyCheckForCompletion
     */
    public void setOnlyCheckForCompletion(boolean onlyCheckForCompletion)
    {
        _onlyCheckForCompletion = onlyCheckForCompletion;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        //make sure the list is set
        super.assertParameterNotNull("contentToCheck", _contentToCheck);
    }
}
