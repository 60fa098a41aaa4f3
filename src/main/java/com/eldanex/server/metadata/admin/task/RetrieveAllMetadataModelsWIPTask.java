/*
 * Reads the metadata models from the work-in-progress XML file, when one exists, by decoding its
 * bytes as UTF-8 and deserializing a MetadataConfiguration with JAXB. A null TaskResult means
 * there is no file or it could not be read. RetrieveAllMetadataModelsTask treats that null as its
 * cue to load from the database instead.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.metadata.MetadataModel;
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
 * Retrieves an array of all metadata models
 *
 */
public class RetrieveAllMetadataModelsWIPTask extends MetadataWorkInProgressTask<MetadataModel[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAllMetadataModelsWIPTask.class);
	/**
	 * Only decides whether getMetadataModelCategoryMap is called, and the returned models are the
	 * same either way; RetrieveAllMetadataModelsTask builds this task with the no-arg constructor,
	 * so there it stays false.
	 */
	private boolean _loadCategories = false;

	
	public RetrieveAllMetadataModelsWIPTask()
	{
		
	}
	
	public RetrieveAllMetadataModelsWIPTask(boolean loadCategories)
	{
		_loadCategories = loadCategories;
	}
	@Override
	protected TaskResult<MetadataModel[]> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		TaskResult<MetadataModel[]> result = null;



		if (workInProgressFileExists())
		{
			try
			{

				byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(getWIPFilePath());
				String xmlData = new String(xmlBytes, "UTF-8");				
				Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);
				
				// the deserialized value may be the configuration itself
				// or a JAXBElement wrapping it
				MetadataConfiguration config = null;
				if (obj instanceof MetadataConfiguration)
					config = (MetadataConfiguration)obj;
				else
				{
					// A deserialized object that is neither a MetadataConfiguration nor a
					// JAXBElement makes this cast throw ClassCastException, which is not caught in
					// this method.
					JAXBElement jaxbElement = (JAXBElement)obj;
					config = (MetadataConfiguration)jaxbElement.getValue();
				}
				
				MetadataModel[] models = config.getModels();
				// the category map is read but not used
				if (_loadCategories)
				{
					config.getMetadataModelCategoryMap(); 
				}
				
				result = new TaskResult<MetadataModel[]>();
				result.setResultObject(models);

			}
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException and must be caught first;
				// both leave result null so the caller falls back to the database, while other
				// exceptions propagate.
				log.warn("Couldn't read work in progress file, reading from database");
			} 
			catch (IOException e) 
			{
				log.warn("Couldn't read work in progress file, reading from database");
			}
		}



		log.trace("<<executeTask()");
		
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{

	}

}
