/*
 * Reads the cascading groups out of the work-in-progress staging file. It returns null instead of
 * a result when no file is reported or the file cannot be read. When workInProgressFileExists() is
 * true, the bytes at getWIPFilePath() are decoded as UTF-8 and unmarshalled into a
 * MetadataConfiguration, and its cascading-group array becomes the result object.
 * RetrieveAllCascadingGroupsTask treats a null result from this task as the signal to load from
 * the database instead.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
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

public class RetrieveAllCascadingGroupsWIPTask extends MetadataWorkInProgressTask<CascadingGroup[]>
{
	/** The logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveAllCascadingGroupsWIPTask.class);
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, 
     * com.eldanex.security.SecuritySession)
     */
    protected TaskResult<CascadingGroup[]> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    	log.trace(">>executeTask()");
    	
        TaskResult<CascadingGroup[]> result = null;
        
        // Without a staging file nothing is read, and result stays null.
        if (workInProgressFileExists())
        {
            try
            {
                // deserialize the work in progress
                byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(this.getWIPFilePath());                 
                String xmlData = new String(xmlBytes, "UTF-8");
                
                // JAXB may return the MetadataConfiguration itself or wrap it in a JAXBElement, so
                // the branch below handles both shapes.
                Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);

                MetadataConfiguration config = null;
                
                if (obj instanceof MetadataConfiguration)
                {
                    config = (MetadataConfiguration)obj;
                }
                else
                {
                    // getValue() unwraps the element to the MetadataConfiguration it carries.
                    JAXBElement jaxbElement = (JAXBElement)obj;
                    config = (MetadataConfiguration)jaxbElement.getValue();       
                }
               
                // A TaskResult is created even when getCascadingGroups() gives null or an empty
                // array, so the return value is non-null whenever the file was read and parsed.
                result = new TaskResult<CascadingGroup[]>();
                result.setResultObject(config.getCascadingGroups());            
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException must be caught before its superclass IOException. Both
                // leave result null so the caller can fall back, and any other exception
                // propagates.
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

	/**
	 * No request or session checks are made here; the empty body throws nothing.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Empty
	}
}
