/*
 * Reads the metadata categories out of the work-in-progress staging file, giving null instead of a
 * result when the file is not reported or cannot be read. The file at getWIPFilePath() is decoded
 * as UTF-8 and unmarshalled into a MetadataConfiguration, and getAllCategories() supplies the
 * result object. RetrieveAllCategoriesTask uses a null result from this task to fall back to
 * RetrieveAllCategoriesFromDBTask.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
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

/**
 * Executes a task to retrieve the staged metadata categories in the work-in-progress staging file.
 *
 */
public class RetrieveAllCategoriesWIPTask extends MetadataWorkInProgressTask<MetadataCategory[]>
{
	/** The logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveAllCategoriesWIPTask.class);

    /** Default constructor for RetrieveAllCategoriesWIPTask */
    public RetrieveAllCategoriesWIPTask()
    {
      // Empty
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, 
     * com.eldanex.security.SecuritySession)
     */
    protected TaskResult<MetadataCategory[]> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    	log.trace(">>executeTask()");
    	
        TaskResult<MetadataCategory[]> result = null;
        
        // Without a staging file the try block is skipped and null is returned.
        if (workInProgressFileExists())
        {
            try
            {
                // deserialize the work in progress
                byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(this.getWIPFilePath());                
                String xmlData = new String(xmlBytes, "UTF-8");
                
                // The unmarshalled object may be the configuration itself or a JAXBElement
                // wrapping it, so both cases are handled below.
                Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);

                MetadataConfiguration config = null;
                
                if (obj instanceof MetadataConfiguration)
                {
                    config = (MetadataConfiguration)obj;
                }
                else
                {
                    // In this branch the object is treated as a JAXBElement, and getValue() yields
                    // the wrapped MetadataConfiguration.
                    JAXBElement jaxbElement = 
                        (JAXBElement)obj;
                    
                    config = (MetadataConfiguration)jaxbElement.getValue();       
                }
               
                // The result is non-null once the file has been parsed, even if getAllCategories()
                // returns null or an empty array.
                result = new TaskResult<MetadataCategory[]>();
                result.setResultObject(config.getAllCategories());            
            }
            catch (FileNotFoundException e)
            {
                // The subclass FileNotFoundException is caught ahead of IOException; both leave
                // result null, and other exceptions are not caught here.
                log.warn("Couldn't read work in progress file, reading from database");
            }
            catch (IOException e)
            {
            	log.warn("Couldn't read work in progress file, reading from database");
            }
        }
        
        log.trace("<<executeTask()");  
        
        // Null means the staging file was absent or unreadable.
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
