/*
 * Reads the lookup domains out of the work-in-progress staging file and returns them in a
 * TaskResult, or returns null when the file is not reported or cannot be read. The bytes at
 * getWIPFilePath() are decoded as UTF-8 and unmarshalled into a MetadataConfiguration, whose
 * getLookupDomains() array becomes the result object. RetrieveAllDomainsTask builds this task with
 * the no-argument constructor and, on a null result, falls back to RetrieveAllDomainsFromDBTask.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.metadata.admin.LookupDomain;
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
 * Executes a task to retrieve the staged lookup domains in the work-in-progress staging file.
 *
 */
public class RetrieveAllDomainsWIPTask extends MetadataWorkInProgressTask<LookupDomain[]>
{
	/** The logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveAllDomainsWIPTask.class);
    
	/** Indicates whether domain values are to be loaded or not */
	private boolean _loadDomainValues = false;

    /** Default constructor for RetrieveAllDomainsWIPTask */
    public RetrieveAllDomainsWIPTask()
    {
      // Empty
    }

    /** Parameterized constructor for RetrieveAllDomainsWIPTask */
    public RetrieveAllDomainsWIPTask(boolean loadDomainValues)
    {
      // The no-argument constructor leaves this flag at its default of false.
      this._loadDomainValues = loadDomainValues;
    }
    
    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, 
     * com.eldanex.security.SecuritySession)
     */
    protected TaskResult<LookupDomain[]> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    	log.trace(">>executeTask()");

        TaskResult<LookupDomain[]> result = null;
        
        // With no staging file reported, nothing is read and null is returned.
        if (workInProgressFileExists())
        {
            try
            {
                // deserialize the work in progress
                byte[] xmlBytes = FileUtils.getByteArrayFromFilePath(this.getWIPFilePath());                
                String xmlData = new String(xmlBytes, "UTF-8");
                
                // JAXB can return either the MetadataConfiguration or a JAXBElement wrapping it,
                // so the type check below picks the right way to reach it.
                Object obj = JaxbSerializationUtil.deserializeObjectFromString(xmlData, MetadataConfiguration.class);

                MetadataConfiguration config = null;
                
                if (obj instanceof MetadataConfiguration)
                {
                    config = (MetadataConfiguration)obj;
                }
                else
                {
                    // This branch casts the object to JAXBElement and unwraps it with getValue().
                    JAXBElement jaxbElement = 
                        (JAXBElement)obj;
                    
                    config = (MetadataConfiguration)jaxbElement.getValue();       
                }
               
               // The domains array is taken directly from the deserialized configuration.
               LookupDomain[] domains = config.getLookupDomains();

               if (_loadDomainValues)
               {
            	   // Domain values are not loaded here
               }

               // A result is created whenever parsing succeeds, even for a null or empty domains
               // array, so the caller then does not read from the database.
               result = new TaskResult<LookupDomain[]>();
               result.setResultObject(domains);            
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is listed before IOException because it is a subclass.
                // Either leaves result null, and other exceptions propagate.
                log.warn("Couldn't read work in progress file, reading from database");
            }
            catch (IOException e)
            {
            	log.warn("Couldn't read work in progress file, reading from database");
            }
        }

        log.trace("<<executeTask()");
        
        // Null tells the caller that no staging data was loaded.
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
