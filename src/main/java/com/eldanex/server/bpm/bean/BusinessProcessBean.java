/*
 * Stateless session bean that serves BPM operations to local and remote callers. Each public
 * method wraps its arguments in a task object specific to that operation and runs it through
 * executeBpmTask with the caller's SecuritySession. It then returns the task's result object, cast
 * to the declared return type where the TaskResult is raw. executeBpmTask delegates to the
 * inherited executeTask and normalises failures, so callers only see the three BPM exception
 * types. The bean keeps no state of its own between calls apart from the static logger.
 */
package com.eldanex.server.bpm.bean;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BpmAuthenticationException;
import com.eldanex.bpm.BpmConnectionException;
import com.eldanex.bpm.BulkProcessingProcessInstanceResult;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceCollection;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceRequestCriteria;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.bpm.ProcessNotification;
import com.eldanex.bpm.ProcessStep;
import com.eldanex.bpm.ProcessStepCollection;
import com.eldanex.bpm.ProcessStepId;
import com.eldanex.bpm.ProcessStepRequestCriteria;
import com.eldanex.bpm.ProcessStepStatus;
import com.eldanex.bpm.interfaces.BusinessProcessService;
import com.eldanex.bpm.interfaces.BusinessProcessServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.task.InstantiateProcessTask;
import com.eldanex.server.bpm.task.ProcessNotificationResponseTask;
import com.eldanex.server.bpm.task.RetrieveAccessTokenTask;
import com.eldanex.server.bpm.task.RetrieveAllProcessDefinitionsTask;
import com.eldanex.server.bpm.task.RetrieveAllProcessInstanceTask;
import com.eldanex.server.bpm.task.RetrieveConfiguredProcessDefinitionsTask;
import com.eldanex.server.bpm.task.RetrieveProcessDefinitionByNameTask;
import com.eldanex.server.bpm.task.RetrieveProcessDefinitionTask;
import com.eldanex.server.bpm.task.RetrieveProcessDefinitionsTask;
import com.eldanex.server.bpm.task.RetrieveProcessInstanceGraphTask;
import com.eldanex.server.bpm.task.RetrieveProcessInstanceTask;
import com.eldanex.server.bpm.task.RetrieveProcessInstancesByProcessDataValueTask;
import com.eldanex.server.bpm.task.RetrieveProcessInstancesByStatusTask;
import com.eldanex.server.bpm.task.RetrieveProcessInstancesCountByStatusTask;
import com.eldanex.server.bpm.task.RetrieveProcessInstancesSummaryTask;
import com.eldanex.server.bpm.task.RetrieveProcessNotificationsTask;
import com.eldanex.server.bpm.task.RetrieveProcessStepById;
import com.eldanex.server.bpm.task.RetrieveProcessStepsByStatusTask;
import com.eldanex.server.bpm.task.RetrieveProcessStepsCountByStatusTask;
import com.eldanex.server.bpm.task.RetrieveProcessStepsSummaryTask;
import com.eldanex.server.bpm.task.SetProcessInstanceStatusTask;
import com.eldanex.server.bpm.task.SetSortFieldProcessTask;
import com.eldanex.server.bpm.task.SetSortingProcessTask;
import com.eldanex.server.bpm.task.UpdateProcessContextTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Business Process EJB.
 */
@Stateless
@Local(BusinessProcessServiceLocal.class)
@Remote(BusinessProcessService.class)
@Resources({ @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
	@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
	@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class BusinessProcessBean extends TeamsSessionBean {
    /**
     * Logging for this class
     */
    private static final Log log = LogFactory.getLog(BusinessProcessBean.class);
    
    // Uses the raw TaskResult, so the result object is cast to a list; because of erasure, a
    // mismatched element type only fails when a caller reads an element.
    public List<ProcessDefinition> retrieveAllProcessDefinitions(SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        RetrieveAllProcessDefinitionsTask task = new RetrieveAllProcessDefinitionsTask();
        TaskResult result = executeBpmTask(task, session);
        return (List<ProcessDefinition>)result.getResultObject();
    }

    // Both flags are passed unchanged to the task, which decides whether to load full definitions
    // and whether defaults are included; the typed TaskResult needs no cast here.
    public List<ProcessDefinition> retrieveConfiguredProcessDefinitions(boolean loadProcessDefinition,boolean retrieveDefaultProcesses,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        RetrieveConfiguredProcessDefinitionsTask task = new RetrieveConfiguredProcessDefinitionsTask(loadProcessDefinition,retrieveDefaultProcesses);
        TaskResult<List<ProcessDefinition>> result = executeBpmTask(task, session);
        return result.getResultObject();
    }


    // Looks up one definition by its id; the caller gets whatever object the task stored as its
    // result, cast to ProcessDefinition, which may be null.
    public ProcessDefinition retrieveProcessDefinition(ProcessDefinitionId processDefinitionId,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessDefinitionTask task = new RetrieveProcessDefinitionTask(processDefinitionId);
        TaskResult result = executeBpmTask(task, session);
        return (ProcessDefinition)result.getResultObject();
    }

    // The process context travels with the name to the task, so the lookup can depend on the
    // instance data as well as on the name.
    public ProcessDefinition retrieveProcessDefinitionByName(String name,ProcessInstanceContext context,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessDefinitionByNameTask task = new RetrieveProcessDefinitionByNameTask(name,context);
        TaskResult result = executeBpmTask(task, session);
        return (ProcessDefinition)result.getResultObject();
    }

    // Uses the name-based task constructor; failOnWarning is passed straight through and the task
    // decides how warnings affect the outcome.
    public InstantiateProcessResult instantiateProcessByName(SecuritySession session, String processname,ProcessInstanceContext context,boolean failOnWarning) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        InstantiateProcessTask task = new InstantiateProcessTask(processname, context,failOnWarning);
        TaskResult<InstantiateProcessResult> result = executeBpmTask(task, session);
        return result.getResultObject();
    }

    // Same flow as instantiateProcessByName, differing only in that the task is built from a
    // definition id instead of a name.
    public InstantiateProcessResult instantiateProcess(SecuritySession session, ProcessDefinitionId processDefinitionId,ProcessInstanceContext context,boolean failOnWarning) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        InstantiateProcessTask task = new InstantiateProcessTask(processDefinitionId, context,failOnWarning);
        TaskResult<InstantiateProcessResult> result = executeBpmTask(task, session);
        return result.getResultObject();
    }

    // Stores the given context for the instance, together with the given step status, through
    // UpdateProcessContextTask; the returned id is the task's result cast to ProcessInstanceId.
    public ProcessInstanceId updateProcess(SecuritySession session,ProcessInstanceId processInstanceId,ProcessInstanceContext context,ProcessStepStatus status) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        UpdateProcessContextTask task = new UpdateProcessContextTask(processInstanceId, context,status);
        TaskResult result = executeBpmTask(task, session);
        return (ProcessInstanceId)result.getResultObject();
    }


    // The generic Context type is chosen by the caller and checked only by an unchecked cast, so a
    // wrong choice surfaces as ClassCastException when the context is read.
    public <Context extends ProcessInstanceContext> ProcessInstance<Context> retrieveProcessInstance(SecuritySession session,ProcessInstanceId processInstanceId) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessInstanceTask task = new RetrieveProcessInstanceTask(processInstanceId);
        TaskResult result = executeBpmTask(task, session);
        return (ProcessInstance<Context>)result.getResultObject();
    }

    // Differs from retrieveProcessInstance only in passing loadProcessContext to the task
    // constructor, so the caller decides whether the context is loaded.
    public <Context extends ProcessInstanceContext> ProcessInstance<Context> retrieveProcessInstanceWithContext(SecuritySession session,ProcessInstanceId processInstanceId,boolean loadProcessContext) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessInstanceTask task = new RetrieveProcessInstanceTask(processInstanceId,loadProcessContext);
        TaskResult result = executeBpmTask(task, session);
        return (ProcessInstance<Context>)result.getResultObject();
    }

    // Returns the graph exactly as the task produced it, as raw bytes; no image format is
    // interpreted here.
    public byte[] retrieveProcessInstanceGraph(SecuritySession session,ProcessInstanceId processInstanceId) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessInstanceGraphTask task = new RetrieveProcessInstanceGraphTask(processInstanceId);
        TaskResult result = executeBpmTask(task, session);
        return (byte[])result.getResultObject();
    }

    // Takes a ProcessStepId as the notification's identifier and returns the single notification
    // the task yields.
    public ProcessNotification retrieveProcessNotification(ProcessStepId notificationId,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessNotificationsTask task = new RetrieveProcessNotificationsTask(notificationId);
        TaskResult<ProcessNotification> result = executeBpmTask(task, session);
        return result.getResultObject();
    }

    // Returns true whenever the task completes; a failure is thrown instead, so false is never
    // returned.
    public boolean setSortingProcess (ProcessStepStatus status,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        SetSortingProcessTask task = new SetSortingProcessTask(status);
        executeBpmTask(task, session);
        return true;
    }
    
    // The field name, record placeholder and status are handed to the task unchanged, and the
    // constant true is returned after it finishes.
    public boolean setSortFieldProcess (String fieldName,String recordPlaceholder,ProcessStepStatus status,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        SetSortFieldProcessTask task = new SetSortFieldProcessTask(fieldName, recordPlaceholder,status);
        executeBpmTask(task, session);
        return true;
    }

    // Page and count are passed through unchanged, along with the sort field, sort order and
    // preferred language, and this bean does not check them.
    public List<ProcessStep> retrieveProcessStepsByStatusWithSort(ProcessStepStatus status,String sortByFieldName,String sortOrder,
            int page,int count,SecuritySession session,String prefLanguage) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessStepsByStatusTask task = new RetrieveProcessStepsByStatusTask(status,sortByFieldName,sortOrder,page,count,prefLanguage);
        TaskResult<List<ProcessStep>> result = executeBpmTask(task, session);
        return result.getResultObject();

    }

    public List<ProcessStep> retrieveProcessStepsByStatus(ProcessStepStatus statuses,int page,int count,SecuritySession session,String prefLanguage) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        // Uses the same task as the sorted variant with empty strings for sort field and order, so
        // the task's behaviour for an unspecified sort applies.
        RetrieveProcessStepsByStatusTask task = new RetrieveProcessStepsByStatusTask(statuses,"","",page,count,prefLanguage);
        TaskResult<List<ProcessStep>> result = executeBpmTask(task, session);
        return result.getResultObject();

    }

    // The language preference goes to the task together with the step id, so the step is retrieved
    // for that language.
    public ProcessStep retrieveProcessStep(ProcessStepId processStepId,String languagePreference,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessStepById task = new RetrieveProcessStepById(processStepId, languagePreference);
        TaskResult<ProcessStep> result = executeBpmTask(task, session);
        return result.getResultObject();
    }

    // Count counterpart of retrieveProcessStepsByStatus for the same status argument, returned as
    // a Long that is not unboxed here.
    public Long retrieveProcessStepsCountByStatus(ProcessStepStatus statuses,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException{
        RetrieveProcessStepsCountByStatusTask task = new RetrieveProcessStepsCountByStatusTask(statuses);
        TaskResult<Long> result = executeBpmTask(task, session);
        return result.getResultObject();
    }

    // Passes the process context to the task, so the set of definitions returned can depend on
    // that context, unlike retrieveAllProcessDefinitions.
    public List<ProcessDefinition> retrieveProcessesDefinitions(SecuritySession session,ProcessInstanceContext processContext) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        RetrieveProcessDefinitionsTask task = new RetrieveProcessDefinitionsTask(processContext);
        TaskResult result = executeBpmTask(task, session);
        return (List<ProcessDefinition>)result.getResultObject();
    }

    // Same unchecked generic cast as retrieveProcessInstance, applied here to each instance in the
    // returned list.
    public <Context extends ProcessInstanceContext> List<ProcessInstance<Context>> retrieveAllProcessInstances(SecuritySession session) throws EldanexBpmException,BpmAuthenticationException, BpmConnectionException{
        RetrieveAllProcessInstanceTask task = new RetrieveAllProcessInstanceTask();
        TaskResult result = executeBpmTask(task, session);
        return (List<ProcessInstance<Context>>)result.getResultObject();
    }

    // Accepts several statuses at once; page and count are used for paging just as in the step
    // queries.
    public List<ProcessInstance> retrieveProcessInstanceByStatus(ProcessInstanceStatus[] status, int page, int count,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        RetrieveProcessInstancesByStatusTask task = new RetrieveProcessInstancesByStatusTask(status,page,count);
        TaskResult result = executeBpmTask(task, session);
        return (List<ProcessInstance>)result.getResultObject();
    }

    // Counts instances over the same status array that retrieveProcessInstanceByStatus takes, so
    // both can be used together to page through results.
    public Long retrieveProcessInstanceCountByStatus(ProcessInstanceStatus[] status,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        RetrieveProcessInstancesCountByStatusTask task = new RetrieveProcessInstancesCountByStatusTask(status);
        TaskResult result = executeBpmTask(task, session);
        return (Long)result.getResultObject();
    }

    public List<ProcessInstanceId> retrieveProcessInstancesByProcessDataValue(String processDataObjectName, String processDataVariableName, String processDataVariableValue,boolean loadProcessContext,
        SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        // Matches instances on a named data object, variable and value; only instance ids are
        // returned, even though loadProcessContext is passed to the task.
        RetrieveProcessInstancesByProcessDataValueTask task = new RetrieveProcessInstancesByProcessDataValueTask(processDataObjectName,processDataVariableName,processDataVariableValue,loadProcessContext);
        TaskResult result = executeBpmTask(task, session);
        return (List<ProcessInstanceId>)result.getResultObject();
    }
    
    public ProcessInstanceCollection retrieveProcessInstances(ProcessInstanceRequestCriteria criteria,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        // Takes all filtering from the criteria object and returns the typed collection from the
        // summary task without a cast.
        RetrieveProcessInstancesSummaryTask task = new RetrieveProcessInstancesSummaryTask(criteria);
        TaskResult<ProcessInstanceCollection> result = executeBpmTask(task, session);
        return result.getResultObject();
    }
    
    public ProcessStepCollection retrieveInboxItems(ProcessStepRequestCriteria criteria,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        // Inbox items are process-step summaries selected by the criteria object and returned as
        // the task's typed collection.
        RetrieveProcessStepsSummaryTask task = new RetrieveProcessStepsSummaryTask(criteria);
        TaskResult<ProcessStepCollection> result = executeBpmTask(task, session);
        return result.getResultObject();
    }
    
    public BulkProcessingProcessInstanceResult setProcessInstanceStatus(ProcessInstanceId processInstanceId,ProcessInstanceStatus status,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        // Returns the bulk-processing result object even though a single instance id is given, so
        // the caller reads its outcome from that object.
        SetProcessInstanceStatusTask task = new SetProcessInstanceStatusTask(processInstanceId,status);
        TaskResult<BulkProcessingProcessInstanceResult> result = executeBpmTask(task, session);
        return result.getResultObject();
    }
    
    public void processNotificationResponse(ProcessNotification processNotification,SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        // Any result object from the task is discarded; success is signalled only by returning
        // without an exception.
        ProcessNotificationResponseTask task = new ProcessNotificationResponseTask(processNotification);
        executeBpmTask(task, session);
    }

    public String retrieveAccessToken(SecuritySession session) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException {
        // The token is whatever string the task stored as its result; this bean neither caches nor
        // checks it.
        RetrieveAccessTokenTask task = new RetrieveAccessTokenTask();
        TaskResult result = executeBpmTask(task, session);
        return (String)result.getResultObject();
    }

    // The three BPM exception types are caught ahead of the general BaseTeamsException clause and
    // rethrown unchanged. Any other BaseTeamsException is wrapped as the cause of a new
    // EldanexBpmException with null message arguments, so callers only need to handle the BPM
    // types.
    private <ResultType> TaskResult<ResultType> executeBpmTask(TeamsTask<ResultType> task, SecuritySession session) throws EldanexBpmException,BpmConnectionException,BpmAuthenticationException {
        try {
            return super.executeTask(task, session);
        } catch (EldanexBpmException e) {
            throw e;
        } catch (BpmConnectionException e) {
            throw e;
        } catch (BpmAuthenticationException e) {
            throw e;
        } catch (BaseTeamsException e) {
            throw new EldanexBpmException(null, null, e);
        } 
    }

}
