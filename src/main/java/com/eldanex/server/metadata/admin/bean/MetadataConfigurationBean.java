/*
 * Exposes metadata administration (models, categories, scalar fields, tables, cascading groups,
 * lookup domains, their mapping arrays, reference lists and edit permissions) as an EJB session
 * bean. Nearly every operation builds a task object from its arguments, hands it with the caller's
 * SecuritySession to the inherited executeTask, and returns or ignores the task's result. Save and
 * delete calls act on work-in-progress state, marked WIP in their names; validate, apply and
 * revert act on that state as a whole. Two MRD table methods fetch the full table list once and
 * split it by isTabular() here. No instance state is kept between calls.
 */
package com.eldanex.server.metadata.admin.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.CategoryEditPermission;
import com.eldanex.metadata.DomainEditPermission;
import com.eldanex.metadata.ExtMetaDatasource;
import com.eldanex.metadata.MetaTableEditPermission;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataFieldEditPermission;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.ModelEditPermission;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataDatatype;
import com.eldanex.metadata.admin.MetadataEdittype;
import com.eldanex.metadata.admin.ModelObjectType;
import com.eldanex.metadata.admin.interfaces.MetadataConfigurationService;
import com.eldanex.metadata.admin.interfaces.MetadataConfigurationServiceLocal;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.metadata.admin.task.ApplyMetadataConfigurationsWIPTask;
import com.eldanex.server.metadata.admin.task.DeleteCascadingGroupByIdWIPTask;
import com.eldanex.server.metadata.admin.task.DeleteCategoryByIdWIPTask;
import com.eldanex.server.metadata.admin.task.DeleteDomainByIdWIPTask;
import com.eldanex.server.metadata.admin.task.DeleteMetadataModelByIdWIPTask;
import com.eldanex.server.metadata.admin.task.DeleteMetadataTableByIdWIPTask;
import com.eldanex.server.metadata.admin.task.DeleteScalarFieldByIdWIPTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllCascadingGroupsTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllCategoriesTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllDomainsTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllMetadataModelsTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllMetadataTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveAllScalarFieldsTask;
import com.eldanex.server.metadata.admin.task.RetrieveCascadingGroupByIdTask;
import com.eldanex.server.metadata.admin.task.RetrieveCategoryByIdTask;
import com.eldanex.server.metadata.admin.task.RetrieveCategoryFieldMapTask;
import com.eldanex.server.metadata.admin.task.RetrieveDomainByIdTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDCascadingGroupTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDCategoryEditPermissionsTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDDomainEditPermissionsTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDExternalMetadataSourcesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDFieldRestrictionsTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDLookupDomainTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDMetadataDataTypesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDMetadataEditTypesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDMetadataFieldEditPermissionsTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDMetadataTableEditPermissionsTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDMetadataTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDModelEditPermissionsTask;
import com.eldanex.server.metadata.admin.task.RetrieveMRDModelObjectTypesTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataModelByIdTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataTableByIdTask;
import com.eldanex.server.metadata.admin.task.RetrieveModelCategoryMapTask;
import com.eldanex.server.metadata.admin.task.RetrieveScalarFieldByIdTask;
import com.eldanex.server.metadata.admin.task.RevertMetadataConfigurationsWIPTask;
import com.eldanex.server.metadata.admin.task.SaveCascadingGroupWIPTask;
import com.eldanex.server.metadata.admin.task.SaveCategoryFieldMapWIPTask;
import com.eldanex.server.metadata.admin.task.SaveCategoryWIPTask;
import com.eldanex.server.metadata.admin.task.SaveDomainWIPTask;
import com.eldanex.server.metadata.admin.task.SaveMetadataModelWIPTask;
import com.eldanex.server.metadata.admin.task.SaveMetadataTableWIPTask;
import com.eldanex.server.metadata.admin.task.SaveModelCategoryMapWIPTask;
import com.eldanex.server.metadata.admin.task.SaveScalarFieldWIPTask;
import com.eldanex.server.metadata.admin.task.ValidateMetadataConfigurationsWIPTask;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless, so the container may route each call to any pooled instance; the class holds only a
 * static logger and builds a fresh task per call, so nothing carries over from one call to the
 * next.
 */
@Stateless
@Local({ MetadataConfigurationServiceLocal.class })
@Remote({ MetadataConfigurationService.class })
@Resources({
        // Declares three component-environment references (a JDBC DataSource, a JMS connection
        // factory and a JMS destination), each mapped to a server JNDI name through lookup. They
        // become available under the short names in this bean's environment; no method in this
        // class reads them directly.
        @Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup="java:jboss/jdbc/teamsdb"),
        @Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup="java:jboss/jms/JmsXA"),
        @Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup="java:global/jms/TEAMS/events") })
public class MetadataConfigurationBean extends TeamsSessionBean {

    // One logger shared by all instances. Each method logs an entry line prefixed ">>" and an exit
    // line prefixed "<<". Most use debug level; the three whole-WIP calls and isWorkInProgress use
    // trace.
    private static final Log log = LogFactory.getLog(MetadataConfigurationBean.class);
    
    
    /* Metadata Models */
    
    public MetadataModel[] retrieveAllMetadataModels(SecuritySession session, boolean forceLoadFromDB, boolean loadCategories) throws BaseTeamsException {
        // Both flags go unchanged into the task, which decides whether to bypass any cached copy
        // and whether categories are attached to each model; the array comes back exactly as the
        // task produced it.
        log.debug(">>retrieveAllMetadataModels() " + forceLoadFromDB + " loadCategories " + loadCategories);
        RetrieveAllMetadataModelsTask task = new RetrieveAllMetadataModelsTask(forceLoadFromDB, loadCategories);
        // executeTask runs the task under the caller's session; any BaseTeamsException it raises
        // propagates out of this method, and the exit log line is then skipped.
        MetadataModel[] models = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveAllMetadataModels()");
        return models;
    }
    
    // Looks up a single model by identifier; the identifier and force flag are passed to the task
    // without checks, so a missing or null id is handled, or rejected, by the task.
    public MetadataModel retrieveMetadataModelById(SecuritySession session, TeamsIdentifier modelId,
            boolean forceLoadFromDB) throws BaseTeamsException {
        log.debug(">>retrieveMetadataModelById() modelId " + modelId + " forceLoadFromDB " + forceLoadFromDB);
        RetrieveMetadataModelByIdTask task = new RetrieveMetadataModelByIdTask(modelId, forceLoadFromDB);
        MetadataModel model = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMetadataModelById()");
        return model;
    }
    
    // isNew is passed through to the task, which chooses between creating and updating the model
    // in the work-in-progress area.
    public void saveMetadataModelWIP(SecuritySession session, MetadataModel model, boolean isNew)
            throws BaseTeamsException {
        // model must be non-null, because its id is read for this log line before the task is
        // created.
        log.debug(">>saveMetadataModelWIP() modelId " + model.getId() + " isNew " + isNew);
        SaveMetadataModelWIPTask task = new SaveMetadataModelWIPTask(model, isNew);
        // The result is fetched and dropped; the call is made for its side effects, and a failure
        // surfaces as the thrown exception.
        super.executeTask(task, session).getResultObject();
        log.debug("<<saveMetadataModelWIP()");
    }
    
    // Only the identifier reaches the task; the deletion is recorded against work-in-progress
    // state, as with every WIP call, and it takes effect only when applyMetadataConfigurationsWIP
    // runs.
    public void deleteMetadataModelByIdWIP(SecuritySession session, TeamsIdentifier modelId)
            throws BaseTeamsException {
        log.debug(">>deleteMetadataModelByIdWIP() modelId " + modelId);
        DeleteMetadataModelByIdWIPTask task = new DeleteMetadataModelByIdWIPTask(modelId);
        super.executeTask(task, session).getResultObject();
        log.debug("<<deleteMetadataModelByIdWIP()");
    }
    
    // Returns every model-to-category mapping; no model filter is applied, since only the force
    // flag reaches the task.
    public MetadataModelCategoryMap[] retrieveModelCategoryMap(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException {
        log.debug(">>retrieveModelCategoryMap() " + forceLoadFromDB);
        RetrieveModelCategoryMapTask task = new RetrieveModelCategoryMapTask(forceLoadFromDB);
        MetadataModelCategoryMap[] modelCategoryMap = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveModelCategoryMap()");
        return modelCategoryMap;
        
    }
    
    // Unlike the other model calls, the model id here is a String rather than a TeamsIdentifier.
    // The whole mapping array for that model is passed with isNew in one task, and because the log
    // line reads only modelId, a null array is not rejected here.
    public void saveModelCategoryMapWIP(SecuritySession session, String modelId, MetadataModelCategoryMap[] modelCategoryMap, boolean isNew)
            throws BaseTeamsException {
        log.debug(">>saveModelCategoryMapWIP() modelId " + modelId + " isNew " + isNew);
        SaveModelCategoryMapWIPTask task = new SaveModelCategoryMapWIPTask(modelId, modelCategoryMap, isNew);
        super.executeTask(task, session).getResultObject();
        log.debug("<<saveModelCategoryMapWIP()");
    }
    
    /* Category Field Maps */
    
    
    public MetadataCategoryFieldMap[] retrieveCategoryFieldMap(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException {
        // Mirrors retrieveModelCategoryMap: every category-to-field mapping is returned, with only
        // the force flag passed to the task.
        log.debug(">>retrieveCategoryFieldMap() " + forceLoadFromDB);
        RetrieveCategoryFieldMapTask task = new RetrieveCategoryFieldMapTask(forceLoadFromDB);

        MetadataCategoryFieldMap[] categoryFieldMap = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveCategoryFieldMap()");
        return categoryFieldMap;
    }
    
    public void saveCategoryFieldMapWIP(SecuritySession session, String categoryId, MetadataCategoryFieldMap[] categoryFieldMap, boolean isNew)
            throws BaseTeamsException {
        log.debug(">>saveCategoryFieldMapWIP() categoryId " + categoryId + " isNew " + isNew);

        // categoryId is a String and the array is passed as a whole, so a single call covers all
        // field mappings of one category.
        SaveCategoryFieldMapWIPTask task = new SaveCategoryFieldMapWIPTask(categoryId, categoryFieldMap, isNew);
        super.executeTask(task, session).getResultObject();
        log.debug("<<saveCategoryFieldMapWIP()");
    }
    
    /* Scalar Fields */

    public MetadataField[] retrieveAllScalarFields(SecuritySession session, boolean forceLoadFromDB)
            throws BaseTeamsException {
        // The force flag is the task's only input; the resulting array of field definitions is
        // returned unchanged.
        log.debug(">>retrieveAllScalarFields() " + forceLoadFromDB);
        RetrieveAllScalarFieldsTask task = new RetrieveAllScalarFieldsTask(forceLoadFromDB);
        MetadataField[] fields = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveAllScalarFields()");
        return fields;
    }
    
    // The log line records only the force flag, not fieldId, so the debug output cannot tell one
    // lookup from another.
    public MetadataField retrieveScalarFieldById(SecuritySession session, TeamsIdentifier fieldId,
            boolean forceLoadFromDB) throws BaseTeamsException {
        log.debug(">>retrieveScalarFieldById() " + forceLoadFromDB);
        RetrieveScalarFieldByIdTask task = new RetrieveScalarFieldByIdTask(fieldId, forceLoadFromDB);
        MetadataField field = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveScalarFieldById()");
        return field;
    }
    
    public void saveScalarFieldWIP(SecuritySession session, MetadataField field, boolean isNew)
            throws BaseTeamsException {
        // field must be non-null, because getId() is called for logging before the task is built.
        log.debug(">>saveScalarFieldWIP() fieldId " + field.getId() + " isNew " + isNew);
        SaveScalarFieldWIPTask task = new SaveScalarFieldWIPTask(field, isNew);
        super.executeTask(task, session).getResultObject();
        log.debug("<<saveScalarFieldWIP()");
    }
    
    // Removes one scalar field from the work-in-progress state by identifier; the task does the
    // actual removal.
    public void deleteScalarFieldByIdWIP(SecuritySession session, TeamsIdentifier fieldId)
            throws BaseTeamsException {
        log.debug(">>deleteScalarFieldByIdWIP() fieldId " + fieldId);
        DeleteScalarFieldByIdWIPTask task = new DeleteScalarFieldByIdWIPTask(fieldId);
        super.executeTask(task, session).getResultObject();
        log.debug("<<deleteScalarFieldByIdWIP()");
    }
    
    
    /* Metadata Tables */
    
    public MetadataTable[] retrieveAllMetadataTables(SecuritySession session, boolean forceLoadFromDB)
            throws BaseTeamsException {
        // Follows the same retrieve-all pattern as the other entity types, with only the force
        // flag passed on.
        log.debug(">>retrieveAllMetadataTables() " + forceLoadFromDB);
        RetrieveAllMetadataTablesTask task = new RetrieveAllMetadataTablesTask(forceLoadFromDB);
        MetadataTable[] tables = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveAllMetadataTables()");
        return tables;
    }
    
    // As with scalar fields, only the force flag is logged; tableId goes into the task unlogged.
    public MetadataTable retrieveMetadataTableById(SecuritySession session, TeamsIdentifier tableId,
            boolean forceLoadFromDB) throws BaseTeamsException {
        log.debug(">>retrieveMetadataTableById() " + forceLoadFromDB);
        RetrieveMetadataTableByIdTask task = new RetrieveMetadataTableByIdTask(tableId, forceLoadFromDB);
        MetadataTable table = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveMetadataTableById()");
        return table;
    }
    
    public void saveMetadataTableWIP(SecuritySession session, MetadataTable table, boolean isNew)
            throws BaseTeamsException {
        // table must be non-null, because its id is logged before the task is created.
        log.debug(">>saveMetadataTableWIP() tableId " + table.getId() + " isNew " + isNew);
        SaveMetadataTableWIPTask task = new SaveMetadataTableWIPTask(table, isNew);
        super.executeTask(task, session).getResultObject();
        log.debug("<<saveMetadataTableWIP()");
    }
    
    // Queues deletion of one metadata table in the work-in-progress state.
    public void deleteMetadataTableByIdWIP(SecuritySession session, TeamsIdentifier tableId)
            throws BaseTeamsException {
        log.debug(">>deleteMetadataTableByIdWIP() tableId " + tableId);
        DeleteMetadataTableByIdWIPTask task = new DeleteMetadataTableByIdWIPTask(tableId);
        super.executeTask(task, session).getResultObject();
        log.debug("<<deleteMetadataTableByIdWIP()");
    }
    
    /* Metadata Categories */
    
    public MetadataCategory[] retrieveAllCategories(SecuritySession session, boolean forceLoadFromDB) throws BaseTeamsException {
        // Returns all categories as the task produced them, honoring the force flag.
        log.debug(">>retrieveAllCategories() " + forceLoadFromDB);
        RetrieveAllCategoriesTask task = new RetrieveAllCategoriesTask(forceLoadFromDB);
        MetadataCategory[] categories = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveAllCategories()");
        return categories;    
    }
    
    // Single-category lookup; categoryId goes only to the task and is not logged.
    public MetadataCategory retrieveCategoryById(SecuritySession session, TeamsIdentifier categoryId, boolean forceLoadFromDB) throws BaseTeamsException {
        log.debug(">>retrieveCategoryById() " + forceLoadFromDB);
        RetrieveCategoryByIdTask task = new RetrieveCategoryByIdTask(categoryId, forceLoadFromDB);
        MetadataCategory category = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveCategoryById()");
        return category;       
    }
    
    public void saveCategoryWIP(SecuritySession session, MetadataCategory category, boolean isNew) throws BaseTeamsException {
        // category must be non-null, because getId() runs for this log line.
        log.debug(">>saveCategoryWIP() categoryId " + category.getId() + " isNew " + isNew);
        SaveCategoryWIPTask task = new SaveCategoryWIPTask(category, isNew);
        super.executeTask(task, session).getResultObject();
        log.debug("<<saveCategoryWIP()");        
    }
    
    // Removes one category from work-in-progress state by identifier.
    public void deleteCategoryByIdWIP(SecuritySession session, TeamsIdentifier categoryId) throws BaseTeamsException {
        log.debug(">>deleteCategoryByIdWIP() categoryId " + categoryId);
        DeleteCategoryByIdWIPTask task = new DeleteCategoryByIdWIPTask(categoryId);
        super.executeTask(task, session).getResultObject();
        log.debug("<<deleteCategoryByIdWIP()");        
    }
    
    
    /* Cascading Group */
    
    public CascadingGroup[] retrieveAllCascadingGroups(SecuritySession session, boolean forceLoadFromDB)
            throws BaseTeamsException {
        // Retrieve-all for cascading groups, with only the force flag passed on.
        log.debug(">>retrieveAllCascadingGroups() " + forceLoadFromDB);
        RetrieveAllCascadingGroupsTask task = new RetrieveAllCascadingGroupsTask(forceLoadFromDB);
        CascadingGroup[] groups = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveAllCascadingGroups()");
        return groups;
    }
    
    // Single-group lookup; groupId is passed to the task without checks.
    public CascadingGroup retrieveCascadingGroupById(SecuritySession session, TeamsIdentifier groupId,
            boolean forceLoadFromDB) throws BaseTeamsException {
        log.debug(">>retrieveCascadingGroupById() " + forceLoadFromDB);
        RetrieveCascadingGroupByIdTask task = new RetrieveCascadingGroupByIdTask(groupId, forceLoadFromDB);
        CascadingGroup group = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveCascadingGroupById()");
        return group;
    }
    
    public void saveCascadingGroupWIP(SecuritySession session, CascadingGroup group, boolean isNew)
            throws BaseTeamsException {
        // group must be non-null, because getId() is read for logging before the task is built.
        log.debug(">>saveCascadingGroupWIP() groupId " + group.getId() + " isNew " + isNew);
        SaveCascadingGroupWIPTask task = new SaveCascadingGroupWIPTask(group, isNew);
        super.executeTask(task, session).getResultObject();
        log.debug("<<saveCascadingGroupWIP()");
    }
    
    // Removes one cascading group from work-in-progress state.
    public void deleteCascadingGroupByIdWIP(SecuritySession session, TeamsIdentifier groupId)
            throws BaseTeamsException {
        log.debug(">>deleteCascadingGroupByIdWIP() groupId " + groupId);
        DeleteCascadingGroupByIdWIPTask task = new DeleteCascadingGroupByIdWIPTask(groupId);
        super.executeTask(task, session).getResultObject();
        log.debug("<<deleteCascadingGroupByIdWIP()");
    }
    
    /* Lookup Domains */
    
    
    public LookupDomain[] retrieveAllLookupDomains(SecuritySession session, boolean forceLoadFromDB, boolean loadDomainValues)
            throws BaseTeamsException {
        // loadDomainValues is passed with the force flag, so the task decides whether each domain
        // comes back with its values filled in or without them.
        log.debug(">>retrieveAllLookupDomains() " + forceLoadFromDB + " loadDomainValues " + loadDomainValues);
        RetrieveAllDomainsTask task = new RetrieveAllDomainsTask(forceLoadFromDB, loadDomainValues);
        LookupDomain[] domains = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveAllLookupDomains()");
        return domains;
    }
    
    // Single-domain lookup, backed by the domain task rather than one named after lookup domains.
    public LookupDomain retrieveLookupDomainById(SecuritySession session, TeamsIdentifier domainId,
            boolean forceLoadFromDB) throws BaseTeamsException {
        log.debug(">>retrieveLookupDomainById() " + forceLoadFromDB);
        RetrieveDomainByIdTask task = new RetrieveDomainByIdTask(domainId, forceLoadFromDB);
        LookupDomain domain = (super.executeTask(task, session).getResultObject());
        log.debug("<<retrieveLookupDomainById()");
        return domain;
    }
    
    public void saveLookupDomainWIP(SecuritySession session, LookupDomain domain, boolean isNew)
            throws BaseTeamsException {
        // Lookup domains expose their id through getDomainId() rather than getId(); domain must be
        // non-null for this log line.
        log.debug(">>saveLookupDomainWIP() domainId " + domain.getDomainId() + " isNew " + isNew);
        SaveDomainWIPTask task = new SaveDomainWIPTask(domain, isNew);
        super.executeTask(task, session).getResultObject();
        log.debug("<<saveLookupDomainWIP()");
    }
    
    // Removes one lookup domain from work-in-progress state.
    public void deleteLookupDomainByIdWIP(SecuritySession session, TeamsIdentifier domainId)
            throws BaseTeamsException {
        log.debug(">>deleteLookupDomainByIdWIP() domainId " + domainId);
        DeleteDomainByIdWIPTask task = new DeleteDomainByIdWIPTask(domainId);
        super.executeTask(task, session).getResultObject();
        log.debug("<<deleteLookupDomainByIdWIP()");
    }
    
    
    
    /* MRD Specific */
    
    /**
     * Retrieves all the Metadata Repository dictionary tables. (Both tabular and non-tabular).
     * 
     * @param forceRefreshCache whether the cached tables are to be reloaded
     */
    public DatabaseTable[] retrieveMRDMetadataTables(SecuritySession session, boolean forceRefreshCache) throws BaseTeamsException {
        // Passes the refresh flag straight through and returns the combined list; the two filtered
        // variants below build on the same task.
        log.debug(">>retrieveMRDMetadataTablesTask() " + forceRefreshCache);
        RetrieveMRDMetadataTablesTask task = new RetrieveMRDMetadataTablesTask(forceRefreshCache);
        DatabaseTable[] tables = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDMetadataTablesTask()");
        return tables;
    }
    
    /**
     * Retrieves all the Metadata Repository dictionary tabular tables.
     * 
     * @param forceRefreshCache whether the cached tables are to be reloaded
     */
    public DatabaseTable[] retrieveMRDTabularMetadataTables(SecuritySession session, boolean forceRefreshCache) throws BaseTeamsException {

        // Shares its task, and so its cache behavior, with retrieveMRDMetadataTables; only the
        // filtering to tabular tables happens here.
        log.debug(">>retrieveMRDTabularMetadataTables() " + forceRefreshCache);

        RetrieveMRDMetadataTablesTask task = new RetrieveMRDMetadataTablesTask(forceRefreshCache);
        // The loop below reads allTables.length directly, so this relies on the task returning a
        // non-null array.
        DatabaseTable[] allTables = super.executeTask(task, session).getResultObject();

        DatabaseTable[] tabularTables = null;
        List<DatabaseTable> tabularTablesList = new ArrayList<DatabaseTable>();

        // Keeps the task's order. For example, if five tables come back and the second and fourth
        // are tabular, the result holds exactly those two, second before fourth.
        for (int i = 0; i < allTables.length; i++) {
            if (allTables[i].isTabular()) {
                tabularTablesList.add(allTables[i]);
            }
        }

        if (tabularTablesList != null) {
            // The array is sized exactly to the list, so toArray fills it in place and returns it.
            // With no tabular tables the caller receives a zero-length array, not null.
            tabularTables = new DatabaseTable[tabularTablesList.size()];
            tabularTables = tabularTablesList.toArray(tabularTables);
        }

        log.debug("<<retrieveMRDTabularMetadataTables()");
        return tabularTables;
    }
    
    /**
     * Retrieves all the Metadata Repository dictionary non-tabular tables.
     * 
     * @param forceRefreshCache whether the cached tables are to be reloaded
     */
    public DatabaseTable[] retrieveMRDNonTabularMetadataTables(SecuritySession session, boolean forceRefreshCache) throws BaseTeamsException {

        // Complement of retrieveMRDTabularMetadataTables; with the same flag and data, the two
        // results together cover the full list from retrieveMRDMetadataTables, with no overlap.
        log.debug(">>retrieveMRDNonTabularMetadataTables() " + forceRefreshCache);

        RetrieveMRDMetadataTablesTask task = new RetrieveMRDMetadataTablesTask(forceRefreshCache);
        // As in the tabular variant, the task result is read without a null check, so a non-null
        // array is expected.
        DatabaseTable[] allTables = super.executeTask(task, session).getResultObject();

        DatabaseTable[] nonTabularTables = null;
        List<DatabaseTable> nonTabularTablesList = new ArrayList<DatabaseTable>();

        // Keeps each table whose isTabular() is false, in original order. If five come back and
        // two are tabular, this returns the other three.
        for (int i = 0; i < allTables.length; i++) {
            if (!allTables[i].isTabular()) { 
                nonTabularTablesList.add(allTables[i]);
            }
        }

        if (nonTabularTablesList != null) {
            // The array is sized exactly, so a run with only tabular tables yields an empty array
            // rather than null.
            nonTabularTables = new DatabaseTable[nonTabularTablesList.size()];
            nonTabularTables = nonTabularTablesList.toArray(nonTabularTables);
        }
        
        log.debug("<<retrieveMRDNonTabularMetadataTables()");
        return nonTabularTables;
    }
    
    // Takes no refresh flag; the task is built with no arguments, so the session is its only
    // input.
    public DatabaseTable[] retrieveMRDCascadingGroupTables(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDCascadingGroupTablesTask()");
        RetrieveMRDCascadingGroupTablesTask task = new RetrieveMRDCascadingGroupTablesTask();
        DatabaseTable[] tables = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDCascadingGroupTablesTask()");
        return tables;
        
    }
    
    // Same argument-free pattern as the cascading-group tables call, returning the tables usable
    // for lookup domains.
    public DatabaseTable[] retrieveMRDLookupDomainTables(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDLookupDomainTablesTask()");
        RetrieveMRDLookupDomainTablesTask task = new RetrieveMRDLookupDomainTablesTask();
        DatabaseTable[] tables = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDLookupDomainTablesTask()");
        return tables;
    }
    
    // Returns the model object types reference list; the task needs no input beyond the session.
    public ModelObjectType[] retrieveMRDModelObjectTypes(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDModelObjectTypesTask()");
        RetrieveMRDModelObjectTypesTask task = new RetrieveMRDModelObjectTypesTask();
        ModelObjectType[] types = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDModelObjectTypesTask()");
        return types;
    }
    
    // Returns the available metadata data types; the array is handed back unchanged.
    public MetadataDatatype[] retrieveMRDMetadataDataTypes(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDMetadataDataTypesTask()");
        RetrieveMRDMetadataDataTypesTask task = new RetrieveMRDMetadataDataTypesTask();
        MetadataDatatype[] types = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDMetadataDataTypesTask()");
        return types;
    }
    
    // Returns the available edit types; like the other MRD reference calls, it offers no
    // cache-bypass option.
    public MetadataEdittype[] retrieveMRDMetadataEditTypes(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDMetadataEditTypesTask()");
        RetrieveMRDMetadataEditTypesTask task = new RetrieveMRDMetadataEditTypesTask();
        MetadataEdittype[] types = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDMetadataEditTypesTask()");
        return types;
    }
    
    // Returns the external metadata source definitions known to the repository.
    public ExtMetaDatasource[] retrieveMRDExternalMetadataSources(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDExternalMetadataSourcesTask()");
        RetrieveMRDExternalMetadataSourcesTask task = new RetrieveMRDExternalMetadataSourcesTask();
        ExtMetaDatasource[] sources = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDExternalMetadataSourcesTask()");
        return sources;  
    }
    
    
    /** Permissions **/
    
    public MetadataFieldEditPermission[] retrieveMRDMetadataFieldEditPermissions(SecuritySession session) throws BaseTeamsException {
        // Each permission call below follows one shape: an argument-free task run under the
        // session, with its array returned as is.
        log.debug(">>retrieveMRDMetadataFieldEditPermissionsTask()");
        RetrieveMRDMetadataFieldEditPermissionsTask task = new RetrieveMRDMetadataFieldEditPermissionsTask();
        MetadataFieldEditPermission[] permissions = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDMetadataFieldEditPermissionsTask()");
        return permissions;        
    }
    
    // Returns the category edit permission entries.
    public CategoryEditPermission[] retrieveMRDCategoryEditPermissions(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDCategoryEditPermissionsTask()");
        RetrieveMRDCategoryEditPermissionsTask task = new RetrieveMRDCategoryEditPermissionsTask();
        CategoryEditPermission[] permissions = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDCategoryEditPermissionsTask()");
        return permissions;      
        
    }
    
    // Returns the model edit permission entries.
    public ModelEditPermission[] retrieveMRDModelEditPermissions(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDModelEditPermissionsTask()");
        RetrieveMRDModelEditPermissionsTask task = new RetrieveMRDModelEditPermissionsTask();
        ModelEditPermission[] permissions = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDModelEditPermissionsTask()");
        return permissions;      
    }
    
    // Returns the metadata table edit permission entries.
    public MetaTableEditPermission[] retrieveMRDMetadataTableEditPermissions(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDMetadataTableEditPermissionsTask()");
        RetrieveMRDMetadataTableEditPermissionsTask task = new RetrieveMRDMetadataTableEditPermissionsTask();
        MetaTableEditPermission[] permissions = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDMetadataTableEditPermissionsTask()");
        return permissions;      
    }
    
    // Returns the lookup domain edit permission entries.
    public DomainEditPermission[] retrieveMRDDomainEditPermissions(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDDomainEditPermissionsTask()");
        RetrieveMRDDomainEditPermissionsTask task = new RetrieveMRDDomainEditPermissionsTask();
        DomainEditPermission[] permissions = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDDomainEditPermissionsTask()");
        return permissions;      
        
    }
    
    // Returns field restrictions, typed from the security package rather than the metadata
    // package.
    public FieldRestriction[] retrieveMRDFieldRestrictions(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveMRDFieldRestrictionsTask()");
        RetrieveMRDFieldRestrictionsTask task = new RetrieveMRDFieldRestrictionsTask();
        FieldRestriction[] restrictions = super.executeTask(task, session).getResultObject();
        log.debug("<<retrieveMRDFieldRestrictionsTask()");
        return restrictions;   
    }
    
    

    /* Misc */
    
    public void revertMetadataConfigurationsWIP(SecuritySession session) throws BaseTeamsException {
        // Unlike the save and delete calls, getResultObject is never called here; the task runs
        // only for its effect of reverting the whole work-in-progress state.
        log.debug(">>revertMetadataConfigurationsWIP()");
        RevertMetadataConfigurationsWIPTask task = new RevertMetadataConfigurationsWIPTask();
        super.executeTask(task, session);
        log.debug("<<revertMetadataConfigurationsWIP()");
    }

    
    // Checks the whole work-in-progress state and returns the task's list of validation messages
    // to the caller.
    public List<MetadataValidationMessage> validateMetadataConfigurationsWIP(SecuritySession session) throws BaseTeamsException {
        log.trace(">>validateMetadataConfigurationsWIP()");
        ValidateMetadataConfigurationsWIPTask task = new ValidateMetadataConfigurationsWIPTask();
        List<MetadataValidationMessage> messages = super.executeTask(task, session).getResultObject();                                                                   
        log.trace("<<validateMetadataConfigurationsWIP()");
        return messages;
    }
   
    // The session comes second here, unlike every other method. The Integer id is handed to the
    // task, and the task's validation messages are returned.
    public List<MetadataValidationMessage> applyMetadataConfigurationsWIP(Integer adminConfigurationSessionId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>applyMetadataConfigurationsWIP()");
        ApplyMetadataConfigurationsWIPTask task = new ApplyMetadataConfigurationsWIPTask(adminConfigurationSessionId);
        List<MetadataValidationMessage> messages = super.executeTask(task, session).getResultObject();
        log.trace("<<applyMetadataConfigurationsWIP()");
        return messages;
    }
    
    // Builds an apply task with a null id and queries it directly instead of running it through
    // executeTask, so the session argument is never passed on.
    public boolean isWorkInProgress(SecuritySession session) throws BaseTeamsException {
        log.trace(">>isWorkInProgress()");
        ApplyMetadataConfigurationsWIPTask task = new ApplyMetadataConfigurationsWIPTask(null);
        // The answer comes straight from the task object; nothing is applied, because the task is
        // never executed.
        boolean wipExists = task.isWorkInProgress();
        log.trace("<<isWorkInProgress()");
        return wipExists;
    }
}
