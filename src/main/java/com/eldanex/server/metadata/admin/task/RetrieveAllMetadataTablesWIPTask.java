/*
 * Reads all metadata tables from the work-in-progress XML file when it exists, by decoding the
 * bytes as UTF-8 and deserializing a MetadataConfiguration with JAXB. It returns null when there
 * is no file or when reading fails with an IOException. RetrieveAllMetadataTablesTask then loads
 * the tables from the database instead.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.metadata.MetadataTable;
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
 * Retrieves an array of all metadata tables
 *
 */
public class RetrieveAllMetadataTablesWIPTask extends MetadataWorkInProgressTask<MetadataTable[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAllMetadataTablesWIPTask.class);

	@Override
	protected TaskResult<MetadataTable[]> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		TaskResult<MetadataTable[]> result = null;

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
					// Any other deserialized type makes this cast throw ClassCastException, which
					// is not caught and leaves the method.
					JAXBElement jaxbElement = (JAXBElement)obj;
					config = (MetadataConfiguration)jaxbElement.getValue();
				}
				
				result = new TaskResult<MetadataTable[]>();
				// The tables come directly from the configuration, so unlike the database path no
				// entity-to-table conversion is done here.
				result.setResultObject(config.getAllMetadataTables());

			}
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException must be caught before its superclass IOException; either
				// one leaves result null, so the caller falls back to the database.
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
