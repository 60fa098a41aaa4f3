/*
 * Reads every row of the IPTC custom mapping table through EmbeddedMetadataConfigStorageManager
 * and copies each into a new IPTCCustomEmbeddedMetadataConfiguration. The task takes no parameters
 * and does no validation. The list follows the storage manager's order and is returned with result
 * code 0. It mirrors the EXIF variant but copies format and record type instead of writable and
 * write group.
 */
package com.eldanex.server.embedded.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.IPTCCustomEmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;
import com.eldanex.server.embedded.metadata.entity.IPTCCustomMappingsEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve the list of CUSTOM mappings from the
 * OTMM_IPTC_CUSTOM_MAPPINGS table 
 */
public class RetrieveIPTCCustomEmbeddedMetadataConfigsTask extends
                                                         TeamsTask<List<IPTCCustomEmbeddedMetadataConfiguration>> {

    private static final Log log =
            LogFactory.
            getLog(RetrieveIPTCCustomEmbeddedMetadataConfigsTask.class);

    /**
     * Constructor
     */
    public RetrieveIPTCCustomEmbeddedMetadataConfigsTask() {
        
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<List<IPTCCustomEmbeddedMetadataConfiguration>>
    executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {

        log.trace(">>>RetrieveIPTCCustomEmbeddedMetadataConfigsTask");

        // An empty table therefore yields an empty list rather than null.
        List<IPTCCustomEmbeddedMetadataConfiguration> iptcEmbeddedMetadataConfigurations =
                   new ArrayList<IPTCCustomEmbeddedMetadataConfiguration>();
        List<IPTCCustomMappingsEntity> iptcCustomMappingsEntities =
                   EmbeddedMetadataConfigStorageManager.getInstance().
                   getIPTCCustomMappings(taskRequest.getStorageContext());
        
        // Five fields are copied per row: id, tag name, tag id, format and record type. Any other
        // column of the entity is not exposed.
        for (IPTCCustomMappingsEntity iptcCustomMappingsEntity: iptcCustomMappingsEntities) {
            IPTCCustomEmbeddedMetadataConfiguration iptcEmbeddedMetadataConfiguration =
                                                    new IPTCCustomEmbeddedMetadataConfiguration();
            iptcEmbeddedMetadataConfiguration.setId(iptcCustomMappingsEntity.getId());
            iptcEmbeddedMetadataConfiguration.setTagName(iptcCustomMappingsEntity.getTagName());
            iptcEmbeddedMetadataConfiguration.setTagId(iptcCustomMappingsEntity.getTagId());
            iptcEmbeddedMetadataConfiguration.setFormat(iptcCustomMappingsEntity.getFormat());
            iptcEmbeddedMetadataConfiguration.setRecordType(iptcCustomMappingsEntity.getRecordType());
            iptcEmbeddedMetadataConfigurations.add(iptcEmbeddedMetadataConfiguration);
        }
        
        TaskResult<List<IPTCCustomEmbeddedMetadataConfiguration>> taskResult =
            new TaskResult<List<IPTCCustomEmbeddedMetadataConfiguration>>();
        // The result carries the freshly built list, not the entity list.
        taskResult.setResultObject(iptcEmbeddedMetadataConfigurations);
        // Result code 0 is set explicitly on the result details.
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<<RetrieveIPTCCustomEmbeddedMetadataConfigsTask");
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
