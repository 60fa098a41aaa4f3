/*
 * Returns the participants of a topic by passing the topic ID and the request's storage context to
 * CommentQuery.getParticipants and wrapping the array it returns in a TaskResult. Apart from debug
 * logging, the array is passed on unchanged.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.workflow.CommentQuery;
import evsara.workflow.ParticipantEntry;

/**
 * Retrieve all the participants of a topic.
 */
public class LegacyGetParticipantEntriesTask extends TeamsTask<ParticipantEntry[]>
{
    private static final Log log = LogFactory.getLog(LegacyGetParticipantEntriesTask.class);

    /**
     * Topic whose participants are fetched; it is set in the constructor and checked for null
     * before use.
     */
    private String _topicId;

    public LegacyGetParticipantEntriesTask(String topicId)
    {
        _topicId = topicId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("topicId", _topicId);
    }

    @Override
    protected TaskResult<ParticipantEntry[]> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if (log.isDebugEnabled())
        {
            log.debug("Getting participants for topic " + _topicId);
        }
        // The logging below handles a null array as well as an empty one, and either is passed to
        // the caller unchanged.
        ParticipantEntry[] parts = CommentQuery.getParticipants(_topicId, request.getStorageContext());
        if (log.isDebugEnabled())
        {
            // The null test comes before the length test so that a null array does not cause a
            // NullPointerException here.
            if (parts == null || parts.length == 0)
            {
                log.debug("No participants found");
            }
            else
            {
                // Each entry is logged with its index, for example "Participant 0: ..." for the
                // first.
                for (int i = 0; i < parts.length; i++)
                {
                    log.debug("Participant " + i + ": " + parts[i]);
                }
            }
        }

        TaskResult<ParticipantEntry[]> result = new TaskResult<ParticipantEntry[]>();
        result.setResultObject(parts);

        log.trace("<<executeTask()");
        return result;
    }
}
