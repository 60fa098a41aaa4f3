/*
 * Looks up one cascading group by id in the work-in-progress metadata configuration file. It takes
 * the path from MetadataWorkInProgressTask, decodes the bytes as UTF-8, unmarshals a
 * MetadataConfiguration with JAXB and scans its cascading groups in order for a matching id. Two
 * outcomes must be kept apart: a null return means no file or an unreadable one, while a
 * TaskResult holding null means the file was read but has no such group.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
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

public class RetrieveCascadingGroupByIdWIPTask extends MetadataWorkInProgressTask<CascadingGroup> {

	private static final Log log = LogFactory.getLog(RetrieveCascadingGroupByIdWIPTask.class);	
	
	/**
	 * Id compared against each group's id; set only by the constructor.
	 */
	private TeamsIdentifier _groupId = null;
	
	public RetrieveCascadingGroupByIdWIPTask(TeamsIdentifier groupId) {
		_groupId = groupId;
	}

	@Override
	protected TaskResult<CascadingGroup> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<CascadingGroup> result = null;
		// Without a file, result stays null and the calling task goes to the database.
		if (workInProgressFileExists())
		{
			try {
				byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(this.getWIPFilePath());
				String xmlData = new String(xmlBytes, "UTF-8");

				Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);

				MetadataConfiguration config = null;
				// The deserializer may return the configuration itself or a JAXBElement wrapping
				// it; both forms are unwrapped here.
				if (obj instanceof MetadataConfiguration) {
					config = (MetadataConfiguration) obj;
				} else {
					@SuppressWarnings("unchecked")
					JAXBElement<MetadataConfiguration> jaxbElement = (JAXBElement<MetadataConfiguration>) obj;
					config = jaxbElement.getValue();									
				}

				// A null array is treated like an empty one: the loop is skipped and the result
				// holds null.
				CascadingGroup [] allGroups = config.getCascadingGroups();
				CascadingGroup group  = null;
				if (allGroups != null)
				{
					for (int i = 0; i < allGroups.length; i++)
					{
						// The first group whose id equals _groupId wins; later groups with the
						// same id are ignored.
						if (allGroups[i].getId().equals(_groupId))
						{
							group = allGroups[i];

							break;
						}
					}
				}

				// A result is created even when nothing matched, which stops
				// RetrieveCascadingGroupByIdTask from querying the database.
				result = new TaskResult<CascadingGroup>();
				result.setResultObject(group);
			} catch (FileNotFoundException e) {
				// Either read failure only logs and leaves result null, so the calling task falls
				// back to the database.
				log.warn("Couldn't read work in progress file, reading from database");
			} catch (IOException e) {
				log.warn("Couldn't read work in progress file, reading from database");		
			}
		}

		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}

}
