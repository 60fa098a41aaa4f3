/*
 * Looks up the metadata category entities that match the name given at construction and returns
 * the MetadataCategory of each one. Validation is a no-op, so the name goes to the storage manager
 * unchecked. The storage context comes from the request on each call.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveCategoriesByNameTask extends
        TeamsTask<MetadataCategory[]> {
    private static final Log log = LogFactory.getLog(RetrieveCategoriesByNameTask.class);
   
    /**
     * Set only by the constructor, so one instance always searches for the same name.
     */
    private String _categoryName;

    public RetrieveCategoriesByNameTask(final String categoryName) {
        _categoryName = categoryName;
    }

    /*
      * (non-Javadoc)
      *
      * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
      *      com.eldanex.security.SecuritySession)
      */
    @Override
    protected TaskResult<MetadataCategory[]> executeTask(
            final TaskRequest request, final SecuritySession session)
            throws BaseTeamsException {
		log.trace ( ">>executeTask()" );
        // ret stays null when the store returns null. Callers therefore get null in that case, but
        // an empty array when the store returns zero matches.
        MetadataCategory[] ret = null;

        MetadataCategoryEntity[] categories = MetadataEntityStorageManager
                .getInstance().retrieveCategoryEntitiesByName(_categoryName,
                        request.getStorageContext());
        if (categories != null) {
            // Entities map one to one onto categories in the store's order; for example, three
            // matching entities give a three-element array.
            ret = new MetadataCategory[categories.length];
            for (int i = 0; i < categories.length; i++) {
                ret[i] = categories[i].getCategory();
            }
        }
        TaskResult<MetadataCategory[]> result = new TaskResult<MetadataCategory[]>();
        result.setResultObject(ret);
		log.trace ( "<<executeTask()" );

        return result;
    }

    /*
      * (non-Javadoc)
      *
      * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
      *      com.eldanex.security.SecuritySession)
      */
    @Override
    protected void validateRequestAndParameters(final TaskRequest request,
            final SecuritySession session) {
        // no-op
    }
}
