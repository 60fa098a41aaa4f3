/*
 * Serves metadata lookups and domain-value changes as a stateless, clustered session bean. Each
 * public method wraps its arguments in a dedicated task object and runs it through the inherited
 * executeTask of TeamsSessionBean with the caller's SecuritySession. It then casts the task's
 * result object to the declared return type. Most methods turn an unsuccessful TaskResult into a
 * BaseTeamsException carrying a message key and text, but the two validation-list lookups and the
 * search-string lookup return the result object without checking success. Category, model, table
 * and field reads and retrieveDomainValuesForDomains pass a request from
 * buildReadOnlyTaskRequest(), while the other methods use the two-argument executeTask. Apart from
 * the static logger the class declares no fields, so the methods need no particular call order.
 */
package com.eldanex.server.metadata.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.CascadingTableElementId;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.GetAllDomainValueValidationsTask;
import com.eldanex.server.metadata.cascading.task.RetrieveAllCascadingGroupsTask;
import com.eldanex.server.metadata.cascading.task.RetrieveCascadingDomainValueForFieldValueTask;
import com.eldanex.server.metadata.cascading.task.RetrieveCascadingElementDomainValueTask;
import com.eldanex.server.metadata.cascading.task.RetrieveCascadingGroupByIdsTask;
import com.eldanex.server.metadata.cascading.task.RetrieveCascadingGroupByNamesTask;
import com.eldanex.server.metadata.cascading.task.RetrieveCascadingGroupValuesTask;
import com.eldanex.server.metadata.cascading.task.RetrieveCascadingsGroupForMetadataFieldsTask;
import com.eldanex.server.metadata.cascading.task.RetrieveFieldValueToDomainValueForCascadingGroupTask;
import com.eldanex.server.metadata.cascading.task.RetrieveFieldValuesOfCascadingDomainTask;
import com.eldanex.server.metadata.entity.DomainValueValidationStorageManager;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.AddDomainValueTask;
import com.eldanex.server.metadata.task.DeleteDomainValueTask;
import com.eldanex.server.metadata.task.RetrieveAllCascadingMetadataFieldsTask;
import com.eldanex.server.metadata.task.RetrieveAllCategoriesTask;
import com.eldanex.server.metadata.task.RetrieveAllDomainsTask;
import com.eldanex.server.metadata.task.RetrieveAllFieldsTask;
import com.eldanex.server.metadata.task.RetrieveAllTablesTask;
import com.eldanex.server.metadata.task.RetrieveCategoriesByNameTask;
import com.eldanex.server.metadata.task.RetrieveCategoryTask;
import com.eldanex.server.metadata.task.RetrieveDomainByIdTask;
import com.eldanex.server.metadata.task.RetrieveDomainValuesBySearchStringTask;
import com.eldanex.server.metadata.task.RetrieveDomainValuesTask;
import com.eldanex.server.metadata.task.RetrieveDomainsByIdTask;
import com.eldanex.server.metadata.task.RetrieveFieldsTask;
import com.eldanex.server.metadata.task.RetrieveMetadataFieldsByNameTask;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.metadata.task.RetrieveTableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

@javax.ejb.Stateless()

@javax.ejb.Remote(com.eldanex.metadata.interfaces.MetadataService.class)
@javax.ejb.Local(com.eldanex.metadata.interfaces.MetadataServiceLocal.class)
@javax.annotation.Resources(
        {
                // Declares three environment references: the database DataSource, the XA JMS
                // connection factory and the event destination. Each name is bound in the bean's
                // java:comp/env to the global JNDI name given in mappedName. This class looks none
                // of them up directly, so renaming an entry changes the name that lookups made
                // within the bean's environment must use.
                @javax.annotation.Resource(name = "jdbc/teamsdb",
                        mappedName = "java:/jdbc/teamsdb",
                        type = javax.sql.DataSource.class),
                @javax.annotation.Resource(name = "jms/eldanex/XAConnectionFactory",
                        mappedName = "java:/JmsXA", type =
                        javax.jms.ConnectionFactory.class),
                @javax.annotation.Resource(name = "jms/eldanex/EventDest",
                        mappedName="java:global/jms/TEAMS/events", type =
                        javax.jms.Destination.class)
        })

@Clustered
public class MetadataBean extends TeamsSessionBean
{

    // The logger is shared by all instances. Only trace-level entry (>>) and exit (<<) markers are
    // written, so these lines appear only when trace logging is enabled for this class.
    private static final Log log = LogFactory.getLog(MetadataBean.class);

    // Runs the category task under a read-only request and unwraps each MetadataCategoryEntity in
    // the result into its MetadataCategory, keeping the order of the task's array.
    public MetadataCategory[] retrieveAllCategories(SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>retrieveAllCategories()");
        RetrieveAllCategoriesTask task = new RetrieveAllCategoriesTask();
        // The request, the task and the caller's session go together to the inherited executeTask.
        // The returned TaskResult carries both the success flag and the payload.
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        // On an unsuccessful result the method throws with key ComponentMsg655396 and never reads
        // the result object.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("ComponentMsg655396", "Unable to retrieve categories");

        }

        // On success the result object must be a MetadataCategoryEntity array. Any other type
        // raises ClassCastException, and a null result fails at the length read below. Three
        // entities give a three-element array with ret[i] taken from catEntities[i], and an empty
        // array gives an empty result.
        MetadataCategoryEntity[] catEntities = (MetadataCategoryEntity[]) result.getResultObject();
        MetadataCategory[] ret = new MetadataCategory[catEntities.length];

        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = catEntities[i].getCategory();
        }
        log.trace("<<retrieveAllCategories()");

        return ret;
    }


    // Follows the same flow as retrieveAllCategories, but for models. RetrieveModelsTask is built
    // with its boolean constructor here, while the single-model lookups below pass an id or a name
    // and read back one entity instead of an array.
    public MetadataModel[] retrieveAllModels(SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>retrieveAllModels()");
        RetrieveModelsTask task = new RetrieveModelsTask(true);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("ComponentMsg655379", "Unable to retrieve models");

        }

        // The array cast matches the boolean-constructed task. Each entity is unwrapped with
        // getModel(), index for index, so an empty array yields an empty result.
        MetadataModelEntity[] modelEntities = (MetadataModelEntity[]) result.getResultObject();
        MetadataModel[] ret = new MetadataModel[modelEntities.length];

        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = modelEntities[i].getModel();
        }
        log.trace("<<retrieveAllModels()");

        return ret;
    }


    // Uses the identifier overload of RetrieveModelsTask, so the result object is read as a single
    // MetadataModelEntity, not as an array.
    public MetadataModel retrieveModelById(TeamsIdentifier modelId, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>retrieveModelById()");
        RetrieveModelsTask task = new RetrieveModelsTask(modelId);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("ComponentMsg655376", "Unable to retrieve models");

        }

        // If the task reports success but leaves the result object null, the getModel() call below
        // throws NullPointerException rather than BaseTeamsException.
        MetadataModelEntity modelEntity = (MetadataModelEntity) result.getResultObject();
        log.trace("<<retrieveModelById()");
        return modelEntity.getModel();
    }


    // Does the same by name as retrieveModelById by id: the same task class, a single entity, and
    // getModel() to unwrap it.
    public MetadataModel retrieveModelByName(String name, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveModelByName()");
        RetrieveModelsTask task = new RetrieveModelsTask(name);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("ComponentMsg655378", "Unable to retrieve models");

        }

        MetadataModelEntity modelEntity = (MetadataModelEntity) result.getResultObject();
        log.trace("<<retrieveModelByName()");

        return modelEntity.getModel();
    }


    // Unlike retrieveAllCategories, this method casts the result object straight to
    // MetadataCategory with no entity unwrapping, so RetrieveCategoryTask must put the category
    // itself in the result.
    public MetadataCategory retrieveCategoryById(TeamsIdentifier categoryId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveCategoryById()");
        RetrieveCategoryTask task = new RetrieveCategoryTask(categoryId);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            // The identifier is concatenated into the text, so a null categoryId appears as "null"
            // in the message.
            throw new BaseTeamsException("ComponentMsg655377", "Unable to load category with id " + categoryId);
        }

        log.trace("<<retrieveCategoryById()");

        return (MetadataCategory) result.getResultObject();

    }


    // Returns the task's array as is. The name-matching rule is defined by
    // RetrieveCategoriesByNameTask, and this method adds no filtering or sorting.
    public MetadataCategory[] retrieveCategoriesByName(String categoryName, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveCategoriesByName()");
        RetrieveCategoriesByNameTask task = new RetrieveCategoriesByNameTask(categoryName);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to load categories by name");
        }

        log.trace("<<retrieveCategoriesByName()");

        return (MetadataCategory[]) result.getResultObject();
    }


    // Reads one table under a read-only request and returns the task's MetadataTable without
    // unwrapping. On failure the id appears in the message text.
    public MetadataTable retrieveTableById(TeamsIdentifier tableId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveTableById()");
        RetrieveTableTask task = new RetrieveTableTask(tableId);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("ComponentMsg655375", "Unable to table with id " + tableId);
        }

        log.trace("<<retrieveTableById()");

        return (MetadataTable) result.getResultObject();
    }


    // Returns the MetadataTable array produced by the task directly. A failure carries only the
    // generic message key and text.
    public MetadataTable[] retrieveAllTables(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveAllFields()");
        RetrieveAllTablesTask task = new RetrieveAllTablesTask();
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve metadata information");
        }

        log.trace("<<retrieveAllFields()");

        return (MetadataTable[]) result.getResultObject();
    }


    // Works like retrieveAllTables but for fields: same read-only request, same generic failure
    // message, and the task's array returned unchanged.
    public MetadataField[] retrieveAllFields(SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>retrieveAllFields()");
        RetrieveAllFieldsTask task = new RetrieveAllFieldsTask();
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve metadata information");
        }

        log.trace("<<retrieveAllFields()");

        return (MetadataField[]) result.getResultObject();
    }


    // Hands the id array to RetrieveFieldsTask unchanged. The order of the returned array and the
    // handling of unknown ids come from that task, not from this method.
    public MetadataField[] retrieveFieldsByIds(TeamsIdentifier[] fieldIds, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>retrieveFieldsByIds()");
        RetrieveFieldsTask task = new RetrieveFieldsTask(fieldIds);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve fields with the given ids");
        }

        log.trace("<<retrieveFieldsByIds()");

        return (MetadataField[]) result.getResultObject();
    }


    // The return type is an array, so one name may yield several fields. Failure text includes the
    // requested name.
    public MetadataField[] retrieveFieldsByName(String fieldName, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveFieldsByName()");
        RetrieveMetadataFieldsByNameTask task = new RetrieveMetadataFieldsByNameTask(fieldName);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve fields with the name " + fieldName);
        }

        log.trace("<<retrieveFieldsByName()");

        return (MetadataField[]) result.getResultObject();
    }


    // Loads values for all the given domains in one read-only task and returns the TeamsIdMap that
    // the task built, without changing it.
    public TeamsIdMap retrieveDomainValuesForDomains(TeamsIdentifier[] domainIds, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveDomainValuesForDomains()");
        RetrieveDomainValuesTask task = new RetrieveDomainValuesTask(domainIds);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve domain values for the given domain ids");
        }

        log.trace("<<retrieveDomainValuesForDomains()");

        return (TeamsIdMap) result.getResultObject();
    }


    // This is a write, so executeTask is called through the two-argument overload instead of with
    // a read-only request. All values in the array are handed to one task for the one domain.
    public void addDomainValueToDomain(DomainValue[] domainValue, TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>addDomainValueToDomain");
        AddDomainValueTask task = new AddDomainValueTask(domainValue, domainId);
        // The result of the add task is checked, and an unsuccessful result reaches the caller as
        // an exception.
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to add domain values to domain " + domainId);
        }
        log.trace("<<addDomainValueToDomain");
    }


    // Removes the given values from one domain in a single task, through the same two-argument
    // executeTask form as addDomainValueToDomain.
    public void deleteDomainValue(DomainValue[] domainValue, TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>deleteDomainValue");
        DeleteDomainValueTask task = new DeleteDomainValueTask(domainValue, domainId);
        // As with adding, an unsuccessful task result reaches the caller as an exception.
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to delete domain values from domain " + domainId);
        }
        log.trace("<<deleteDomainValue");
    }


    // Although it only reads, this lookup uses the two-argument executeTask instead of
    // buildReadOnlyTaskRequest(), as do the other domain and cascading lookups below.
    public LookupDomain retrieveDomainById(TeamsIdentifier domainId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveDomainById");
        RetrieveDomainByIdTask task = new RetrieveDomainByIdTask(domainId);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve domains for the given domain ids");
        }

        log.trace("<<retrieveDomainById");

        return (LookupDomain) result.getResultObject();
    }

    /**
     * Retrieves the LookupDomains for the given domain ids, keyed by domain id.
     */
    public Map<TeamsIdentifier, LookupDomain> retrieveDomainByIds(TeamsIdentifier[] domainId, SecuritySession session) throws
            BaseTeamsException
    {
        // Puts every requested id into one RetrieveDomainsByIdTask. The map cast is unchecked
        // because of erasure, so a wrong key or value type would surface only when the caller
        // reads an entry.
        log.trace(">>retrieveDomainByIds");
        RetrieveDomainsByIdTask task = new RetrieveDomainsByIdTask(domainId);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve domains for the given domain ids");
        }

        log.trace("<<retrieveDomainByIds");
        return (Map<TeamsIdentifier, LookupDomain>) result.getResultObject();
    }


    /**
     * Retrieves all available LookupDomains, keyed by domain id.
     */
    public Map<TeamsIdentifier, LookupDomain> retrieveAllDomains(SecuritySession session) throws BaseTeamsException
    {
        // Takes no filter and returns the whole map built by the task. As in retrieveDomainByIds,
        // the generic cast cannot be checked at runtime.
        log.trace(">>retrieveAllDomains");
        RetrieveAllDomainsTask task = new RetrieveAllDomainsTask();
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve domains ");
        }

        log.trace("<<retrieveAllDomains");
        return (Map<TeamsIdentifier, LookupDomain>) result.getResultObject();
    }

    /**
     * Retrieves all Metadata fields having a cascading group.
     */
    public Map<TeamsIdentifier, MetadataField> retrieveAllCascadingMetadataFields(SecuritySession session) throws BaseTeamsException
    {
        // Returns the task's map as built. Its key and value types are taken on trust by the
        // unchecked cast, as in the other map-returning methods.
        log.trace(">>retrieveAllCascadingMetadataFields");
        RetrieveAllCascadingMetadataFieldsTask task = new RetrieveAllCascadingMetadataFieldsTask();
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading fields ");
        }

        log.trace("<<retrieveAllCascadingMetadataFields");
        return (Map<TeamsIdentifier, MetadataField>) result.getResultObject();
    }

    /**
     * Retrieve cascading group for the Metadata field passed into task for which group is available
     */
    public Map<TeamsIdentifier, CascadingGroup> retrieveCascadingGroupForMetadataField(List<TeamsIdentifier> fieldIds,
            SecuritySession session) throws BaseTeamsException
    {
        // Passes the field id list to the task as given. Callers should use get() on the result
        // and be ready for null for any field id that has no entry.
        log.trace(">>retrieveCascadingGroupForMetadataField");
        RetrieveCascadingsGroupForMetadataFieldsTask task = new RetrieveCascadingsGroupForMetadataFieldsTask(fieldIds);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading groups for metadata field ");
        }

        log.trace("<<retrieveCascadingGroupForMetadataField");
        return (Map<TeamsIdentifier, CascadingGroup>) result.getResultObject();
    }

    /**
     * Retrieve List of CascadingDomainValue for the cascading group passed
     */
    public List<CascadingDomainValue> retrieveValuesForCascadingGroup(TeamsIdentifier cascadingGroupId,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveValuesForCascadingGroup");
        // RetrieveCascadingGroupValuesTask is built without the group id, which is the same
        // construction retrieveCascadingDomainValuesForAllGroups uses. The requested group is
        // picked out of the full map afterwards.
        RetrieveCascadingGroupValuesTask task = new RetrieveCascadingGroupValuesTask();
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading groups ");
        }

        // This is a plain map lookup by group id, so an id missing from the task's map makes the
        // method return null, not an empty list or an exception.
        List<CascadingDomainValue> values = ((Map<TeamsIdentifier, List<CascadingDomainValue>>) result.getResultObject()).get(cascadingGroupId);
        log.trace("<<retrieveValuesForCascadingGroup");
        return values;
    }

    /**
     * Retrieve CascadingDomainValue for the fieldValue passed belongs to the cascadingGroup
     */
    public CascadingDomainValue retrieveCascadingDomainValueForFieldValue(String fieldValue, TeamsIdentifier cascadingGroupId,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveCascadingDomainValueForFieldValue");
        // The task constructor takes the group id first, while this method takes fieldValue first.
        // Keep that order when editing, since mixing them up would not compile against the typed
        // constructor only if the types differ.
        RetrieveCascadingDomainValueForFieldValueTask task =
                new RetrieveCascadingDomainValueForFieldValueTask(cascadingGroupId, fieldValue);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve values for cascading groups ");
        }

        log.trace("<<retrieveCascadingDomainValueForFieldValue");
        return (CascadingDomainValue) result.getResultObject();
    }

    /**
     * Retrieve Map<TeamsIdentifier,Map<String, CascadingDomainValue>> containing FieldValue to CascadingDomainValue Map.
     * One map will contain FieldValue to CascadingDomainValue mapping for one Cascading group
     */
    public Map<TeamsIdentifier, Map<String, CascadingDomainValue>> retrieveFieldValueToCascadingDomainValueMap(List<TeamsIdentifier>
            cascadingGroupIds, SecuritySession session) throws BaseTeamsException
    {
        // One task covers every listed group. By the declared type, the outer map is keyed by
        // group id and each inner map by field-value string.
        log.trace(">>retrieveFieldValueToCascadingDomainValueMap");
        RetrieveFieldValueToDomainValueForCascadingGroupTask task =
                new RetrieveFieldValueToDomainValueForCascadingGroupTask(cascadingGroupIds);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve values for cascading groups ");
        }

        log.trace("<<retrieveFieldValueToCascadingDomainValueMap");
        return (Map<TeamsIdentifier, Map<String, CascadingDomainValue>>) result.getResultObject();
    }




    /**
     * Retrieve Map<TeamsIdentifier, CascadingGroup> containing all available CascadingGroups.
     */
    public Map<TeamsIdentifier, CascadingGroup> retrieveAllCascadingGroups
            (boolean loadValues, boolean loadValuesFromExternalDataSource, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveAllCascadingGroup");
        // Passes both flags to the task unchanged. What each returned CascadingGroup carries
        // depends on how RetrieveAllCascadingGroupsTask interprets them.
        RetrieveAllCascadingGroupsTask task =
                new RetrieveAllCascadingGroupsTask(loadValues,
                        loadValuesFromExternalDataSource);

        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading groups ");
        }

        log.trace("<<retrieveAllCascadingGroup");
        return (Map<TeamsIdentifier, CascadingGroup>) result.getResultObject();

    }


    /**
     * Retrieve Map<String, CascadingGroup> containing the requested CascadingGroups, keyed by name.
     */
    public Map<String, CascadingGroup> retrieveCascadingGroupByNames
            (List<String> cascadingGroupNames, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveCascadingGroupByNames");
        // No load flags are passed here, unlike retrieveAllCascadingGroups and
        // retrieveCascadingGroupByIds, so how much of each group is filled is left to the task's
        // own defaults.
        RetrieveCascadingGroupByNamesTask task = new RetrieveCascadingGroupByNamesTask(cascadingGroupNames);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading groups ");
        }

        log.trace("<<retrieveCascadingGroupByNames");
        return (Map<String, CascadingGroup>) result.getResultObject();

    }


    /**
     * Retrieves Map<TeamsIdentifier, List<CascadingDomainValue>> for all available CascadingGroup.
     */
    public Map<TeamsIdentifier, List<CascadingDomainValue>> retrieveCascadingDomainValuesForAllGroups
            (SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveCascadingDomainValuesForAllGroups");
        // Runs the same task as retrieveValuesForCascadingGroup but returns the whole map instead
        // of one group's entry.
        RetrieveCascadingGroupValuesTask task = new RetrieveCascadingGroupValuesTask();
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading groups ");
        }

        log.trace("<<retrieveCascadingDomainValuesForAllGroups");
        return (Map<TeamsIdentifier, List<CascadingDomainValue>>) result.getResultObject();
    }



    /**
     * retrives List of DomainValue for the CascadingTableElementId passed supplying parentValues for requested CascadingTableElementId
     */
    public List<DomainValue> retrieveCascadingElementDomainValue
    (TeamsIdentifier cascadingGroupId,
            CascadingTableElementId elementId,
            Map<CascadingTableElementId, Object> parentValues, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveCascadingElementDomainValue");
        // Passes the group, the target element and the parent element values to the task. This
        // method does not check that parentValues holds an entry for each parent of elementId.
        RetrieveCascadingElementDomainValueTask task = new RetrieveCascadingElementDomainValueTask(cascadingGroupId, elementId, parentValues);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading groups ");
        }

        log.trace("<<retrieveCascadingElementDomainValue");
        return (List<DomainValue>) result.getResultObject();
    }

    /**
     * Retrieve Map<TeamsIdentifier,CascadingGroup> for the CascadingGroup Ids passed into method.
     */
    public Map<TeamsIdentifier, CascadingGroup> retrieveCascadingGroupByIds
    (List<TeamsIdentifier> groupIds,
            boolean loadValues,
            boolean loadValuesFromExternalDataSource, SecuritySession session)
            throws
            BaseTeamsException
    {
        log.trace(">>retrieveCascadingGroupByIds");
        // Passes the same two flags as retrieveAllCascadingGroups, with the result limited to the
        // listed group ids.
        RetrieveCascadingGroupByIdsTask task =
                new RetrieveCascadingGroupByIdsTask(
                        groupIds,
                        loadValues,
                        loadValuesFromExternalDataSource);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading groups ");
        }

        log.trace("<<retrieveCascadingGroupByIds");
        return (Map<TeamsIdentifier, CascadingGroup>) result.getResultObject();
    }


    /**
     * Retrieves field values belonging to one of the elements of a CascadingGroup.
     */
    public List<String> retrieveFieldValuesOfCascadingDomain(TeamsIdentifier groupId,
            Map<CascadingTableElementId, Object> elementFieldValues, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>retrieveFieldValuesOfCascadingDomain");
        // Passes elementFieldValues to the task unchanged and returns the task's list of
        // field-value strings for the group as is.
        RetrieveFieldValuesOfCascadingDomainTask task = new RetrieveFieldValuesOfCascadingDomainTask(groupId, elementFieldValues);
        TaskResult result = super.executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.default", "Unable to retrieve cascading group values");
        }

        log.trace("<<retrieveFieldValuesOfCascadingDomain");
        return (List<String>) result.getResultObject();
    }


    // Asks GetAllDomainValueValidationsTask for the VALIDATED_VALUES list, passing the enum
    // constant's name as a String. The success flag is not consulted, so the result object is cast
    // and returned whatever the task reports.
    public List<DomainValue> retrieveAllValidDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session)
            throws BaseTeamsException
    {
        // The message string is concatenated before trace() checks the log level, so it is built
        // on every call even when trace output is off.
        log.trace(">>>retrieveAllValidDomainValuesForDomain for domainId=" + domainId);

        GetAllDomainValueValidationsTask task = new GetAllDomainValueValidationsTask(domainId,
                DomainValueValidationStorageManager.VALUES_TYPE_ENUM.VALIDATED_VALUES.name());
        TaskResult result = super.executeTask(task, session);
        List<DomainValue> domainValues = (List<DomainValue>) result.getResultObject();
        log.trace("<<<retrieveAllValidDomainValuesForDomain");
        return domainValues;
    }


    // Differs from retrieveAllValidDomainValuesForDomain only in the enum name it passes,
    // EXPIRED_VALUES. It also returns the result object without a success check.
    public List<DomainValue> retrieveAllExpiredDomainValuesForDomain(TeamsIdentifier domainId, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>retrieveAllExpiredDomainValuesForDomain for domainId=" + domainId);

        GetAllDomainValueValidationsTask task = new GetAllDomainValueValidationsTask(domainId,
                DomainValueValidationStorageManager.VALUES_TYPE_ENUM.EXPIRED_VALUES.name());
        TaskResult result = super.executeTask(task, session);
        List<DomainValue> domainValues = (List<DomainValue>) result.getResultObject();
        log.trace("<<<retrieveAllExpiredDomainValuesForDomain");
        return domainValues;
    }

    // Passes searchString, domainId and loadStartersOnly to the search task in that order. As in
    // the two validation lookups, the result object is returned without a success check.
    public List<DomainValue> retrieveDomainValuesBySearchString(String searchString,
            TeamsIdentifier domainId,
            boolean loadStartersOnly,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>retrieveDomainValuesBySearchString");
        RetrieveDomainValuesBySearchStringTask task =
                new RetrieveDomainValuesBySearchStringTask(searchString, domainId, loadStartersOnly);
        TaskResult result = super.executeTask(task, session);
        List<DomainValue> domainValues = (List<DomainValue>) result.getResultObject();
        log.trace("<<<retrieveDomainValuesBySearchString");
        return domainValues;
    }


    // Uses the no-argument RetrieveModelsTask and sets the object type on it afterwards.
    // setObjectType must run before executeTask, or the task runs without the filter.
    public List<MetadataModel> retrieveModelsByObjectType(String objectType, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveModelByObjectType()");
        RetrieveModelsTask task = new RetrieveModelsTask();
        task.setObjectType(objectType);
        TaskResult result = super.executeTask(task, buildReadOnlyTaskRequest(), session);

        if (!result.isResultSuccessful())
        {
            // On failure the method throws with key ComponentMsg655479 and includes the requested
            // object type in the text.
            throw new BaseTeamsException("ComponentMsg655479", "Unable to retrieve models for mentioned objectType " + objectType);

        }

        // Copies the entity array into a list. A null or empty array returns the empty list early,
        // skipping the closing trace line, and null entries are dropped, so [m1, null, m2] yields
        // a two-element list of their models.
        MetadataModelEntity[] modelEntities = (MetadataModelEntity[]) result.getResultObject();
        List<MetadataModel> list = new ArrayList<>();

        if (modelEntities == null || modelEntities.length == 0)
        {
            return list;
        }
        for (int i = 0; i < modelEntities.length; i++)
        {
            if (modelEntities[i] != null)
            {
                list.add(modelEntities[i].getModel());
            }
        }
        log.trace("<<retrieveModelByObjectType()");
        return list;
    }

}
