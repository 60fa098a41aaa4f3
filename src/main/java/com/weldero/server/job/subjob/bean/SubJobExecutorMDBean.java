/*
 * Runs one sub job when a message arrives on the SubJobExecutor topic. The map message carries a
 * sub-job id and a serialized SubJobRequest, which is deserialized with JAXB. The request's job
 * name selects the Spring Batch Job bean, and a JobExecution is created in the job repository with
 * parameters built from the request. The job context is saved against that execution, and then the
 * job runs synchronously in the listener's thread. Any exception along the way is logged and not
 * rethrown.
 */
package com.weldero.server.job.subjob.bean;

import com.eldanex.common.serialization.JAXBSerializer;
import com.weldero.job.subjob.SubJobRequest;
import com.weldero.server.job.factory.BeanFactory;
import com.weldero.server.job.service.DefaultJobPluginServiceImpl;

import java.util.Random;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.repository.JobRepository;

@MessageDriven(activationConfig = {
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/SubJobExecutor"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic")
})
@Resources({
        @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:jboss/jdbc/teamsdb"),
        @Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "java:global/jms/TEAMS/events")})
public class SubJobExecutorMDBean implements MessageListener {
	
	private static final Log log = LogFactory.getLog(SubJobExecutorMDBean.class);
	
	public void onMessage(Message message) {
		
		log.trace(">>onMessage");
			
		try {
		
		MapMessage mapMessage = (MapMessage) message;
		Long subJboid = mapMessage.getLong("subJobId");
		String subJobRequestStr = mapMessage.getString("subJobRequest");
		
		JAXBSerializer jaxbSerializer = new JAXBSerializer();
		SubJobRequest subJobRequest = jaxbSerializer.deserialize(subJobRequestStr, SubJobRequest.class);
		
		log.debug("Executing a sub job. Sub Job Name: " + subJobRequest.getJobName());
		
		// The job name must match a bean in BeanFactory. A bean that is not a Job fails the cast,
		// and the resulting exception is only logged.
		Job job = (Job) BeanFactory.getInstance().getBean(subJobRequest.getJobName());
		
		JobRepository jobRepository = (JobRepository) BeanFactory.getInstance().getBean("jobRepository");
				
		// random offset keeps the job parameters unique for every execution
		Random random = new Random();
		// n may be negative or large, so the "time" parameter is not a real clock value. A sum
		// past Long.MAX_VALUE wraps around without an error.
		long n = random.nextLong();

		JobParametersBuilder jobParametersBuilder = new JobParametersBuilder()
				.addString("loginId", subJobRequest.getLoginId())
				.addLong("time", System.currentTimeMillis() + n)
				.addString("jobName", subJobRequest.getJobName())
				.addString("persistentType", subJobRequest.getPersistentType())
				.addLong("parentJobInstanceId", subJobRequest.getParentJobInstanceId())
				.addLong("otmmJobId", subJobRequest.getOtmmJobId())
				.addLong("subJobId", subJboid);
		
		// The jobClass parameter is only present when the request names one, so executions without
		// a class have no such key.
		if (subJobRequest.getJobClass() != null) {
			jobParametersBuilder.addString("jobClass", subJobRequest.getJobClass());
		}
		
		JobParameters jobParameters = jobParametersBuilder.toJobParameters();
		
		// The execution is created before the context is saved, because saveJobContext takes the
		// execution to store the context against.
		JobExecution jobExecution = jobRepository.createJobExecution(job.getName(), jobParameters);
		
		DefaultJobPluginServiceImpl jobServiceImpl = new DefaultJobPluginServiceImpl();
		
		jobServiceImpl.saveJobContext(subJobRequest.getJobContext(), jobExecution, subJobRequest.getPersistentType(), subJobRequest.getJobClass());
		
		// onMessage returns only after the whole job has run.
		job.execute(jobExecution);
		
		} catch (Exception e) {
			log.error(e);
		}
		
		log.trace("<<onMessage");

	}
	
}
