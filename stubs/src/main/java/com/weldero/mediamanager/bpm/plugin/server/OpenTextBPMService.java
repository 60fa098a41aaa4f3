// Stand-in for the BPM process server's plug-in (com.weldero.mediamanager.bpm.plugin.server, the outside process server's connector, not on Maven Central): an in-memory process engine with the members the server calls.
package com.weldero.mediamanager.bpm.plugin.server;

import com.eldanex.asset.imprt.services.AssetImportServices;
import com.eldanex.bpm.BPMServicePlugin;
import com.eldanex.bpm.EldanexBpmException;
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
import com.eldanex.bpm.context.ImportJobProcessContext;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A process server held in memory, shared by every connection of the JVM. Its process models are read
 * once from TEAMS_HOME/config/bpm/processes.properties (a model's name = its steps, in order). An instance
 * runs its steps one at a time: routeActiveStep (or a notification response) completes the active step
 * and activates the next; after the last step the instance is COMPLETED. A step named after another
 * model starts that model as a sub-process of the instance. A step named Import waits for its route
 * (the staged event of the import job's managed directory) and then imports the job of its instance's
 * ImportJobProcessContext on the server, as the server's internal user, keeping the result in the
 * context (a failed import puts the instance in ERROR).
 */
public class OpenTextBPMService implements BPMServicePlugin
{
	private static final String NOT_FOUND = "message.error.bpm.no-results-found";
	private static Map<String, List<String>> models;
	private static final Map<String, ProcessInstance<ProcessInstanceContext>> INSTANCES = new LinkedHashMap<String, ProcessInstance<ProcessInstanceContext>>();
	private static final Map<String, String> PARENTS = new LinkedHashMap<String, String>();
	private static final List<ProcessStep> STEPS = new ArrayList<ProcessStep>();
	private static final Map<ProcessStepStatus, String> SORT_FIELDS = new EnumMap<ProcessStepStatus, String>(ProcessStepStatus.class);
	// ids stay unique across restarts: the database keeps the ids of earlier runs (managed directories by process id)
	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

	private String loginName;
	private String accessToken;

	@Override
	public void initialize(String loginName, String ticket)
	{
		this.loginName = loginName;
		this.accessToken = UUID.randomUUID().toString();
	}

	@Override
	public String getBpmAcessToken()
	{
		return accessToken;
	}

	private static synchronized Map<String, List<String>> models() throws EldanexBpmException
	{
		if (models == null)
		{
			Properties deployed = new Properties();
			File file = new File(SystemProperty.getTeamsHome(), "config/bpm/processes.properties");
			try (InputStream in = new FileInputStream(file))
			{
				deployed.load(in);
			}
			catch (IOException e)
			{
				throw new EldanexBpmException("message.error.bpm.cannot-connect-process-server", "No process models at " + file, e);
			}
			models = new LinkedHashMap<String, List<String>>();
			for (String name : new TreeSet<String>(deployed.stringPropertyNames()))
			{
				models.put(name, Arrays.asList(deployed.getProperty(name).trim().split("\\s*,\\s*")));
			}
		}
		return models;
	}

	private static ProcessDefinition definition(String name)
	{
		ProcessDefinition definition = new ProcessDefinition();
		definition.setProcessDefinitionId(new ProcessDefinitionId(name));
		definition.setName(name);
		definition.setDescription(String.join(" > ", models.get(name)));
		return definition;
	}

	@Override
	public List<ProcessDefinition> retrieveAllProcessDefinitions() throws EldanexBpmException
	{
		List<ProcessDefinition> definitions = new ArrayList<ProcessDefinition>();
		for (String name : models().keySet())
		{
			definitions.add(definition(name));
		}
		return definitions;
	}

	@Override
	public ProcessDefinition retrieveProcessesDefinition(ProcessDefinitionId processDefinitionId) throws EldanexBpmException
	{
		return retrieveProcessesDefinitionByName(processDefinitionId == null ? null : processDefinitionId.asString());
	}

	@Override
	public ProcessDefinition retrieveProcessesDefinitionByName(String name) throws EldanexBpmException
	{
		if (!models().containsKey(name))
		{
			throw new EldanexBpmException(NOT_FOUND, "No process model named " + name);
		}
		return definition(name);
	}

	@Override
	public ProcessInstanceId instantiateProcess(ProcessDefinitionId processDefinitionId, ProcessInstanceContext context) throws EldanexBpmException
	{
		return instantiateProcessByName(retrieveProcessesDefinition(processDefinitionId).getName(), context);
	}

	@Override
	public ProcessInstanceId instantiateProcessByName(String processName, ProcessInstanceContext context) throws EldanexBpmException
	{
		retrieveProcessesDefinitionByName(processName);
		synchronized (INSTANCES)
		{
			return start(processName, context, null).getId();
		}
	}

	private ProcessInstance<ProcessInstanceContext> start(String processName, ProcessInstanceContext context, String parentId)
	{
		ProcessInstance<ProcessInstanceContext> instance = new ProcessInstance<ProcessInstanceContext>();
		instance.setId(new ProcessInstanceId("PI" + SEQ.incrementAndGet()));
		instance.setProcessDefinitionId(new ProcessDefinitionId(processName));
		instance.setName(processName);
		instance.setInitatorId(loginName);
		instance.setStatus(ProcessInstanceStatus.ACTIVE);
		instance.setStartDate(new Date());
		instance.setProcessInstanceContext(context == null ? new ProcessInstanceContext() : context);
		INSTANCES.put(instance.getId().asString(), instance);
		if (parentId != null)
		{
			PARENTS.put(instance.getId().asString(), parentId);
		}
		activate(instance, 0);
		return instance;
	}

	/** Makes the step at this index the active one, or completes the instance after its last step. */
	private void activate(ProcessInstance<ProcessInstanceContext> instance, int index)
	{
		List<String> steps = models.get(instance.getName());
		if (index >= steps.size())
		{
			instance.setStatus(ProcessInstanceStatus.COMPLETED);
			instance.setEndDate(new Date());
			return;
		}
		ProcessStep step = new ProcessStep();
		step.setId(new ProcessStepId(instance.getId().asString() + "." + (index + 1)));
		step.setProcessInstanceId(instance.getId());
		step.setName(steps.get(index));
		step.setStatus(ProcessStepStatus.ACTIVE);
		step.setAssignee(instance.getInitatorId());
		STEPS.add(step);
		if (models.containsKey(step.getName()))
		{
			start(step.getName(), instance.getProcessInstanceContext(), instance.getId().asString());
		}
	}

	private static ProcessInstance<ProcessInstanceContext> instance(ProcessInstanceId id) throws EldanexBpmException
	{
		ProcessInstance<ProcessInstanceContext> instance = id == null ? null : INSTANCES.get(id.asString());
		if (instance == null)
		{
			throw new EldanexBpmException(NOT_FOUND, "No process instance " + id);
		}
		return instance;
	}

	private static <C extends ProcessInstanceContext> ProcessInstance<C> copy(ProcessInstance<ProcessInstanceContext> instance, boolean withContext)
	{
		ProcessInstance<C> copy = new ProcessInstance<C>();
		copy.setId(instance.getId());
		copy.setProcessDefinitionId(instance.getProcessDefinitionId());
		copy.setName(instance.getName());
		copy.setInitatorId(instance.getInitatorId());
		copy.setStatus(instance.getStatus());
		copy.setStartDate(instance.getStartDate());
		copy.setEndDate(instance.getEndDate());
		if (withContext)
		{
			copy.setProcessInstanceContext((C) instance.getProcessInstanceContext());
		}
		return copy;
	}

	private static <C extends ProcessInstanceContext> List<ProcessInstance<C>> copies(Collection<ProcessInstance<ProcessInstanceContext>> instances, boolean withContext)
	{
		List<ProcessInstance<C>> copies = new ArrayList<ProcessInstance<C>>();
		for (ProcessInstance<ProcessInstanceContext> instance : instances)
		{
			copies.add(OpenTextBPMService.<C>copy(instance, withContext));
		}
		return copies;
	}

	private static <T> List<T> page(List<T> items, int page, int count)
	{
		if (count <= 0)
		{
			return items;
		}
		int from = Math.min(Math.max(page, 0) * count, items.size());
		return new ArrayList<T>(items.subList(from, Math.min(from + count, items.size())));
	}

	@Override
	public <C extends ProcessInstanceContext> ProcessInstance<C> retrieveProcessInstance(ProcessInstanceId processInstanceId, boolean loadProcessContext) throws EldanexBpmException
	{
		synchronized (INSTANCES)
		{
			return copy(instance(processInstanceId), loadProcessContext);
		}
	}

	@Override
	public <C extends ProcessInstanceContext> List<ProcessInstance<C>> retrieveAllProcessInstances()
	{
		synchronized (INSTANCES)
		{
			return copies(INSTANCES.values(), true);
		}
	}

	@Override
	public <C extends ProcessInstanceContext> List<ProcessInstance<C>> retrieveProcessInstances(List<ProcessInstanceId> processInstanceIds) throws EldanexBpmException
	{
		List<ProcessInstance<ProcessInstanceContext>> found = new ArrayList<ProcessInstance<ProcessInstanceContext>>();
		synchronized (INSTANCES)
		{
			for (ProcessInstanceId id : processInstanceIds)
			{
				if (INSTANCES.containsKey(id.asString()))
				{
					found.add(INSTANCES.get(id.asString()));
				}
			}
			if (found.isEmpty())
			{
				throw new EldanexBpmException(NOT_FOUND, "None of the process instances " + processInstanceIds + " exists");
			}
			return copies(found, false);
		}
	}

	private static List<ProcessInstance<ProcessInstanceContext>> byStatus(ProcessInstanceStatus[] statuses)
	{
		List<ProcessInstanceStatus> wanted = statuses == null ? null : Arrays.asList(statuses);
		List<ProcessInstance<ProcessInstanceContext>> found = new ArrayList<ProcessInstance<ProcessInstanceContext>>();
		for (ProcessInstance<ProcessInstanceContext> instance : INSTANCES.values())
		{
			if (wanted == null || wanted.contains(instance.getStatus()))
			{
				found.add(instance);
			}
		}
		return found;
	}

	@Override
	public ProcessInstanceCollection retrieveProcessInstances(ProcessInstanceRequestCriteria criteria)
	{
		synchronized (INSTANCES)
		{
			List<ProcessInstance<ProcessInstanceContext>> found = byStatus(criteria.getStatuses());
			ProcessInstanceCollection collection = new ProcessInstanceCollection();
			collection.setTotalCount(found.size());
			collection.setProcessInstances(new ArrayList<ProcessInstance>(copies(page(found, criteria.getPage(), criteria.getCount()), criteria.isLoadProcessData())));
			return collection;
		}
	}

	@Override
	public List<ProcessInstance> retrieveProcessInstancesByStatus(ProcessInstanceStatus[] statuses, int page, int count)
	{
		synchronized (INSTANCES)
		{
			return new ArrayList<ProcessInstance>(copies(page(byStatus(statuses), page, count), false));
		}
	}

	@Override
	public Long retrieveProcessInstancesCountByStatus(ProcessInstanceStatus[] statuses)
	{
		synchronized (INSTANCES)
		{
			return Long.valueOf(byStatus(statuses).size());
		}
	}

	/** Instances whose process data holds the object (a map: the variable within it) with this value. */
	@Override
	public List<ProcessInstance> retrieveProcessInstancesByProcessDataValue(String processDataObjectName, String processDataVariableName, String processDataVariableValue, boolean loadProcessData)
	{
		List<ProcessInstance<ProcessInstanceContext>> found = new ArrayList<ProcessInstance<ProcessInstanceContext>>();
		synchronized (INSTANCES)
		{
			for (ProcessInstance<ProcessInstanceContext> instance : INSTANCES.values())
			{
				Object value = instance.getProcessInstanceContext().getProcessData().get(processDataObjectName);
				if (value instanceof Map)
				{
					value = ((Map<?, ?>) value).get(processDataVariableName);
				}
				if (value != null && processDataVariableValue.equals(String.valueOf(value)))
				{
					found.add(instance);
				}
			}
			return new ArrayList<ProcessInstance>(copies(found, loadProcessData));
		}
	}

	@Override
	public List<ProcessInstance> retrieveSubProcesses(ProcessInstanceId parentId) throws EldanexBpmException
	{
		List<ProcessInstance<ProcessInstanceContext>> found = new ArrayList<ProcessInstance<ProcessInstanceContext>>();
		synchronized (INSTANCES)
		{
			instance(parentId);
			for (Map.Entry<String, String> child : PARENTS.entrySet())
			{
				if (child.getValue().equals(parentId.asString()))
				{
					found.add(INSTANCES.get(child.getKey()));
				}
			}
			return new ArrayList<ProcessInstance>(copies(found, false));
		}
	}

	/** The instance's steps as text, one line a step: its name and status. */
	@Override
	public byte[] retrieveProcessInstanceGraph(ProcessInstanceId processInstanceId) throws EldanexBpmException
	{
		StringBuilder graph = new StringBuilder();
		synchronized (INSTANCES)
		{
			ProcessInstance<ProcessInstanceContext> instance = instance(processInstanceId);
			graph.append(instance.getName()).append(" [").append(instance.getStatus()).append("]\n");
			for (ProcessStep step : STEPS)
			{
				if (step.getProcessInstanceId().equals(processInstanceId))
				{
					graph.append("  -> ").append(step.getName()).append(" [").append(step.getStatus()).append("]\n");
				}
			}
		}
		return graph.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Status 1 resumes the instance (ACTIVE); any other ends it (COMPLETED). */
	@Override
	public void setProcessInstanceStatus(ProcessInstanceId processInstanceId, int status) throws EldanexBpmException
	{
		synchronized (INSTANCES)
		{
			ProcessInstance<ProcessInstanceContext> instance = instance(processInstanceId);
			instance.setStatus(status == 1 ? ProcessInstanceStatus.ACTIVE : ProcessInstanceStatus.COMPLETED);
			instance.setEndDate(status == 1 ? null : new Date());
		}
	}

	@Override
	public void updateProcessContext(ProcessInstanceId processInstanceId, ProcessInstanceContext context, ProcessStepStatus status) throws EldanexBpmException
	{
		synchronized (INSTANCES)
		{
			instance(processInstanceId).setProcessInstanceContext(context);
			ProcessStep active = activeStep(processInstanceId);
			if (active != null && status != null)
			{
				active.setStatus(status);
			}
		}
	}

	private static ProcessStep activeStep(ProcessInstanceId processInstanceId)
	{
		for (ProcessStep step : STEPS)
		{
			if (step.getProcessInstanceId().equals(processInstanceId) && step.getStatus() != ProcessStepStatus.COMPLETED)
			{
				return step;
			}
		}
		return null;
	}

	@Override
	public void routeActiveStep(ProcessInstanceId processInstanceId) throws EldanexBpmException
	{
		synchronized (INSTANCES)
		{
			ProcessInstance<ProcessInstanceContext> instance = instance(processInstanceId);
			ProcessStep active = activeStep(processInstanceId);
			if (instance.getStatus() != ProcessInstanceStatus.ACTIVE || active == null)
			{
				throw new EldanexBpmException(NOT_FOUND, "Process instance " + processInstanceId + " has no active step");
			}
			if ("Import".equals(active.getName()) && instance.getProcessInstanceContext() instanceof ImportJobProcessContext)
			{
				ImportJobProcessContext context = (ImportJobProcessContext) instance.getProcessInstanceContext();
				try
				{
					context.setAssetImportResult(AssetImportServices.getInstance().performLegacyImportJob(context.getImportJob(),
						EjbJndiUtil.lookupRemote("AuthenticationBean", AuthenticationServiceLocal.class).createInternalServerSession()));
				}
				catch (BaseTeamsException e)
				{
					instance.setStatus(ProcessInstanceStatus.ERROR);
					instance.setEndDate(new Date());
					throw new EldanexBpmException(e.getMessageId(), "Import of process instance " + processInstanceId + " failed: " + e, e);
				}
			}
			active.setStatus(ProcessStepStatus.COMPLETED);
			activate(instance, models.get(instance.getName()).indexOf(active.getName()) + 1);
		}
	}

	private static List<ProcessStep> steps(ProcessStepStatus[] statuses, String sortFieldName, String sortOrder)
	{
		List<ProcessStepStatus> wanted = statuses == null ? null : Arrays.asList(statuses);
		List<ProcessStep> found = new ArrayList<ProcessStep>();
		for (ProcessStep step : STEPS)
		{
			if (wanted == null || wanted.contains(step.getStatus()))
			{
				found.add(step);
			}
		}
		String field = sortFieldName;
		if ((field == null || field.isEmpty()) && wanted != null && wanted.size() == 1)
		{
			field = SORT_FIELDS.get(wanted.get(0));
		}
		if ("name".equalsIgnoreCase(field) || "assignee".equalsIgnoreCase(field))
		{
			Comparator<ProcessStep> order = Comparator.comparing("name".equalsIgnoreCase(field) ? ProcessStep::getName : ProcessStep::getAssignee,
				Comparator.nullsFirst(Comparator.<String>naturalOrder()));
			found.sort("desc".equalsIgnoreCase(sortOrder) ? order.reversed() : order);
		}
		return found;
	}

	@Override
	public ProcessStepCollection retrieveInboxItems(ProcessStepRequestCriteria criteria)
	{
		synchronized (INSTANCES)
		{
			List<ProcessStep> found = steps(criteria.getStatuses(), null, null);
			ProcessStepCollection collection = new ProcessStepCollection();
			collection.setTotalCount(found.size());
			collection.setProcessSteps(page(found, criteria.getPage(), criteria.getCount()));
			return collection;
		}
	}

	@Override
	public ProcessStep retrieveProcessStep(ProcessStepId processStepId, String language) throws EldanexBpmException
	{
		synchronized (INSTANCES)
		{
			for (ProcessStep step : STEPS)
			{
				if (step.getId().equals(processStepId))
				{
					return step;
				}
			}
		}
		throw new EldanexBpmException(NOT_FOUND, "No process step " + processStepId);
	}

	@Override
	public List<ProcessStep> retrieveProcessStepsByStatusWithSort(ProcessStepStatus[] statuses, String sortFieldName, String sortOrder, int page, int count, String language)
	{
		synchronized (INSTANCES)
		{
			return page(steps(statuses, sortFieldName, sortOrder), page, count);
		}
	}

	@Override
	public Long retrieveProcessStepsCountByStatus(ProcessStepStatus status)
	{
		synchronized (INSTANCES)
		{
			return Long.valueOf(steps(status == null ? null : new ProcessStepStatus[] { status }, null, null).size());
		}
	}

	/** Steps of this status are listed in the order they were activated again. */
	@Override
	public void setSortingProcess(ProcessStepStatus status)
	{
		synchronized (INSTANCES)
		{
			SORT_FIELDS.remove(status);
		}
	}

	/** Steps of this status are listed sorted by this field (name or assignee) when no other is asked for. */
	@Override
	public void setSortFieldProcess(String fieldName, String recordPlaceholder, ProcessStepStatus status)
	{
		synchronized (INSTANCES)
		{
			SORT_FIELDS.put(status, fieldName);
		}
	}

	/** The notification of a step waiting for its user: the step's name is its message. */
	@Override
	public ProcessNotification retrieveProcessNotification(ProcessStepId processStepId) throws EldanexBpmException
	{
		ProcessStep step = retrieveProcessStep(processStepId, null);
		ProcessNotification notification = new ProcessNotification();
		notification.setProcessStepId(step.getId());
		notification.setProcessInstanceId(step.getProcessInstanceId());
		notification.setMessage(step.getName());
		return notification;
	}

	/** A response to a notification completes its step, which routes the instance on. */
	@Override
	public void processNotificationResponse(ProcessNotification notification) throws EldanexBpmException
	{
		synchronized (INSTANCES)
		{
			ProcessStep step = retrieveProcessStep(notification.getProcessStepId(), null);
			if (step.getStatus() == ProcessStepStatus.COMPLETED)
			{
				throw new EldanexBpmException(NOT_FOUND, "Process step " + step.getId() + " is already completed");
			}
			routeActiveStep(step.getProcessInstanceId());
		}
	}
}
