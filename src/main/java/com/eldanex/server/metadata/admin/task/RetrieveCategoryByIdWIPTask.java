/*
 * Finds one metadata category by id in the work-in-progress metadata configuration file. It reads
 * the file at the path from MetadataWorkInProgressTask, decodes it as UTF-8, unmarshals a
 * MetadataConfiguration with JAXB and walks getAllCategories in order for the first id match.
 * Returning null means no file or a failed read, and RetrieveCategoryByIdTask then loads from
 * storage. A TaskResult holding null means the file was read but had no matching category, and
 * storage is then not consulted.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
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

public class RetrieveCategoryByIdWIPTask extends MetadataWorkInProgressTask<MetadataCategory>  {

	private static final Log log = LogFactory.getLog(RetrieveCategoryByIdWIPTask.class);
	/**
	 * Id compared against each category's id; set only by the constructor.
	 */
	private TeamsIdentifier _categoryId = null;
	
	public RetrieveCategoryByIdWIPTask(TeamsIdentifier categoryId) {
		_categoryId = categoryId;
	}


	@Override
	protected TaskResult<MetadataCategory> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask()");

		TaskResult<MetadataCategory> result = null;
		// No file leaves result null, which RetrieveCategoryByIdTask takes as a cue to use
		// storage.
		if (workInProgressFileExists())
		{
			try 
			{
				byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(this.getWIPFilePath());
				String xmlData = new String(xmlBytes, "UTF-8");
			
				Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);

				MetadataConfiguration config = null;
				// The deserialized object may be the configuration itself or a JAXBElement around
				// it; either way config ends up as the configuration.
				if (obj instanceof MetadataConfiguration) {
					config = (MetadataConfiguration) obj;
				} else {
					@SuppressWarnings("unchecked")
					JAXBElement<MetadataConfiguration> jaxbElement = (JAXBElement<MetadataConfiguration>) obj;
					config = jaxbElement.getValue();									
				}


				// A null array skips the loop, giving the same result as a file with no matching
				// category.
				MetadataCategory[] allCategories = config.getAllCategories();
				MetadataCategory category  = null;
				if (allCategories != null)
				{
					for (int i = 0; i < allCategories.length; i++)
					{
						// The loop stops at the first equal id, so with duplicate ids the earliest
						// category in the array is returned.
						if (allCategories[i].getId().equals(_categoryId))
						{
							category = allCategories[i];
							break;
						}
					}
				}

				// Built even when category is null, so the caller treats the file as authoritative
				// for this id.
				result = new TaskResult<MetadataCategory>();
				result.setResultObject(category);
				
			} catch (FileNotFoundException e) {
				// Read failures are only logged; result stays null so the caller falls back to
				// storage.
				log.warn("Couldn't read work in progress file, reading from database");
			} catch (IOException e) {
				log.warn("Couldn't read work in progress file, reading from database");		
			}
		}

		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{

	}

}
