package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.services.MetadataAdminServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes one lookup domain from the work-in-progress configuration and saves it; no other
 * collection is touched.
 */
public class DeleteDomainByIdWIPTask extends MetadataWorkInProgressTask
{
    /** The logger. */
	private static final Log log = LogFactory.getLog(DeleteDomainByIdWIPTask.class);
    
    /** The domain id to delete. */
    private TeamsIdentifier _domainId = null;
    
    /**
     * DeleteDomainByIdWIPTask constructor.
     * 
     * @param domainId the domain id to delete.
     */
    public DeleteDomainByIdWIPTask(TeamsIdentifier domainId)
    {
        super();
        this._domainId = domainId;
    }

    /**
     * Delete the domain from the METADATA_CONFIGURATION properties table temp copy.
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // A null id makes the task a no-op: nothing is read or saved.
        if (_domainId != null)
        {
	        MetadataAdminServices mas = MetadataAdminServices.getInstance();
	        MetadataConfiguration mc = mas.retrieveMetadataConfiguration(session, false, false);
	
	        // delete domain from all domains list and save
	        LookupDomain[] allDomains = mc.getLookupDomains();
	        LookupDomain[] newDomains = null;
	        if (allDomains != null && allDomains.length > 0)
	        {
	            // The new array keeps every domain whose id does not match, trimmed to that count.
	            // With domains A, B, C and id B, the result is A, C.
	            newDomains = new LookupDomain[allDomains.length];
	            int j = 0;
	            for (int i = 0; i < allDomains.length; i++)
	            {
	                // Domains are matched on getDomainId, not getId.
	                if (! allDomains[i].getDomainId().asString().equals(_domainId.asString()))
	                {
	                    newDomains[j] = allDomains[i];
	                    j++;
	                }
	            }
	            newDomains = Arrays.copyOf(newDomains, j);
	        }
	        // When the list was null or empty this stores null.
	        mc.setLookupDomains(newDomains);
	        
	        // save the xml to the DB
	        String str = JaxbSerializationUtil.serializeObjectToString(mc);
	        mas.saveMetadataWorkInProgress(str, session);
        }
        
        log.trace("<<executeTask()");
        return new TaskResult();
    }
    
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Do nothing must be implemented
    }

}
