package com.eldanex.test;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationService;
import com.weldero.job.Job;
import com.weldero.job.JobCriteria;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.MapMessage;

/**
 * The tests' way into the deployed server (scripts/start.sh): every client login is refused by the
 * licence check, so a job is tried behind it with the server's own internal session (user TSERVER),
 * handed to the bean as the session, through the bean's remote interface.
 */
public final class DeployedServer
{
	private DeployedServer()
	{
	}

	/**
	 * The server's internal session (AuthenticationService.createInternalServerSession): the server keeps
	 * it, and gives a new one once it is logged out (LogoutMessageListenerBeanRemoteTest logs it out).
	 */
	public static SecuritySession session() throws BaseTeamsException
	{
		return bean("AuthenticationBean", AuthenticationService.class).createInternalServerSession();
	}

	/** The job with its context once it has failed (a job stops at its first step's login), or as it is after 15 s. */
	public static Job failedJob(Long jobId, SecuritySession session) throws Exception
	{
		JobService jobs = bean("JobBean", JobService.class);
		JobCriteria criteria = new JobCriteria();
		criteria.setLoadJobContext(true);
		Job job = jobs.retrieveJob(jobId, criteria, session);
		for (int i = 0; i < 60 && job.getStatus() != Status.FAILED; i++)
		{
			Thread.sleep(250);
			job = jobs.retrieveJob(jobId, criteria, session);
		}
		return job;
	}

	/** The remote interface of a deployed bean (named by its class's simple name). */
	public static <T> T bean(String beanName, Class<T> remoteInterface) throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote(beanName, remoteInterface);
	}

	/**
	 * Sends a map message of the values to the queue or topic (its JMS name, e.g. opentext.asset-crop) as an outside
	 * sender does: the messaging user bpmevents of scripts/start.sh.
	 */
	public static void send(String destination, boolean topic, Map<String, ?> values) throws Exception
	{
		ConnectionFactory factory = (ConnectionFactory) EjbJndiUtil.getInitialContext().lookup("jms/RemoteConnectionFactory");
		try (JMSContext jms = factory.createContext("bpmevents", "bpmevents"))
		{
			MapMessage message = jms.createMapMessage();
			for (Map.Entry<String, ?> value : values.entrySet())
			{
				message.setObject(value.getKey(), value.getValue());
			}
			jms.createProducer().send(topic ? jms.createTopic(destination) : jms.createQueue(destination), message);
		}
	}
}
