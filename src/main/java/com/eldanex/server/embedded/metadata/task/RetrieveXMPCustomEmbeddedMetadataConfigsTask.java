/*
 * Reads the XMP custom tag mappings stored for the request's storage context and returns them as
 * configuration objects. executeTask asks the storage manager singleton for the mapping entities.
 * It copies each entity's id, tag name and writable flag into a new
 * XMPCustomEmbeddedMetadataConfiguration and wraps the list in a TaskResult. The task takes no
 * parameters, so its validation step checks nothing.
 */
package com.eldanex.server.embedded.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.XMPCustomEmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;
import com.eldanex.server.embedded.metadata.entity.XMPCustomMappingsEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will retrieve all custom mappings associated with XMP data.
 */
public class RetrieveXMPCustomEmbeddedMetadataConfigsTask
        extends
        TeamsTask<List<XMPCustomEmbeddedMetadataConfiguration>> {

    /** The log. */
    private static final Log log = LogFactory
            .getLog(RetrieveXMPCustomEmbeddedMetadataConfigsTask.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.
     * server .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<List<XMPCustomEmbeddedMetadataConfiguration>> executeTask(
            TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        log.trace(">>>RetrieveXMPCustomEmbeddedMetadataConfigsTask");

        // List to hold mappings to retreive
        List<XMPCustomEmbeddedMetadataConfiguration> xmpEmbeddedMetadataConfigurations = new ArrayList<XMPCustomEmbeddedMetadataConfiguration>();

        // The storage context on the request decides which store is read. The result keeps the
        // entities in the order the storage manager returns them.
        List<XMPCustomMappingsEntity> xmpCustomMappingsEntities = EmbeddedMetadataConfigStorageManager
                .getInstance()
                .getXMPCustomMappings(request.getStorageContext());

        // One configuration is built per entity, so the result has exactly as many elements as the
        // entity list. An empty entity list yields an empty, non-null result list.
        for (XMPCustomMappingsEntity xmpCustomMappingsEntity : xmpCustomMappingsEntities) {

            // Create a new configuration
            XMPCustomEmbeddedMetadataConfiguration xmpEmbeddedMetadataConfiguration = new XMPCustomEmbeddedMetadataConfiguration();

            // Set the ID
            xmpEmbeddedMetadataConfiguration.setId(xmpCustomMappingsEntity
                    .getId());

            // Set the tag name
            xmpEmbeddedMetadataConfiguration.setTagName(xmpCustomMappingsEntity
                    .getTagName());

            // Set the writable value
            xmpEmbeddedMetadataConfiguration
            .setWritable(xmpCustomMappingsEntity
                    .getWritable());

            // Add it to the mappings list
            xmpEmbeddedMetadataConfigurations
                    .add(xmpEmbeddedMetadataConfiguration);

        }

        TaskResult<List<XMPCustomEmbeddedMetadataConfiguration>> taskResult = new TaskResult<List<XMPCustomEmbeddedMetadataConfiguration>>();
        taskResult.setResultObject(xmpEmbeddedMetadataConfigurations);
        // Code 0 is the only result code this method sets, and this is its only exit that returns
        // a result.
        taskResult.getResultDetails()
                .setResultCode(0);
        log.trace("<<<RetrieveXMPCustomEmbeddedMetadataConfigsTask");

        return taskResult;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex .server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(
            TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // Nothing to validate for this task

    }

}
