package com.eldanex.test;

import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.server.job.interfaces.ExecutorServiceLocal;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.BaseStep;
import com.weldero.server.job.step.JobData;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.naming.InitialContext;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Deployed by {@link InServer} beside teams.jar (not part of the program): makes a step or decider as a job file
 * configures it (its properties, and the map that the activity modeler hands it) and calls ExecutorBean with it as the
 * job's Executor does.
 */
@Stateless
@Remote(ExecutorCaller.class)
public class ExecutorCallerBean implements ExecutorCaller
{
	@Override
	public Object[] execute(String actionClass, Map<String, String> properties, Long jobInstanceId, JobContext context,
		SecuritySession session) throws Exception
	{
		Object action = Class.forName(actionClass).getConstructor().newInstance();
		BeanUtils.populate(action, properties);
		JobData data = new JobData();
		data.setJobInstanceId(jobInstanceId);
		data.setInitiatorLoginId(session.getLoginName());
		data.setJobParameters(new HashMap<String, Object>());
		ExecutorServiceLocal executor = (ExecutorServiceLocal) new InitialContext()
			.lookup("java:global/teams/ExecutorBean!" + ExecutorServiceLocal.class.getName());
		Object status = action instanceof BaseStep ? executor.executeStep((BaseStep) action, data, context, session).name()
			: executor.executeDecider((BaseJobDecider) action, data, context).getStatus();
		return new Object[] { status, context };
	}
}
