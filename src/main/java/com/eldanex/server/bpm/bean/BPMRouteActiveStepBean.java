/*
 * Routes a BPM process instance to its next active work step when a routing event arrives on a JMS
 * queue. onMessage turns the map message into an Event and hands it to processEvent. processEvent
 * first checks a system setting that switches routing on or off. It then reads the instance id,
 * process name and optional serialized process data from the event's name/value pairs. If the
 * process name is not in the configured filter list, it borrows a BPMService from a shared pool,
 * optionally merges the process data, routes the step and returns the service to the pool.
 */
package com.eldanex.server.bpm.bean;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessStepStatus;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.event.Event;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.server.bpm.pool.BpmInternalUserConnectionPool;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * To route a process to the next of active workstep.
 */
@MessageDriven(activationConfig = {
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/eldanex/bpm-route-activestep"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@Resources({
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA") })
public class BPMRouteActiveStepBean implements MessageListener {
	/**
	 * Logging for this class
	 */
	private static final Log log = LogFactory.getLog(BPMRouteActiveStepBean.class);

	// Injected by the container; onMessage uses it to mark the current transaction for rollback
	// when handling fails.
	@Resource
	private javax.ejb.MessageDrivenContext _context;

	protected MessageDrivenContext getMessageDrivenContext() {
		return _context;
	}

	/**
	 * Constructor.
	 */
	public BPMRouteActiveStepBean() {
	}

	public void onMessage(Message message) {
		MapMessage mapMessage = (MapMessage) message;
		try {
			// EventUtils builds the Event from the map message's fields; its data array is where
			// processEvent looks for the routing parameters.
			Event event = EventUtils.buildEvent((MapMessage) message);
			processEvent(event);
		} catch (Throwable t) {
			// Every Throwable, including the checked exceptions processEvent declares, is logged
			// and the container transaction is marked rollback-only rather than rethrown, so the
			// work done in this call is undone.
			log.error("Task execution failed: " + t, t);
			_context.setRollbackOnly();
		}
	}

	private void processEvent(Event event) throws BaseTeamsException, ClassNotFoundException, IOException {
		String processInstanceId = null;
		String processName = null;
		boolean saveProcessData = false;
		Map<String, Object> processDataMap = null;
		// Boolean.valueOf is true only for "true" in any case; a missing (null) or other value
		// disables routing.
		Boolean routeWorkStepEnabled = Boolean.valueOf(SystemSettingTaskHelper
				.getSystemSetting("BPM", "SERVER",
						"ROUTE_ACTIVE_STEPS_ENABLED"));
		if (routeWorkStepEnabled) {
			NameValue[] nameValues = event.getData();
			String eventId = event.getEventId().asString();
			if (nameValues != null) {
				for (NameValue nameValue : nameValues) {
					if (nameValue.getName().equals("ProcessInstanceId")) {
						processInstanceId = nameValue.getValue();
					} else if (nameValue.getName().equals("ProcessName")) {
						processName = nameValue.getValue();
					} else if (nameValue.getName().equals("PARAMETER__SAVE_PROCESS_CONTEXT")) {
						// new Boolean(String) follows the same rule, so "TRUE" saves the context
						// while "yes" or a null value does not.
						saveProcessData = new Boolean(nameValue.getValue());
					} else if (nameValue.getName().equals("PARAMETER__PROCESS_CONTEXT")) {
						String encodedContext = nameValue.getValue();
						if (StringUtils.isNotBlank(encodedContext)) {
							// The value is Base64 text that is decoded to bytes and then
							// deserialized back into the process-data map.
							processDataMap = (HashMap<String, Object>) ObjectSerializationUtils
									.deserializeObject(Base64.decodeBase64(encodedContext));
						}
					}
				}
			}

			// A process is routed when an instance id is present and either the event has no
			// process name, no filter list is configured, or the name is not in the list; for
			// example, name "Onboarding" with filter "Payroll,Onboarding" is skipped.
			List<String> processRouteFilterList = getProcessRouteFilterList();
			// No configured filter list means no process is filtered out
			if (!StringUtils.isEmpty(processInstanceId) && (processName == null
					|| (processName != null && (processRouteFilterList == null
							|| !processRouteFilterList.contains(processName))))) {
				log.debug("Routing an active workitem in the process instance:" + processInstanceId);
				// The service is taken from a shared pool, and the finally block below gives it
				// back even if retrieval, update or routing throws.
				BPMService service = BpmInternalUserConnectionPool.getInstance().borrowObject();
				try {
				ProcessInstanceId pId = new ProcessInstanceId(processInstanceId);
				// The context is merged only when saving was requested and the decoded map has
				// entries; otherwise the step is routed with the stored data unchanged.
				if (saveProcessData && processDataMap != null && processDataMap.size() > 0) {
					ProcessInstance<ProcessInstanceContext> pInstance = service.retrieveProcessInstance(pId, true);
					// putAll overwrites stored entries that have the same keys as the event's data
					// and keeps all other entries.
					pInstance.getProcessInstanceContext().getProcessData().putAll(processDataMap);
					// The merged context is written back before routeActiveStep, so the routed
					// step works with the updated data.
					service.updateProcessContext(pId, pInstance.getProcessInstanceContext(), ProcessStepStatus.AGENT);
				}

				service.routeActiveStep(pId);
				} finally {
				BpmInternalUserConnectionPool.getInstance().returnObject(service);
				}
			} else {
				if (StringUtils.isEmpty(processInstanceId)) {
					log.warn("BPM Route Step event with id:" + eventId
							+ " will not be processed as process instance id is not available for routing the active process.");
				} else {
					log.info(processName + " process with process instance id " + processInstanceId
							+ " will not be routed as the corresponding process class is in the filtered list of processes for routing");
				}
			}
		} else {
			log.info("Process with process instance id " + processInstanceId
					+ " will not be routed as routing of active work step is disabled");
		}
	}

	private static List<String> getProcessRouteFilterList() {
		List<String> procesFilterList = null;
		// A missing setting yields null, which the caller treats as "filter nothing".
		String processFilterString = SystemSettingTaskHelper
				.getSystemSetting("BPM", "SERVER",
						"ROUTE_PROCESS_FILTER_LIST");
		if (processFilterString != null) {
			// Entries are not trimmed, so "A, B" yields "A" and " B" and matches only names
			// spelled exactly that way; an empty setting gives one empty entry, while "," gives
			// none and so returns null.
			String[] processNames = processFilterString.split(",");
			if (processNames.length > 0) {
				procesFilterList = Arrays.asList(processNames);
			}
		}
		return procesFilterList;
	}

}
