package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task saves xml data representing the state of the Metadata Model Editor
 * to a Work In Progress xml file.
 * 
 * 
 */
public class SaveMetadataWorkInProgressTask extends MetadataWorkInProgressTask
{

	/** Logger instance */
    private static final Log log = LogFactory.getLog(SaveMetadataWorkInProgressTask.class );

	/** The xml representation of the Metadata Model Editor */
	private String _xmlData = null;

	/**
	 * Constructor for the Task that takes in the data to store in the xml file
	 * @param xmlData The data to save to the xml file.
	 */
	public SaveMetadataWorkInProgressTask(String xmlData)
	{
		_xmlData = xmlData;
	}
	
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		// MAKE SURE THE DATA TO WRITE TO THE XML FILE EXISTS
		if(_xmlData == null || _xmlData.length() == 0)
		{
			throw LogUtils.logException(new BaseTeamsException("Could not write Metadata Editor work in progress file, null file", "Empty xml file"));

		}
		
	}// end validate

	/**
	 * Save work in progress information regarding changes made in the Metadata
	 * Model Editor.
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, 
									 SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");
		FileOutputStream fileOutputStream = null;
		try
		{
			// IF OUR PREVIOUS FILE EXISTS
			// DELETE IT
			if(workInProgressFileExists() )
			{
				deleteWorkInProgressFile();
			}
			
			// CREATE A NEW xml FILE
			fileOutputStream = new FileOutputStream(new File(getWIPFilePath()));
			
			// GET THE BYTES FROM THE STRING, AND SAVE THEM OUT
			byte[] xmlBytes = _xmlData.getBytes("UTF-8");
			fileOutputStream.write(xmlBytes);

			// The stream is closed here and again in finally; a second close on FileOutputStream
			// has no effect.
			fileOutputStream.close();
		}
		catch (FileNotFoundException e) 
		{
			// File errors are logged and rethrown, so the caller learns when nothing was written.
			throw LogUtils.logException(new BaseTeamsException("Could not write Metadata Editor work in progress file, FileNotFound", e.getMessage()));
		}
		catch (IOException e) 
		{
			throw LogUtils.logException(new BaseTeamsException("Could not write Metadata Editor work in progress file, IOException", e.getMessage()));
		}
		finally
		{
			try
			{
				// The null check covers the case where the constructor threw before the stream was
				// assigned.
				if(fileOutputStream != null) fileOutputStream.close();
			}
			catch (IOException e) 
			{
				LogUtils.logException(new BaseTeamsException("Could not write Metadata Editor work in progress file, IOException", e.getMessage()));
			}
			
		}
		log.trace("<<<ExecuteTask");
        
		// The returned result carries no object; a write failure is reported by the thrown
		// exception.
		return new TaskResult();
	}


}
