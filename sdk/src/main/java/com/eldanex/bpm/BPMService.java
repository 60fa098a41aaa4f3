/*
 * Declares what the product needs from a business process engine: process definitions, starting
 * and querying process instances, listing and moving their steps, and answering notifications.
 * Every method may throw EldanexBpmException, BpmConnectionException or
 * BpmAuthenticationException, so callers can tell connection and login failures apart from other
 * engine errors. An instance is started from a definition id or name plus a context. It is then
 * addressed by the returned ProcessInstanceId, the same key BPMExceptionHandler uses for the
 * exception an instance ended with.
 */
package com.eldanex.bpm;

import java.util.List;

/**
 * The operations of a business process server: definitions, instances, steps and notifications.
 */
public interface BPMService
{

	List<ProcessDefinition> retrieveAllProcessDefinitions() throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	ProcessDefinition retrieveProcessesDefinition(ProcessDefinitionId processDefinitionId) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	ProcessDefinition retrieveProcessesDefinitionByName(String name) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * The id returned here is the handle that every later instance call takes.
	 */
	ProcessInstanceId instantiateProcess(ProcessDefinitionId processDefinitionId, ProcessInstanceContext context) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	ProcessInstanceId instantiateProcessByName(String processName, ProcessInstanceContext context) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	<C extends ProcessInstanceContext> ProcessInstance<C> retrieveProcessInstance(ProcessInstanceId processInstanceId, boolean loadProcessContext) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	<C extends ProcessInstanceContext> List<ProcessInstance<C>> retrieveAllProcessInstances() throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	<C extends ProcessInstanceContext> List<ProcessInstance<C>> retrieveProcessInstances(List<ProcessInstanceId> processInstanceIds) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * Criteria-based form that returns a ProcessInstanceCollection rather than a plain list.
	 */
	ProcessInstanceCollection retrieveProcessInstances(ProcessInstanceRequestCriteria criteria) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * Pages through instances with page and count. The count method below takes the same status
	 * array, so it gives the total for the same selection.
	 */
	List<ProcessInstance> retrieveProcessInstancesByStatus(ProcessInstanceStatus[] statuses, int page, int count) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	Long retrieveProcessInstancesCountByStatus(ProcessInstanceStatus[] statuses) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * Finds instances by the value of one variable inside one named process data object.
	 * loadProcessData decides whether that data comes back with them.
	 */
	List<ProcessInstance> retrieveProcessInstancesByProcessDataValue(String processDataObjectName, String processDataVariableName, String processDataVariableValue, boolean loadProcessData) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	List<ProcessInstance> retrieveSubProcesses(ProcessInstanceId parentId) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * Returns the graph as raw bytes; the interface does not fix their format.
	 */
	byte[] retrieveProcessInstanceGraph(ProcessInstanceId processInstanceId) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * Takes the status as a plain int, while the query methods take ProcessInstanceStatus values.
	 */
	void setProcessInstanceStatus(ProcessInstanceId processInstanceId, int status) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * Writes the context back and sets a step status in the same call.
	 */
	void updateProcessContext(ProcessInstanceId processInstanceId, ProcessInstanceContext context, ProcessStepStatus status) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	void routeActiveStep(ProcessInstanceId processInstanceId) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	ProcessStepCollection retrieveInboxItems(ProcessStepRequestCriteria criteria) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	ProcessStep retrieveProcessStep(ProcessStepId processStepId, String language) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * Sorts by a named field in the given order and pages like the instance query. The matching
	 * count method takes a single status rather than an array.
	 */
	List<ProcessStep> retrieveProcessStepsByStatusWithSort(ProcessStepStatus[] statuses, String sortFieldName, String sortOrder, int page, int count, String language) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	Long retrieveProcessStepsCountByStatus(ProcessStepStatus status) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	void setSortingProcess(ProcessStepStatus status) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	void setSortFieldProcess(String fieldName, String recordPlaceholder, ProcessStepStatus status) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	/**
	 * A notification read here for a step is answered by passing it to
	 * processNotificationResponse.
	 */
	ProcessNotification retrieveProcessNotification(ProcessStepId processStepId) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;

	void processNotificationResponse(ProcessNotification notification) throws EldanexBpmException, BpmConnectionException, BpmAuthenticationException;
}
