/*
 * Adds a scalar metadata field to the configuration or replaces the one with the same id, then
 * serializes the configuration to XML and saves it as the work-in-progress copy. A null field
 * skips every step and an empty result is still returned.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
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

public class SaveScalarFieldWIPTask extends MetadataWorkInProgressTask
{
    private static final Log log = LogFactory.getLog(SaveScalarFieldWIPTask.class);

    //field to be updated
    private MetadataField _field = null;
    /**
     * True appends the field; false swaps the entry with a matching id and leaves the array alone
     * when none matches.
     */
    private boolean _isNew;

    public SaveScalarFieldWIPTask(MetadataField field, boolean isNew)
    {
        _field = field;
        _isNew = isNew;
    }


    /**
     * No checks are made; the field and flag are used as given.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
     throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if(_field != null)
        {
           _field.getId();

           //get the metadata configuration
           MetadataConfiguration config = MetadataAdminServices.getInstance().retrieveMetadataConfiguration(session, false, false);

           MetadataField[] allFields = config.getAllScalarMetadataFields();
           ArrayList<MetadataField> newFields = null;

            if (_isNew)
            {
                 // With no scalar fields yet the getter gives null, so the list starts empty and
                 // the new field is the only entry.
                 if (allFields != null)
                     newFields = new ArrayList<MetadataField>(Arrays.asList(allFields));
                else
                     newFields = new ArrayList<MetadataField>();

                newFields.add(_field);

                // The list is turned back into a new array and set, so the configuration holds the
                // appended field.
                config.setAllScalarMetadataFields(newFields.toArray(new MetadataField[newFields.size()]));
            }
            else
            {
                //since the field id does not change in an update, we can
                //just find the old field and update it with the new one
                if(allFields != null)
                {
                    for(int i=0; i<allFields.length; i++)
                    {
                        if(allFields[i].getId().equals(_field.getId()))
                        {
                            // Replaced in the array the configuration returned; the loop stops at
                            // the first match.
                            allFields[i] = _field;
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
