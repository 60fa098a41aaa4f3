package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessNotification;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

/**
 * Task that passes a process notification response to the BPM service
 */
public class ProcessNotificationResponseTask extends TeamsTask
{

    /* The notification response to process */
    private ProcessNotification notificationResponse;


    /**
     * Constructor
     *
     * @param notificationResponse The notification response to process
     */
    public ProcessNotificationResponseTask(ProcessNotification notificationResponse)
    {
    	// The notification is held as given and passed to the BPM service when the task runs.
    	this.notificationResponse = notificationResponse;
    }


    /**
     * Executes the task that hands the notification response to the BPM service
     *
     * @param request      The task request initiated on behalf of the session user.
     * @param session      The {@link SecuritySession} to use to complete this task on behalf of.
     * @return The TaskResult with a result code and no result object
     * @throws BaseTeamsException Thrown if any error occurs during the course of completing the
     *                            task.
     */
    @Override
	protected TaskResult<List<ProcessNotification>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

    	 // The service is obtained for the session's own login, so the response is handled as that
    	 // user.
    	 BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
         bpmService.processNotificationResponse(notificationResponse);

         // The result carries only code 0; errors from the service surface as exceptions rather
         // than a result code.
         TaskResult result = new TaskResult();
         result.getResultDetails().setResultCode(0);
         return result;

	}

	/**
     * There are no parameters to validate.
     */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

}
