/*
 * Stores Spring Batch execution-context maps by wrapping each map in a JobDataContextWrapper and
 * passing it to a JAXBSerializer, and rebuilds the map on read by unwrapping the wrapper it
 * deserializes. The two methods must stay symmetric: serialize has to write what deserialize can
 * read back as a JobDataContextWrapper, or saved contexts can no longer be loaded.
 */
package com.weldero.server.job.common;

import com.eldanex.common.serialization.JAXBSerializer;
import com.weldero.job.context.JobDataContextWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.repository.ExecutionContextSerializer;
import org.springframework.beans.factory.InitializingBean;

public class CustomExecutionContextSerializer  implements ExecutionContextSerializer, InitializingBean {

	private static final Log log = LogFactory.getLog(CustomExecutionContextSerializer.class);
	/**
	 * One serializer instance is reused for every call on this bean, in both directions.
	 */
	private JAXBSerializer serializer = new JAXBSerializer();
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> deserialize(InputStream in) throws IOException {
		log.trace(">>deserialize()");	
		JobDataContextWrapper mapSerializer = serializer.deserialize(in, JobDataContextWrapper.class);		
		log.trace("<<deserialize()");
		return mapSerializer.getJobData();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	@Override
	public void serialize(Map<String, Object> data, OutputStream outputStream)
			throws IOException {
		log.trace(">>serialize()");
		JobDataContextWrapper mapSerializer = new JobDataContextWrapper(data);
		serializer.serialize(outputStream, mapSerializer);
		log.trace("<<serialize()");
	}
}
