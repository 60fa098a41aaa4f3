/*
 * Reads the model-category map from the work-in-progress XML file. When the file exists, its bytes
 * are decoded as UTF-8 and unmarshalled through JAXB into a MetadataConfiguration, and the
 * configuration's map is returned inside a new TaskResult. A missing file or an I/O failure leaves
 * the result null, which RetrieveModelCategoryMapTask treats as the cue to load from the database.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.metadata.MetadataModelCategoryMap;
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

public class RetrieveModelCategoryMapWIPTask 
	extends MetadataWorkInProgressTask<MetadataModelCategoryMap[]>{

	
	//////// static /////////
	
	private static final Log log = LogFactory.getLog(RetrieveModelCategoryMapWIPTask.class);
	
	//////// methods /////////

	@Override
	protected TaskResult<MetadataModelCategoryMap[]> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<MetadataModelCategoryMap[]> result = null;
		
		// Without a file the method returns null at once, and no warning is logged.
		if(this.workInProgressFileExists()){
			try {
				byte[]xmlBytes = FileUtils.getByteArrayFromFilePath(
						this.getWIPFilePath());
			
				String xmlData = new String(xmlBytes, "UTF-8");
				Object obj = 
					JaxbSerializationUtil.deserializeObjectFromString(
							xmlData,MetadataConfiguration.class);
			
				MetadataConfiguration config = null;
				if (obj instanceof MetadataConfiguration) {
					config = (MetadataConfiguration) obj;
				} else {
					// JAXB may hand back the root directly or wrapped in a JAXBElement; both forms
					// are reduced to the configuration here.
					@SuppressWarnings("rawtypes")
					JAXBElement jaxbElement = (JAXBElement)obj;
					config = (MetadataConfiguration)jaxbElement.getValue();
				}
				
				result = new TaskResult<MetadataModelCategoryMap[]>();
				// The configuration's array is passed through without copying or filtering. A
				// TaskResult is built even when that array is null, so the caller still sees a
				// non-null result.
				result.setResultObject(config.getMetadataModelCategoryMap());
			} catch (FileNotFoundException e) {
				//just don't do anything with the exception
				log.warn("Couldn't read work in progress file, reading from database");
			} catch (IOException e) {
				//just don't do anything with the exception
				log.warn("Couldn't read work in progress file, reading from database");
			}
		}
		
		log.trace("<<executeTask()");
		// A null return means only that no file was found or it could not be read; a parsed file
		// always yields a non-null result.
		return result;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
}
