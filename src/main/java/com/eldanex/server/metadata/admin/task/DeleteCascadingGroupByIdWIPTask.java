package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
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
 * Removes one cascading group from the work-in-progress copy of the metadata configuration and
 * saves that copy back; the live configuration is not written here.
 */
public class DeleteCascadingGroupByIdWIPTask extends MetadataWorkInProgressTask
{
    /** The logger. */
	private static final Log log = LogFactory.getLog(DeleteCascadingGroupByIdWIPTask.class);
    
    /** The cascading group id to delete. */
    private TeamsIdentifier _groupId = null;
    
    /**
     * DeleteCascadingGroupByIdWIPTask constructor.
     * 
     * @param groupId the cascading group id to delete.
     */
    public DeleteCascadingGroupByIdWIPTask(TeamsIdentifier groupId)
    {
        super();
        this._groupId = groupId;
    }

    /**
     * Delete the cascading group from the METADATA_CONFIGURATION properties table temp copy.
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // A null id makes the task a no-op: nothing is read or saved, and an empty result is still
        // returned.
        if (_groupId != null)
        {
	        MetadataAdminServices mas = MetadataAdminServices.getInstance();
	        // Reads the configuration this session is working on; the edited copy is what gets
	        // serialized and saved below.
	        MetadataConfiguration mc = mas.retrieveMetadataConfiguration(session, false, false);
	
	        // delete the group from the cascading group list and save 
	        CascadingGroup[] allGroups = mc.getCascadingGroups();
	        CascadingGroup[] newGroups = null;
	        if (allGroups != null && allGroups.length > 0)
	        {
	            // The new array keeps every group whose id does not match, trimmed to that count.
	            // With groups A, B, C and id B, the result is A, C.
	            newGroups = new CascadingGroup[allGroups.length];
	            int j = 0;
	            for (int i = 0; i < allGroups.length; i++)
	            {
	                // Ids are compared by their string form, not by identifier equality.
	                if (! allGroups[i].getId().asString().equals(_groupId.asString()))
	                {
	                    newGroups[j] = allGroups[i];
	                    j++;
	                }
	            }
	            newGroups = Arrays.copyOf(newGroups, j);
	        }
	        // When the list was null or empty this stores null, so the saved XML then has no
	        // groups.
	        mc.setCascadingGroups(newGroups);
	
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
