/*
 * Retrieves the import transformer MIME type configurations that match a criteria object and
 * returns them as a list. Validation requires the criteria to exist. Unless the criteria asks for
 * ALL, validation also requires its value to be present and of the type its RetrieveBy mode
 * expects. executeTask then passes the criteria and the request's storage context to the
 * TransformerMappingStorageManager singleton and wraps the returned list.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerMappingStorageManager;
import com.eldanex.transformer.ImportTransMimeTypeConfKey;
import com.eldanex.transformer.ImportTransMimeTypeConfigCriteria;
import com.eldanex.transformer.ImportTransMimeTypeConfigCriteria.RetrieveBy;
import com.eldanex.transformer.ImportTransformerMimeTypeConfiguration;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of ImportTransformerMimeTypeConfiguration by different retrive by criteria.
 * 
 */
public class RetrieveImportTransformerMimeTypeConfigTask extends TeamsTask<List<ImportTransformerMimeTypeConfiguration>>
{

    private static final Log log = LogFactory.getLog(RetrieveImportTransformerMimeTypeConfigTask.class);
    /**
     * Set only by the constructor; its RetrieveBy mode decides which value type validation
     * accepts.
     */
    private ImportTransMimeTypeConfigCriteria importTransMimeTypeConfigCriteria = null;

    public RetrieveImportTransformerMimeTypeConfigTask(ImportTransMimeTypeConfigCriteria criteria)
    {
        importTransMimeTypeConfigCriteria = criteria;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("importTransMimeTypeConfigCriteria", importTransMimeTypeConfigCriteria);

        // ALL needs no value, so no further checks run for it; a mode other than the four named
        // here passes with only the non-null value check.
        if (importTransMimeTypeConfigCriteria.getRetrieveBy() != RetrieveBy.ALL)
        {
            super.assertParameterNotNull("importTransMimeTypeConfigCriteria.value", importTransMimeTypeConfigCriteria.getValue());
            // Each mode pairs with one value type: MIME_TYPE with a String, CONFIGURATION_KEY with
            // an ImportTransMimeTypeConfKey, and TRANSFORMER_ID with a TeamsIdentifier. A mismatch
            // fails the check with the message given in that check.
            if (importTransMimeTypeConfigCriteria.getRetrieveBy() == RetrieveBy.MIME_TYPE)
            {
                super.assertParameter("", importTransMimeTypeConfigCriteria.getValue() instanceof String, "Mime type data is not in correct format");
            } else if (importTransMimeTypeConfigCriteria.getRetrieveBy() == RetrieveBy.CONFIGURATION_KEY)
            {
                super.assertParameter("", importTransMimeTypeConfigCriteria.getValue() instanceof ImportTransMimeTypeConfKey, "configuration key data is not in correct format");
            } else if (importTransMimeTypeConfigCriteria.getRetrieveBy() == RetrieveBy.TRANSFORMER_ID)
            {
                super.assertParameter("", importTransMimeTypeConfigCriteria.getValue() instanceof TeamsIdentifier, "transformer id is not in correct format");
            }

        }
    }

    /**
     * Retrieves a list of ImportTransformerMimeTypeConfiguration
     *
     */
    @Override
    protected TaskResult<List<ImportTransformerMimeTypeConfiguration>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>executeTask()");

        TaskResult<List<ImportTransformerMimeTypeConfiguration>> taskResult = new TaskResult<List<ImportTransformerMimeTypeConfiguration>>();
        // The storage manager receives the whole criteria object, mode and value together, rather
        // than the value alone.
        List<ImportTransformerMimeTypeConfiguration> result = TransformerMappingStorageManager.getInstance().retrieveImportTransformerMimeTypeConfigurations(importTransMimeTypeConfigCriteria, request.getStorageContext());

        taskResult.setResultObject(result);

        log.trace("<<executeTask()");

        return taskResult;
    }
}
