/*
 * Reads the work-in-progress metadata configuration from its XML file and returns the scalar
 * fields it holds. The file check and path come from MetadataWorkInProgressTask. The bytes are
 * decoded as UTF-8, unmarshalled with JAXB and unwrapped from a JAXBElement when needed. A null
 * TaskResult tells RetrieveAllScalarFieldsTask to use the database instead, which happens when no
 * file exists or when reading it throws an IOException.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllScalarFieldsWIPTask extends MetadataWorkInProgressTask<MetadataField[]> 	 {

	private static final Log log = LogFactory.getLog(RetrieveAllScalarFieldsWIPTask.class);	

	@Override
	protected TaskResult<MetadataField[]> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<MetadataField[]> result = null;
		// Without a file the method returns null, not an empty result, so the caller can tell "no
		// file" apart from "file with no fields".
		if (workInProgressFileExists())
		{
			try
			{
				byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(this.getWIPFilePath());

				String xmlData = new String(xmlBytes, "UTF-8");
				Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);
				
				MetadataConfiguration config = null;
				// The deserialized object is either the configuration itself or a JAXBElement
				// wrapping it, and both forms are handled; any other type makes the cast below
				// throw ClassCastException.
				if (obj instanceof MetadataConfiguration)
				{
					config = (MetadataConfiguration) obj;
				}
				else
				{
					@SuppressWarnings("unchecked")
					JAXBElement<MetadataConfiguration> jaxbElement = (JAXBElement<MetadataConfiguration>) obj;
					config = jaxbElement.getValue();									
				}
				
				result = new TaskResult<MetadataField[]>();
				// Whatever array the configuration returns, null included, becomes the result
				// object.
				result.setResultObject(config.getAllScalarMetadataFields());
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is also an IOException; either way the failure is only
				// logged and result stays null, so the caller reads from the database.
				log.warn("Couldn't read work in progress file, reading from database");
			} catch (IOException e) {
				log.warn("Couldn't read work in progress file, reading from database");				
			}
		}
		
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

}
