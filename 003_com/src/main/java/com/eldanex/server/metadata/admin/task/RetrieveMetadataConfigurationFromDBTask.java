/*
 * Builds a complete MetadataConfiguration from the database for one task request. It first reads a
 * version string with plain JDBC, then loads models, model-to-category and category-to-field
 * mappings, scalar fields, tables, categories, cascading groups and lookup domains. Most pieces
 * come from the MetadataEntityStorageManager singleton: each loader turns its entity objects into
 * plain metadata objects and sets an array on the one shared configuration. Cascading groups and
 * domains instead come from running other tasks with the same request and session.
 * RetrieveMetadataConfigurationTask runs this task when it is forced to use the database or finds
 * no work-in-progress configuration.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryFieldMapEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelCategoryMapEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.entity.MetadataTableEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataConfigurationFromDBTask extends TeamsTask<MetadataConfiguration>
{
    private static final Log log = LogFactory.getLog(RetrieveMetadataConfigurationFromDBTask.class);

    /**
     * Passed on to the lookup-domain task as its second argument; it is true by default, so the
     * no-argument constructor asks for domain values along with the domains.
     */
    private boolean _loadDomainValues = true;
    
    /**
     * Default constructor. Always loads all domain values
     */
    public RetrieveMetadataConfigurationFromDBTask()
    {
    }
    
    /**
     * Constructor that allows caller to indicate whether to load domain values.
     * 
     * @param loadDomainValues
     */
    public RetrieveMetadataConfigurationFromDBTask(boolean loadDomainValues)
    {
        _loadDomainValues = loadDomainValues;
    }
    
    /**
     * No checks are made, so any request and session are accepted.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<MetadataConfiguration> executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        try
        {
            // One configuration object is filled in place by the loaders below, and each loader
            // sets only its own property on it.
            MetadataConfiguration metadataConfiguration = new MetadataConfiguration();

            // Retrieve and set version info
            metadataConfiguration.setVersion(retrieveVersionInfo(taskRequest.getStorageContext()));

            // Retrieve and set models
            loadModels(taskRequest, metadataConfiguration);
            // Retrieve and set metadata model to category mapping
            loadModelCategoryMap(taskRequest, metadataConfiguration);
            // Retrieve and set metadata category to field mapping
            loadCategoryFieldMap(taskRequest, metadataConfiguration);
            // Retrieve and set scalar fields
            loadScalarFields(taskRequest, metadataConfiguration);
            // Retrieve and set metadata tables
            loadMetadataTables(taskRequest, metadataConfiguration);
            // Retrieve and set categories
            loadCategories(taskRequest, metadataConfiguration);
            // Retrieve and set cascading groups
            loadCascadingGroups(taskRequest, securitySession, metadataConfiguration);
            // Retrieve and set domains
            loadDomains(taskRequest, securitySession, metadataConfiguration, _loadDomainValues);

            // The guard keeps the JAXB serialization of the whole configuration from running
            // unless debug logging is on.
            if (log.isDebugEnabled())
            {
                String xmlString = JaxbSerializationUtil.serializeObjectToString(metadataConfiguration);
                log.debug("MetadataConfiguration XML = " + xmlString);
            }

            TaskResult<MetadataConfiguration> taskResult = new TaskResult<MetadataConfiguration>();
            taskResult.setResultObject(metadataConfiguration);

            log.trace("<<executeTask()");
            return taskResult;
        }
        finally
        {
            // Clear entity caches
            MetadataEntityStorageManager.getInstance().clearLocalCache();
            // Because this sits in a finally block, both local caches are cleared after every
            // execution, whether it succeeds or throws; if the first clearLocalCache call threw,
            // this second call would be skipped.
            MetadataFieldDomainEntityStorageManager.getInstance().clearLocalCache();
        }
    }

    private void loadDomains(TaskRequest taskRequest, SecuritySession securitySession,
            MetadataConfiguration metadataConfiguration, boolean loadDomainValues)
            throws BaseTeamsException
    {
        // The first constructor argument is fixed at true, and the second forwards this task's
        // domain-value choice; the task runs with the same request and session as this one.
        RetrieveLookupDomainsTask retrieveLookupDomainsTask = new RetrieveLookupDomainsTask(true, loadDomainValues);
        List<LookupDomain> domains = (List<LookupDomain>) retrieveLookupDomainsTask.execute(taskRequest, securitySession)
                .getResultObject();
        // A null result leaves the configuration's lookup domains unset rather than setting an
        // empty array.
        if (domains != null)
        {
            metadataConfiguration.setLookupDomains(domains.toArray(new LookupDomain[domains.size()]));
        }
    }

    private void loadCascadingGroups(TaskRequest taskRequest, SecuritySession securitySession,
            MetadataConfiguration metadataConfiguration)
            throws BaseTeamsException
    {
        RetrieveAllCasacdingGroupsWithoutElementsTask task = new RetrieveAllCasacdingGroupsWithoutElementsTask();
        // Only the map's values are used and the identifier keys are dropped; the array order
        // follows the map's iteration order.
        Map<TeamsIdentifier, CascadingGroup> cascadingGroupIdMap = (Map<TeamsIdentifier, CascadingGroup>) task.execute(
                taskRequest, securitySession).getResultObject();
        List<CascadingGroup> cascadingGroups = new ArrayList<CascadingGroup>(cascadingGroupIdMap.values());
        if (cascadingGroups != null)
        {
            metadataConfiguration.setCascadingGroups(cascadingGroups.toArray(new CascadingGroup[cascadingGroups
                    .size()]));
        }
    }

    private void loadCategories(TaskRequest taskRequest, MetadataConfiguration metadataConfiguration)
            throws BaseTeamsException
    {
        // Retrieve and set categories and category groups
        // map with no fields
        Map map = MetadataEntityStorageManager.getInstance().retrieveAllCategoriesWithoutFields(
                taskRequest.getStorageContext());
        // Because the map is raw, every value must be a MetadataCategoryEntity, or toArray into
        // the typed array throws ArrayStoreException.
        Collection categoryCollection = map.values();
        MetadataCategoryEntity[] categoryEntities = (MetadataCategoryEntity[]) ((map.values())
                .toArray(new MetadataCategoryEntity[categoryCollection.size()]));
        MetadataCategory[] categories = new MetadataCategory[categoryEntities.length];
        for (int i = 0; i < categoryEntities.length; i++)
        {
            // Each entity is unwrapped to its MetadataCategory; links between categories and
            // fields are supplied separately through setMetadataCategoryFieldMap.
            categories[i] = ((MetadataCategoryEntity) categoryEntities[i]).getCategory();
        }
        metadataConfiguration.setAllCategories(categories);

    }

    private void loadMetadataTables(TaskRequest taskRequest, MetadataConfiguration metadataConfiguration)
            throws BaseTeamsException
    {
        // Retrieve and set tables and their fields
        MetadataTableEntity[] metadataTableEntities = MetadataEntityStorageManager.getInstance()
                .retrieveAllMetadataTableAndFieldEntities(taskRequest.getStorageContext());
        // The output array matches the entity array one to one, so an empty table list gives a
        // zero-length array.
        MetadataTable[] metadataTables = new MetadataTable[metadataTableEntities.length];
        for (int i = 0; i < metadataTables.length; i++)
        {
            metadataTables[i] = ((MetadataTableEntity) metadataTableEntities[i]).getTable();
        }
        metadataConfiguration.setAllMetadataTables(metadataTables);
    }

    private void loadScalarFields(TaskRequest taskRequest, MetadataConfiguration metadataConfiguration)
            throws BaseTeamsException
    {
        // Retrieve and set scalar fields
        Map fieldIdToEntityMap = MetadataEntityStorageManager.getInstance().retrieveAllFieldIdToEntityMap(
                taskRequest.getStorageContext());
        MetadataField[] allScalarFields = null;
        List<MetadataField> allScalarFieldList = new ArrayList<MetadataField>();
        // The iterator is raw and runs over the map's values only, since the field ids used as
        // keys are not needed.
        for (Iterator fieldIterator = fieldIdToEntityMap.values().iterator(); fieldIterator.hasNext();)
        {
            MetadataFieldEntity metadataFieldEntity = (MetadataFieldEntity) fieldIterator.next();
            // Tabular fields are skipped; for example, five fields of which two are tabular yield
            // an array of three.
            if (metadataFieldEntity.getMetadataField().isTabular())
            {
                continue;
            }
            allScalarFieldList.add(metadataFieldEntity.getMetadataField());
        }
        // An empty map, or a map of only tabular fields, produces a zero-length array rather than
        // null.
        allScalarFields = allScalarFieldList.toArray(new MetadataField[allScalarFieldList.size()]);

        metadataConfiguration.setAllScalarMetadataFields(allScalarFields);
    }

    private void loadCategoryFieldMap(TaskRequest taskRequest, MetadataConfiguration metadataConfiguration)
            throws BaseTeamsException
    {
        // Retrieve and set metadata category to field mapping
        List<MetadataCategoryFieldMapEntity> categoryFieldMapEntities = MetadataEntityStorageManager.getInstance()
                .retrieveCategoryFieldMapEntities(taskRequest.getStorageContext());
        MetadataCategoryFieldMap[] categoryFieldMapArray = new MetadataCategoryFieldMap[categoryFieldMapEntities.size()];
        for (int i = 0; i < categoryFieldMapEntities.size(); i++)
        {
            MetadataCategoryFieldMapEntity entity = (MetadataCategoryFieldMapEntity) categoryFieldMapEntities.get(i);
            // Copies the category id, field id and field sequence into a plain map entry, keeping
            // the list order returned by the storage manager.
            categoryFieldMapArray[i] = new MetadataCategoryFieldMap(entity.getCategoryId(), entity.getFieldId(), entity
                    .getFieldSequence());
        }
        metadataConfiguration.setMetadataCategoryFieldMap(categoryFieldMapArray);
    }

    private void loadModelCategoryMap(TaskRequest taskRequest, MetadataConfiguration metadataConfiguration)
            throws BaseTeamsException
    {
        // Retrieve and set metadata model to category mapping
        List<MetadataModelCategoryMapEntity> modelCategoryMapEntities = MetadataEntityStorageManager.getInstance()
                .retrieveModelCategoryMapEntities(taskRequest.getStorageContext());
        MetadataModelCategoryMap[] modelCategoryMapArray = new MetadataModelCategoryMap[modelCategoryMapEntities.size()];
        for (int i = 0; i < modelCategoryMapEntities.size(); i++)
        {
            MetadataModelCategoryMapEntity entity = (MetadataModelCategoryMapEntity) modelCategoryMapEntities.get(i);
            // The arguments go in this order: category id before model id, followed by the
            // category sequence.
            modelCategoryMapArray[i] = new MetadataModelCategoryMap(entity.getCategoryId(), entity.getModelId(), entity
                    .getCategorySequence());
        }
        metadataConfiguration.setMetadataModelCategoryMap(modelCategoryMapArray);
    }


    private void loadModels(TaskRequest taskRequest, MetadataConfiguration metadataConfiguration)
            throws BaseTeamsException
    {

        // Retrieve and set models
        Map idToModelEntityMap = MetadataEntityStorageManager.getInstance().retrieveAllModelsWithoutCategories(
                taskRequest.getStorageContext());
        // The array is sized from values().size(), and the models keep the map's iteration order.
        MetadataModelEntity[] modelEntities = (MetadataModelEntity[]) (idToModelEntityMap.values())
                .toArray(new MetadataModelEntity[idToModelEntityMap.values().size()]);
        MetadataModel[] models = new MetadataModel[modelEntities.length];
        for (int i = 0; i < models.length; i++)
        {
            models[i] = modelEntities[i].getModel();
        }
        metadataConfiguration.setModels(models);
    }

    
    private String retrieveVersionInfo(StorageContext storageContext) throws BaseTeamsException
    {
        String majorVersion = null;
        String minorVersion = null;
        StringBuilder version = new StringBuilder();
        
        // The version is read directly through the storage context's JDBC connection, bypassing
        // the entity storage managers.
        Connection connection = storageContext.getJDBCConnection();
        PreparedStatement versionStatement = null;
        ResultSet resultSet = null;
        
        try
        {
            // The component name is bound as a parameter, and the query selects the METADATA row.
            String metadataVersionQuery = "Select major_version, minor_version from eldanex_version_info where component = ? ";
            versionStatement = connection.prepareStatement(metadataVersionQuery);
            versionStatement.setString(1, "METADATA");
            resultSet = versionStatement.executeQuery();
            // Only the first matching row is read and any further rows are ignored; with no row,
            // both parts stay null.
            if(resultSet.next())
            {
                majorVersion = resultSet.getString(1);
                minorVersion = resultSet.getString(2);
            }
        }
        catch (SQLException e)
        {
            // throwSQLException always throws, so control leaves here once the finally block has
            // closed the statement and result set.
            throwSQLException(e, "Caught SQL Exception while loading metadata configuration version info.");
        }
        finally
        {
            // This runs even when prepare or query failed, in which case the statement, the result
            // set or both may still be null.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(versionStatement, resultSet);
        }
        
        // Joins major and minor with a dot, so 3 and 2 give 3.2; StringBuilder appends a null part
        // as the text null.
        version.append(majorVersion).append(".").append(minorVersion);
        return version.toString();
    }
    
    /**
     * Never returns normally: it wraps the SQLException as the cause of a BaseTeamsException that
     * carries a fixed message id and the caller's debug text.
     */
    private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException
    {
        // Include the SQLException in the exception chain
        String msgId = "message.error.user.sql.exception";
        BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        bte.initCause(e);
        throw bte;
    }
}
