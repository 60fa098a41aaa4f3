/*
 * Reads every row of the EXIF custom mapping table through EmbeddedMetadataConfigStorageManager
 * and copies each into a new EXIFCustomEmbeddedMetadataConfiguration. The task holds no parameters
 * and needs no validation. The resulting list keeps the storage manager's order and is returned
 * with result code 0.
 */
package com.eldanex.server.embedded.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EXIFCustomEmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.embedded.metadata.entity.EXIFCustomMappingsEntity;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve all the EXIF CUSTOM mappings from the
 * OTMM_EXIF_CUSTOM_MAPPINGS table
 */
public class RetrieveEXIFCustomEmbeddedMetadataConfigsTask extends
                                                           TeamsTask<List<EXIFCustomEmbeddedMetadataConfiguration>> {

    private static final Log log =
            LogFactory.
            getLog(RetrieveEXIFCustomEmbeddedMetadataConfigsTask.class);

    /**
     * Constructor
     */
    public RetrieveEXIFCustomEmbeddedMetadataConfigsTask() {
        
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<List<EXIFCustomEmbeddedMetadataConfiguration>>
    executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {

        log.trace(">>>RetrieveEXIFCustomEmbeddedMetadataConfigsTask");

        // Starting from an empty list means an empty table yields an empty result rather than
        // null.
        List<EXIFCustomEmbeddedMetadataConfiguration> exifEmbeddedMetadataConfigurations =
                              new ArrayList<EXIFCustomEmbeddedMetadataConfiguration>();
        // The entities stay inside this method; only the copies built below leave it.
        List<EXIFCustomMappingsEntity> exifCustomMappingsEntities =
                   EmbeddedMetadataConfigStorageManager.getInstance().
                   getEXIFCustomMappings(taskRequest.getStorageContext());
        
        // Five fields are copied per row: id, tag name, tag id, writable flag and write group. A
        // column not copied here does not reach callers.
        for (EXIFCustomMappingsEntity exifCustomMappingsEntity: exifCustomMappingsEntities) {
            EXIFCustomEmbeddedMetadataConfiguration exifEmbeddedMetadataConfiguration =
                       new EXIFCustomEmbeddedMetadataConfiguration();
            exifEmbeddedMetadataConfiguration.setId(exifCustomMappingsEntity.getId());
            exifEmbeddedMetadataConfiguration.setTagName(exifCustomMappingsEntity.getTagName());
            exifEmbeddedMetadataConfiguration.setTagId(exifCustomMappingsEntity.getTagId());
            exifEmbeddedMetadataConfiguration.setWritable(exifCustomMappingsEntity.getWritable());
            exifEmbeddedMetadataConfiguration.setWriteGroup(exifCustomMappingsEntity.getWriteGroup());
            exifEmbeddedMetadataConfigurations.add(exifEmbeddedMetadataConfiguration);
        }
        
        TaskResult<List<EXIFCustomEmbeddedMetadataConfiguration>> taskResult =
                   new TaskResult<List<EXIFCustomEmbeddedMetadataConfiguration>>();
        // The list given to the result is the fresh list built above, not the storage manager's
        // list.
        taskResult.setResultObject(exifEmbeddedMetadataConfigurations);
        // Result code 0 is set explicitly on the result details.
        taskResult.getResultDetails().setResultCode(0);
        
        log.trace("<<<RetrieveEXIFCustomEmbeddedMetadataConfigsTask");
        return taskResult;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void
    validateRequestAndParameters(TaskRequest taskRequest,
                                 SecuritySession securitySession)
            throws BaseTeamsException {
        // No specific code is required to validate the request/params
    }

}
