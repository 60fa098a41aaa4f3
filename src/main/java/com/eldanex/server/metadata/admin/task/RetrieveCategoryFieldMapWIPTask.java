package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.metadata.MetadataCategoryFieldMap;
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

/**
 * RetrieveCategoryFieldMapWIPTask was designed to retrieve the metadata category field maps that
 * were set up on a metadata domain in the work in process file if any
 */
public class RetrieveCategoryFieldMapWIPTask extends
		MetadataWorkInProgressTask<MetadataCategoryFieldMap[]> {
	private static final Log log = LogFactory.getLog( RetrieveCategoryFieldMapWIPTask.class );

	/**
	 * Executes the task of retrieving the category field maps from the work in progress file
	 * if that work in progress file exists
	 */
	@Override
	protected TaskResult<MetadataCategoryFieldMap[]> executeTask(
			TaskRequest aRequest, SecuritySession aSession)
			throws BaseTeamsException {
		log.trace( ">>executeTask()" );

		TaskResult<MetadataCategoryFieldMap[]> result = null;

		// When no work in progress file exists, result stays null, which is the signal the caller
		// uses to fall back to the database.
		if(workInProgressFileExists()){
			try {
				//read the work in progress file into a byte array
				byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(getWIPFilePath());
				//get a string from the byte array
				String xmlData = new String(xmlBytes,"UTF-8");
				//deserialize an object from the xml string
				Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);
				MetadataConfiguration config = null;
				// Deserialization may return either the configuration itself or a JAXBElement
				// wrapping it, so both shapes are unwrapped to the same config.
				if(obj instanceof MetadataConfiguration){
					config = (MetadataConfiguration)obj;
				}else{
					// Any other returned type makes this cast throw ClassCastException, which is
					// not caught below and escapes the task.
					JAXBElement jaxbElement = (JAXBElement)obj;
					config = (MetadataConfiguration)jaxbElement.getValue();
				}
				//create the task result and set the category field map in the result
				result = new TaskResult<MetadataCategoryFieldMap[]>();
				result.setResultObject((config.getMetadataCategoryFieldMap()));
			} catch (FileNotFoundException e) {
				//the file doesn't exist, its ok to do nothing
				log.warn("Couldn't read work in progress file, reading from database");
			} catch (IOException e) {
				//if there is i/o problem ignore and try loading from db
				log.warn("Couldn't read work in progress file, reading from database");
			}
		}
		log.trace( "<<executeTask()" );
		return result;
	}

	/**
	 * validate request- nothing to validate here
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
	}
}
