/*
 * Holds the custom-table configuration and overwrite flag that table-import subclasses work from,
 * and decides whether that configuration has anything to import; subclasses call
 * isCTEConfigurationEmpty before doing any work.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CustomTableConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportCustomTableEditorBaseTask extends AdminImportBaseTask {

    private static final Log log = LogFactory.getLog(AdminImportCustomTableEditorBaseTask.class);
    /**
     * Configuration passed to the constructor, read by subclasses; may be null.
     */
    protected CustomTableConfiguration conf;

    public AdminImportCustomTableEditorBaseTask(CustomTableConfiguration customTableConf, boolean isOverwrite) {
        this.conf = customTableConf;
        this.isOverwrite = isOverwrite;
    }

    /**
     * Returns true when conf is null or when all four of its collections are empty as judged by
     * the inherited isConfigurationEmpty; any non-empty collection gives false.
     */
    protected boolean isCTEConfigurationEmpty() throws BaseTeamsException {
        if (conf != null && 
            !(conf != null && 
            isConfigurationEmpty(conf.getCascadingMappingTables()) && 
            isConfigurationEmpty(conf.getLookupDomains()) &&
            isConfigurationEmpty(conf.getLookupTables()) && 
            isConfigurationEmpty(conf.getMetadataTables()))) {
            return false;
        }
        return true;
    }
}
