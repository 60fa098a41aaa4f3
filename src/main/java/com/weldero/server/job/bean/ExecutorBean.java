/*
 * Runs a single job step or job decider, each in its own new container transaction, and returns
 * the status it reports. A step is wrapped in a StepExecutionTask and run through the inherited
 * task runner under the caller's security session, whereas a decider is called directly with no
 * session. The bean keeps no state between calls.
 */
package com.weldero.server.job.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.JobContext;
import com.weldero.server.job.interfaces.ExecutorServiceLocal;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.BaseStep;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.StepExecutionTask;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

@Stateless
@Local(ExecutorServiceLocal.class)
@Resources({
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events") })
public class ExecutorBean extends TeamsSessionBean {
	// REQUIRES_NEW suspends any caller transaction and starts a fresh one, so work done by the
	// step commits or rolls back on its own, apart from the caller's transaction.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public StepStatus executeStep(final BaseStep baseStep, final JobData jobData, final JobContext jobContext,
			final SecuritySession securitySession) throws BaseTeamsException {
		final StepExecutionTask stepExecutionTask = new StepExecutionTask(baseStep, jobData, jobContext);
		// Uses the inherited executeTaskWithoutValidation rather than executeTask, and hands back
		// the StepStatus carried as the task result's object.
		final TaskResult<StepStatus> taskResult = super.executeTaskWithoutValidation(stepExecutionTask, securitySession);
		return taskResult.getResultObject();
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public DeciderStatus executeDecider(final BaseJobDecider baseJobDecider, final JobData jobData,
			final JobContext jobContext) throws BaseTeamsException {
		// The decider runs inside this bean's new transaction but is not wrapped in a task, so no
		// security session is involved.
		return baseJobDecider.executeDecider(jobData, jobContext);
	}
}
