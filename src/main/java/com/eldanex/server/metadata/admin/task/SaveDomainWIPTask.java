/*
 * Adds a lookup domain to the metadata configuration or replaces the one with the same domain id,
 * then serializes the configuration to XML and saves it as the work-in-progress copy. A null
 * domain skips all work and still returns an empty result.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.services.MetadataAdminServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveDomainWIPTask extends MetadataWorkInProgressTask
{
    private static final Log log = LogFactory.getLog(SaveDomainWIPTask.class);

    //domain to be updated
    private LookupDomain _domain = null;
    /**
     * True appends the domain even if one with the same id exists; false only swaps a matching
     * entry.
     */
    private boolean _isNew;

    public SaveDomainWIPTask(LookupDomain domain, boolean isNew)
    {
        _domain = domain;
        _isNew = isNew;
    }


    /**
     * No checks are made; the domain and flag are used as given.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
     throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if(_domain != null)
        {
           _domain.getDomainId();

           //get the metadata configuration
           MetadataConfiguration config = MetadataAdminServices.getInstance().retrieveMetadataConfiguration(session, false, false);

           LookupDomain[] allDomains = config.getLookupDomains();
           ArrayList<LookupDomain> newDomains = null;

            if (_isNew)
            {
                 // A configuration with no domains yet gives null, which starts an empty list so
                 // the new domain becomes the only entry.
                 if (allDomains != null)
                     newDomains = new ArrayList<LookupDomain>(Arrays.asList(allDomains));
                else
                     newDomains = new ArrayList<LookupDomain>();

                newDomains.add(_domain);

                config.setLookupDomains(newDomains.toArray(new LookupDomain[newDomains.size()]));
            }
            else
            {
                //since the domain id does not change in an update, we can
                //just find the old domain and update it with the new one
                if(allDomains != null)
                {
                    for(int i=0; i<allDomains.length; i++)
                    {
                        // Domains are matched by domain id; only the first match is replaced, and
                        // nothing changes when none matches.
                        if(allDomains[i].getDomainId().equals(_domain.getDomainId()))
                        {
                            // The returned array is edited in place; this branch calls no setter
                            // on the configuration.
                            allDomains[i] = _domain;
                            break;
                        }
                    }
                }
            }
           //get metadata configuration as XML string and save as the current WIP
           String str = JaxbSerializationUtil.serializeObjectToString(config);
           MetadataAdminServices.getInstance().saveMetadataWorkInProgress(str, session);
        }

       log.trace("<<executeTask()");

        return new TaskResult();
    }

}
