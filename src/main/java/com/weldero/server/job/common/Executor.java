/*
 * Runs job logic as both a Spring Batch tasklet and a flow decider, passing the work to a BaseStep
 * or BaseJobDecider through the ExecutorBean service found by JNDI lookup. Both entry points build
 * a JobData from the execution ids and job parameters and load the job context through JobUtils.
 * When the context flag isUserStep is set, they first merge in the form data of a finished user
 * task. They then run the delegate and save the context back in a finally block. Failures in the
 * delegated work are not rethrown; they are recorded as status fields in the context and as FAILED
 * on the job and step executions. execute also opens a local security session for the loginId
 * parameter and logs it out afterwards.
 */
package com.weldero.server.job.common;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.common.task.TaskRequest;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.task.CheckBoxFormField;
import com.weldero.job.task.FormAction;
import com.weldero.job.task.FormField;
import com.weldero.job.task.ListFormField;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskForm;
import com.weldero.server.job.interfaces.ExecutorServiceLocal;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.BaseStep;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.RetrieveTaskByIdTask;
import com.weldero.server.job.util.JobUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class Executor implements Tasklet, JobExecutionDecider {
	private static final Log log = LogFactory.getLog(Executor.class);
	
	/**
	 * Delegate run by execute through the executor service; it is set only through setStep.
	 */
	private BaseStep step;
	/**
	 * Delegate run by decide; execute does not use it.
	 */
	private BaseJobDecider decider;
	
	/**
	 * Runs the configured step once and returns FINISHED, so Spring Batch does not repeat the
	 * tasklet. Errors inside the service call show up in the step and job statuses, not in the
	 * return value.
	 */
	@Override	
	public RepeatStatus execute(StepContribution sc, ChunkContext ctx) throws Exception {
		log.trace(">>execute()");
    	JobExecution jobExecution = ctx.getStepContext().getStepExecution().getJobExecution();
    	// A missing loginId leaves the value null, and it is passed to JobData and to the session
    	// creation as is.
    	Map<String, Object> jobParameters = ctx.getStepContext().getJobParameters();
    	
    	JobData jobData = new JobData();
    	jobData.setJobExecutionId(jobExecution.getId());
    	jobData.setJobInstanceId(jobExecution.getJobId());
    	jobData.setStepId(ctx.getStepContext().getStepExecution().getId());
    	
    	String loginId = (String) jobParameters.get("loginId");
    	jobData.setInitiatorLoginId(loginId);
    	jobData.setJobParameters(jobParameters);
    	JobContext jobContext = JobUtils.retrieveJobContext(jobExecution);
    	
    	// A null or false flag skips the merge. When the flag is true, taskId must be stored as a
    	// Long, or the cast fails.
    	Boolean isUserStep = (Boolean) jobContext.getData().get("isUserStep");
    	if (isUserStep != null && isUserStep == true) {
    		Long taskId = (Long) jobContext.getData().get("taskId");
    		// Resetting the flag after the merge, together with the save in the finally block,
    		// limits each task's form data to being merged once.
    		addTaskDataToContext(taskId, jobContext);
    		
    		// reset the value of isUserStep back to false
    		jobContext.getData().put("isUserStep", false);
    	}
    	
    	StepStatus stepStatus = null;
    	Context context = null;
    	AuthenticationServiceLocal auth = null;
    	SecuritySession userSession = null;
    	
    	// The session lookup and the executor lookup share one InitialContext, which the finally
    	// block closes after logging the session out.
    	try {
			context = new InitialContext();
	    	auth = (AuthenticationServiceLocal) context.lookup("java:module/AuthenticationBean!com.eldanex.security.session.interfaces.AuthenticationServiceLocal");
	    	// The step runs under a session for the initiating login. userSession stays null if
	    	// creation fails, and the finally block then skips the logout.
	    	userSession = auth.createLocalSession(loginId);		
	    	
	    	if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
	    		LogUtils.setSessionLogData(userSession, "ASYNC-SERVER");
	    	}
	    	    	    	
	    	ExecutorServiceLocal executorService = (ExecutorServiceLocal) context.lookup("java:module/ExecutorBean!com.weldero.server.job.interfaces.ExecutorServiceLocal");
	    	stepStatus = executorService.executeStep(step, jobData, jobContext, userSession);
	    	
    	}  catch (Throwable t) {   		
    		//set the status of the job context
    		jobContext.getData().put("status", "FAILED");   		
    		// The full stack trace goes to statusDetails. A BaseTeamsException also supplies a
    		// message id and its debug message, while any other throwable supplies only its
    		// message.
    		jobContext.getData().put("statusDetails", ExceptionUtils.getFullStackTrace(t));
    		if (t instanceof BaseTeamsException) {
    			jobContext.getData().put("statusMessageId", ((BaseTeamsException)t).getMessageId());
    			jobContext.getData().put("statusMessage", ((BaseTeamsException)t).getDebugMessage());
    		}
    		else {
    			jobContext.getData().put("statusMessage", t.getMessage());
    		}
    		//set the status and failure exceptions of the job execution
    		jobExecution.addFailureException(t);
    		// Marking both executions FAILED here, instead of rethrowing, lets the method finish
    		// normally, and the finally block still saves the context with these status fields.
    		jobExecution.setStatus(BatchStatus.FAILED);
    		jobExecution.setExitStatus(ExitStatus.FAILED);
    		
    		//set the status and failure exceptions of the step execution
    		ctx.getStepContext().getStepExecution().setExitStatus(ExitStatus.FAILED);
    		ctx.getStepContext().getStepExecution().setStatus(BatchStatus.FAILED);
    	} finally {
    		// Logout and close errors of these two types are only logged, so the context save
    		// below still runs.
    		try {
    			if (userSession != null) {
    				auth.logoutUser(userSession);    				
    			}
    			if (context != null)
    				context.close();
    		} catch (BaseTeamsException bte) {
    			log.error(bte);
    		} catch (NamingException ne) {
    			log.error(ne);
    		}
    		
    		// The context is saved on success and on failure, so both the isUserStep reset and any
    		// failure fields are stored.
    		JobUtils.saveJobContext(jobContext, jobExecution);
    		
    		if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
        		LogUtils.clearSessionLogData("ASYNC-SERVER");
        	}    		
    	}
    	 	
    	// stepStatus stays null when the service call threw, so none of these mappings apply then.
    	// STOP stops the whole job execution. FAILED and COMPLETED_WITH_ERRORS change only the
    	// step exit status. Any other status leaves the step as it is.
    	if (stepStatus != null) {
    		log.debug("Step status - " + stepStatus.name());
	    	if (StepStatus.STOP.equals(stepStatus)) {	    		
	    		jobExecution.stop();
			} else if (StepStatus.FAILED.equals(stepStatus)) {
				ctx.getStepContext().getStepExecution().setExitStatus(ExitStatus.FAILED);
			} else if (StepStatus.COMPLETED_WITH_ERRORS.equals(stepStatus)){
				// The exit code is the enum's toString value, which flow transitions can match on.
				ctx.getStepContext().getStepExecution().setExitStatus(new ExitStatus(StepStatus.COMPLETED_WITH_ERRORS.toString()));			
			}     		
    	}
    	log.trace("<<execute()");
        return RepeatStatus.FINISHED;  
	}	
	
	/**
	 * Turns the decider's result into a FlowExecutionStatus, which the job flow uses to choose its
	 * next transition.
	 */
	@Override
	public FlowExecutionStatus decide(JobExecution jobExecution,
			StepExecution stepExecution) {
		log.trace(">>decide()");
		
		// Job parameters are unwrapped to plain values, so jobData carries the same key-to-value
		// map shape that execute gets from the step context. A null or empty parameter set leaves
		// the map empty.
		Map<String, Object> parameters = new HashMap<String, Object>();
		JobParameters jobParams = jobExecution.getJobParameters();
		if(jobParams != null && !(jobParams.isEmpty())) {
			Map<String, JobParameter> jobParameterMap = jobParams.getParameters();
			for(String key: jobParameterMap.keySet()) {
				JobParameter jobParameter = jobParameterMap.get(key);
				parameters.put(key, jobParameter.getValue());
			}
		}
		
		JobData jobData = new JobData();
    	jobData.setJobExecutionId(jobExecution.getId());
    	jobData.setJobInstanceId(jobExecution.getJobId());
    	jobData.setStepId(stepExecution.getId());
    	jobData.setInitiatorLoginId((String)parameters.get("loginId"));
    	jobData.setJobParameters(parameters);   	
    	
    	Context context = null;
    	DeciderStatus decision = null;
    	JobContext jobContext = null;
    	try {
    		// The context is loaded inside the try, so errors from the lookup and from the
    		// user-task merge also reach the catch block below.
    		jobContext = JobUtils.retrieveJobContext(jobExecution);
    	
    		Boolean isUserStep = (Boolean) jobContext.getData().get("isUserStep");
    		if (isUserStep != null && isUserStep == true) {
    			Long taskId = (Long) jobContext.getData().get("taskId");
    			addTaskDataToContext(taskId, jobContext);
    			
    			// reset the value of isUserStep back to false
    			jobContext.getData().put("isUserStep", false);
    		}
    		
    		context = new InitialContext();
	    	ExecutorServiceLocal executorService = (ExecutorServiceLocal) context.lookup("java:module/ExecutorBean!com.weldero.server.job.interfaces.ExecutorServiceLocal");
	    	// No security session is opened here, unlike in execute; the decider runs without one.
	    	decision = executorService.executeDecider(decider, jobData, jobContext);
    	}catch (Throwable t) {   		
    		//set the status of the job context
    		jobContext.getData().put("status", "FAILED");
    		jobContext.getData().put("statusDetails", ExceptionUtils.getFullStackTrace(t));    		
    		if (t instanceof BaseTeamsException) {
    			jobContext.getData().put("statusMessageId", ((BaseTeamsException)t).getMessageId());
    			jobContext.getData().put("statusMessage", ((BaseTeamsException)t).getDebugMessage());
    		}
    		else {
    			jobContext.getData().put("statusMessage", t.getMessage());
    		}
    		//set the status and failure exceptions of the job execution
    		jobExecution.addFailureException(t);
    		jobExecution.setStatus(BatchStatus.FAILED);
    		jobExecution.setExitStatus(ExitStatus.FAILED);
    		
    		//set the status and failure exceptions of the step execution
    		stepExecution.setExitStatus(ExitStatus.FAILED);
    		stepExecution.setStatus(BatchStatus.FAILED);
    	} finally {
    		try {
    			// The context is saved before the naming context is closed. A BaseTeamsException
    			// from the save skips the close and is only logged.
    			JobUtils.saveJobContext(jobContext, jobExecution);
    			if (context != null)
    				context.close();
    		}  catch (BaseTeamsException bte) {
    			log.error("An error occurred during decider execution", bte);
    		} catch (NamingException e) {
    			log.error(e);	
			}
    	}
	
    	log.trace("<<decide()");
    	// A failed or missing decision yields an empty status string, so only a transition that
    	// matches an empty status, such as a wildcard, can follow.
    	if (decision == null)
    		return new FlowExecutionStatus("");
    	
    	log.debug("Decider status - " + decision.getStatus());
		return new FlowExecutionStatus(decision.getStatus());
	}

	public BaseStep getStep() {
		return step;
	}

	public void setStep(BaseStep step) {
		this.step = step;
	}
		
	public BaseJobDecider getDecider() {
		return decider;
	}

	public void setDecider(BaseJobDecider decider) {
		this.decider = decider;
	}
	
	/**
	 * Loads the user task by id, copies each form field value into the job context keyed by field
	 * id, and then records the user's chosen action. A null task, task data, form or field list
	 * skips the matching part without error.
	 */
	private void addTaskDataToContext(Long taskId, JobContext jobContext)
			throws BaseTeamsException {
		log.trace(">>addTaskDataToContext()");		
		
		TaskRequest request = new TaskRequest();
		Task userTask = null;
		RetrieveTaskByIdTask retrieveTask = new RetrieveTaskByIdTask(taskId,
				true);
		// Any storage context left on the request is closed even if retrieval throws. A close
		// error is only logged, so it does not replace the retrieval result or its exception.
		try {
			userTask = retrieveTask.execute(request, null)
					.getResultObject();
		} finally {
			if(request.getStorageContext() != null) {
				try {
					request.getStorageContext().close();
				} catch (BaseTeamsException e) {
					LogUtils.logException(e, "An error occured while closing the storage context", true);
				}
			}
		}
		if (userTask != null) {
			TaskData taskData = userTask.getTaskData();			
			if (taskData != null) {
				TaskForm taskForm = taskData.getTaskForm();
				if (taskForm != null) {
					// set all the fields in the user form to the job context.
					List<FormField> formFields = taskForm.getFormFields();
					if (formFields != null) {
						for (FormField field : formFields) {
							// List and checkbox values are stored wrapped in a ListContextWrapper
							// instead of as raw lists. The unchecked cast assumes their value is a
							// List.
							if ((field instanceof ListFormField)
									|| (field instanceof CheckBoxFormField)) {
								@SuppressWarnings({ "unchecked", "rawtypes" })
								List<Object> value = (List) field.getValue();
								ListContextWrapper<Object> listContextData = new ListContextWrapper<Object>();								
								listContextData.setListData(value);
								jobContext.getData().put(field.getId(), listContextData);
							} else {
								// A later field with the same id overwrites an earlier one, and a
								// field id can also overwrite an existing context key such as
								// status.
								jobContext.getData().put(field.getId(), field.getValue());
							}
						}
					}
					/*
					 * For e.g. userAction is "yes", 
					 * formActions = {fa1, fa2, fa3,fa4}
					 * where fa1.id="reject",       fa1.value="no"
					 * 		 fa2.id="accept",       fa2.value="yes"
					 * 		 fa3.id="changeaccount",fa3.value="null"
					 * 		 fa4.id="accept",       fa4.value="accepted"
					 * jobContext will get values as follows (only the first
					 * action whose value matches the user action is added):
					 * accept=yes
					 * otmm.task.useraction=yes
					 * 
					 * In your condition you can add in user action condition 
					 * either as follows:
					 * jobContext.accept=yes or jobContext.otmm.task.useraction=yes
					*/					
					
					String userAction = taskForm.getUserAction();
					if (userAction != null) {
						List<FormAction> taskAction = taskForm.getformActions();
						if (taskAction != null) {
							for (FormAction action : taskAction) {
								// Matching ignores case, but the stored value keeps the action's
								// own casing. For example, userAction "YES" against action
								// accept="yes" stores accept=yes, while the useraction key below
								// gets YES.
								if (userAction.equalsIgnoreCase(action
										.getValue())) {
									jobContext.getData().put(
											action.getId(), action.getValue());
									break;
								}
							}
						}
						// This key is stored whenever userAction is non-null, even when no action
						// matched or the action list is null.
						jobContext.getData().put("otmm.task.useraction", userAction);
					}
				}
			}
		}
		log.trace("<<addTaskDataToContext()");
	}
}
