package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.ContainerType;
import com.eldanex.container.LightContainer;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.metadata.inherited.InheritedMetadataFieldValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.container.task.GetPathTask;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldValueEntity;
import com.eldanex.server.security.field.task.GetFieldRestrictionIdsForUserTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetInheritedMetadataCollectionTask
        extends TeamsTask<Map<TeamsIdentifier, List<InheritedMetadataCollection>>>
{
    /**
     * Creation of the logger.
     */
    private static final Log log = LogFactory.getLog(GetInheritedMetadataCollectionTask.class);

    private AssetIdentifier[] uoiId;
    private Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields;
    /**
     * When true, values from private trees are hidden even from their owner.
     */
    private boolean ignorePrivateInheritedMetadata = false;
    /**
     * Containers paths, keyed by uoi id; when null they are fetched during execution and then
     * stored here.
     */
    private Map<TeamsIdentifier, List<ContainerPath>> containerPaths;

    /**
     * Constructs an instance of a GetInheritedMetadataCollectionTask for retrieval of all
     * inherited metadata
     *
     * @param uoiId the uoiId for which to retrieve the inherited metadata
     */
    public GetInheritedMetadataCollectionTask(AssetIdentifier[] uoiId)
    {
        this(null, uoiId);
    }

    /**
     * Constructs an instance of a GetInheritedMetadataCollectionTask for the specified
     * uoiId and fields
     *
     * @param modelToFields a collection of model ids and field ids to retrieve
     * @param uoiId         the uoiId for which to retrieve the inherited metadata
     */
    public GetInheritedMetadataCollectionTask(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields,
                                              AssetIdentifier[] uoiId)
    {
        this.modelToFields = modelToFields;
        this.uoiId = uoiId;
    }

    /**
     * Constructs an instance of a GetInheritedMetadataCollectionTask for the specified
     * uoiId and fields
     *
     * @param modelToFields                 a collection of model ids and field ids to retrieve
     * @param uoiId                         the uoiId for which to retrieve the inherited metadata
     * @param ignorePrivateInheritedMetadata flag set to true to ignore or false to view the private inherited metadata
     */
    public GetInheritedMetadataCollectionTask(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields,
                                              AssetIdentifier[] uoiId, boolean ignorePrivateInheritedMetadata)
    {
        this.modelToFields = modelToFields;
        this.uoiId = uoiId;
        this.ignorePrivateInheritedMetadata = ignorePrivateInheritedMetadata;
    }

    /**
     * Constructs an instance of a GetInheritedMetadataCollectionTask for the specified
     * uoiId and fields
     *
     * @param modelToFields                 a collection of model ids and field ids to retrieve
     * @param uoiId                         the uoiId for which to retrieve the inherited metadata
     * @param ignorePrivateInheritedMetadata flag set to true to ignore or false to view the private inherited metadata
     * @param containerPaths                the paths for the uoiId's, which can be null if the paths are unknown
     */
    public GetInheritedMetadataCollectionTask(Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFields,
                                              AssetIdentifier[] uoiId, Map<TeamsIdentifier, List<ContainerPath>> containerPaths,
                                              boolean ignorePrivateInheritedMetadata)
    {
        this.modelToFields = modelToFields;
        this.uoiId = uoiId;
        this.containerPaths = containerPaths;
        this.ignorePrivateInheritedMetadata = ignorePrivateInheritedMetadata;
    }

    /**
     * Execute this task to retrieve the inherited metadata collections
     * of the uoiIds specified in this task.
     *
     * @param request input
     * @param session input
     * @return task result
     * @throws BaseTeamsException input
     */
    @Override
    protected TaskResult<Map<TeamsIdentifier, List<InheritedMetadataCollection>>> executeTask(TaskRequest request,
                                                                                              SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>executeTask()");

        GetFieldRestrictionIdsForUserTask task = new GetFieldRestrictionIdsForUserTask(session.getUserId());
        // These restriction ids decide which restricted fields the user may see, both here and in
        // the value retrieval below.
        List<TeamsNumberIdentifier> restrictions = (List) task.execute(request, session).getResultObject();

        Map<TeamsIdentifier, List<InheritedMetadataCollection>> result = new HashMap<TeamsIdentifier, List<InheritedMetadataCollection>>(uoiId.length);

        Map<TeamsIdentifier, ContainerTableEntity> idToContainerTableEntityMap = new HashMap<TeamsIdentifier, ContainerTableEntity>();
        Map<TeamsIdentifier, List<MetadataElement>> modelToFieldAndTableListMap = new HashMap<TeamsIdentifier, List<MetadataElement>>();

        NestedTreeUtils.UoiList list = new NestedTreeUtils.UoiList(Arrays.asList(uoiId));

        ContainerConstants.ChildFilter childFilter = ContainerConstants.ChildFilter.NONE;
        // Stored inherited values are keyed by original uois, so the requested ids are translated
        // first; if none translate, the result is an empty map.
        NestedTreeUtils.OriginalUoiList oUoiList = new TranslateUoisTask.UoiToOriginal(list, childFilter)
                .execute(request, session).getResultObject();

        if (!oUoiList.isEmpty())
        {
            if (this.containerPaths == null)
            {
                // Paths are looked up only when the caller supplied none. The field is
                // overwritten, so a later run of this task reuses these paths.
                this.containerPaths = (Map) new GetPathTask(list, ContainerConstants.ChildFilter.NONE)
                        .execute(request, session).getResultObject();
            }

            for (TeamsIdentifier id : list)
            {
                List<ContainerPath> pathList = this.containerPaths.get(id);
                // An id with no path has no parents to inherit from, so it gets no entry in the
                // result.
                if (pathList != null && !pathList.isEmpty())
                {
                    List<InheritedMetadataFieldValueEntity> mdList = null;
                    // A null or empty model-to-fields map means all inherited values are fetched
                    // instead of a selection.
                    if (modelToFields != null && modelToFields.size() != 0)
                    {
                        mdList = InheritedMDStorageManager.getInstance().getInheritedValues(
                                oUoiList, pathList, modelToFields, request.getStorageContext());
                    } else
                    {
                        mdList = InheritedMDStorageManager.getInstance().getAllInheritedValues(
                                oUoiList, pathList, request.getStorageContext());
                    }

                    List<InheritedMetadataFieldValueEntity> allowMdList = new ArrayList<InheritedMetadataFieldValueEntity>();
                    for (InheritedMetadataFieldValueEntity entity : mdList)
                    {
                        TeamsIdentifier containerId = entity.getValue().getValueId().getOriginatorId();
                        // Container entities are cached per originator across all ids. This cache
                        // is also what supplies the container type later, so only containers seen
                        // here can be looked up there.
                        ContainerTableEntity containerTableEntity = idToContainerTableEntityMap.get(containerId);
                        if (containerTableEntity == null)
                        {
                            containerTableEntity = ContainerStorageManager.getInstance().getContainerById(containerId.getTeamsId(),
                                    request.getStorageContext());
                            idToContainerTableEntityMap.put(containerId, containerTableEntity);
                        }

                        if (canInheritedMetadata(containerTableEntity, session, request))
                        {
                            // The field definition is cloned before its restriction id is read, so
                            // the shared model definition is never touched.
                            MetadataField metadataField = (MetadataField) entity.getField().getMdField().getMetadataField().clone();
                            TeamsNumberIdentifier restrictionId = metadataField.getRestrictionId();
                            // A field is visible when it is unrestricted, when the user holds its
                            // restriction, or when the user is a system administrator.
                            if (restrictionId == null || restrictions.contains(restrictionId) ||
                                    (restrictionId != null && session.isSystemAdministrator()))
                            {
                                allowMdList.add(entity);
                            }
                        }
                    }//end of mdList For-Loop

                    Map<TeamsIdentifier, List<InheritedMetadataFieldValue>> containerToInheritedFieldValueListMap = null;
                    RetrieveInheritedMetadataValuesTask valuesTask = new RetrieveInheritedMetadataValuesTask(restrictions, allowMdList);
                    TaskResult<Map<TeamsIdentifier, List<InheritedMetadataFieldValue>>> valueResults = valuesTask.execute(request, session);
                    containerToInheritedFieldValueListMap = valueResults.getResultObject();

                    for (ContainerPath path : pathList)
                    {
                        for (LightContainer lightContainer : path.getParents())
                        {
                            // Parents are matched by a TeamsIdentifier rebuilt from the string
                            // form of the container id, because the value map uses that key type.
                            List<InheritedMetadataFieldValue> inheritedMetadataFieldValues = containerToInheritedFieldValueListMap.get(new TeamsIdentifier(lightContainer.getId().asString()));
                            if (inheritedMetadataFieldValues != null && inheritedMetadataFieldValues.size() > 0)
                            {
                                List<InheritedMetadataCollection> inheritedMetadataCollections = result.get(id);
                                if (inheritedMetadataCollections == null)
                                {
                                    inheritedMetadataCollections = new ArrayList<InheritedMetadataCollection>();
                                    result.put(id, inheritedMetadataCollections);
                                }

                                // This relies on the parent having been cached in the loop above.
                                // That holds whenever values were found for the parent, since they
                                // came from entities whose originator was cached.
                                ContainerType containerType = idToContainerTableEntityMap.get(new TeamsIdentifier(lightContainer.getId().asString())).
                                        getContainerType().getContainerType();

                                InheritedMetadataCollection inheritedMetadataCollection = new InheritedMetadataCollection();
                                inheritedMetadataCollection.setContainerName(lightContainer.getName());
                                inheritedMetadataCollection.setContainerId(lightContainer.getId());
                                inheritedMetadataCollection.setContainerTypeId(containerType.getId());
                                inheritedMetadataCollection.setContainerTypeName(containerType.getName());
                                inheritedMetadataCollection.setInheritedMetadataValues(orderInheritedFieldValues(
                                        modelToFieldAndTableListMap, containerType.getMetadataModelId(), inheritedMetadataFieldValues, request));

                                inheritedMetadataCollections.add(inheritedMetadataCollection);
                            }
                            // Removing the parent after use means a container reached through
                            // several paths is added only once per id.
                            containerToInheritedFieldValueListMap.remove(new TeamsIdentifier(lightContainer.getId().asString()));
                        }
                    }
                }
            }
        }

        log.debug("<<executeTask()");
        return ContainerUtils.createTaskResult(result);
    }

    /**
     * This method orders the specified list of inherited metadata field values
     * by how they are arranged in their metadata model
     *
     * @param modelToFieldAndTableListMap map of models to ordered lists (used for look up of ordered list if previously stored)
     * @param modelId                     the id of the model to which the field values belong
     * @param unorderedList               the list of fields and tables to order
     * @param request                     the task request
     * @return List<InheritedMetadataFieldValue> the ordered list
     * @throws BaseTeamsException input
     */
    private List<InheritedMetadataFieldValue> orderInheritedFieldValues(
            Map<TeamsIdentifier, List<MetadataElement>> modelToFieldAndTableListMap,
            TeamsIdentifier modelId, List<InheritedMetadataFieldValue> unorderedList,
            TaskRequest request) throws BaseTeamsException
    {
        List<InheritedMetadataFieldValue> orderedList = new ArrayList<InheritedMetadataFieldValue>();
        Map<TeamsIdentifier, InheritedMetadataFieldValue> fieldIdInheritedValueMap =
                new HashMap<TeamsIdentifier, InheritedMetadataFieldValue>();

        for (InheritedMetadataFieldValue value : unorderedList)
        {
            fieldIdInheritedValueMap.put(value.getId(), value);
        }

        List<MetadataElement> orderedElementList = retrieveOrderedElementListForModel(
                modelToFieldAndTableListMap, modelId, request);

        for (MetadataElement element : orderedElementList)
        {
            InheritedMetadataFieldValue value = fieldIdInheritedValueMap.get(element.getId());
            if (value != null)
            {
                if (element instanceof MetadataTable)
                {
                    this.orderInheritedTableFieldValues((MetadataTable) element, value.getMetadataTable());
                }

                orderedList.add(value);
            }
        }

        // If any value had no matching model element, the original order is kept so that no value
        // is lost; for example, 5 values with only 4 matched returns all 5 unordered.
        if (orderedList.size() == unorderedList.size())
        {
            return orderedList;
        } else
        {
            log.debug("Mismatched list sizes, using original ordering");
            return unorderedList;
        }
    }

    /**
     * This method orders the specified list of inherited metadata table field
     * values by how their table templates are arranged
     *
     * @param template the table template for the given field
     * @param target   the field values to reorder
     */
    private void orderInheritedTableFieldValues(MetadataTable template, MetadataTable target)
    {
        if (target != null)
        {
            List<MetadataElement> orderedElementList = new ArrayList<MetadataElement>();

            MetadataTableField[] templateFields = template.getTableFields();
            for (MetadataTableField templateField : templateFields)
            {
                MetadataElement element = target.findElementById(templateField.getId());
                if (element != null)
                {
                    orderedElementList.add(element);
                }
            }

            // The table keeps its original order unless every cell matched a template field.
            if (target.size() == orderedElementList.size())
            {
                target.setMetadataElementList(orderedElementList);
            } else
            {
                log.debug("Mismatched list sizes, using original ordering");
            }
        }
    }

    /**
     * This method retrieves a list of ordered elements for the given model
     *
     * @param modelToFieldAndTableListMap the holder of the model id to ordered element list mappings
     * @param modelId                     the id of the model
     * @param request                     the task request from which to retrieve the storage context
     * @return List<MetadataElement> the ordered element list
     * @throws BaseTeamsException
     */
    private List<MetadataElement> retrieveOrderedElementListForModel(
            Map<TeamsIdentifier, List<MetadataElement>> modelToFieldAndTableListMap,
            TeamsIdentifier modelId, TaskRequest request) throws BaseTeamsException
    {
        List<MetadataElement> orderedElementList = modelToFieldAndTableListMap.get(modelId);

        if (orderedElementList != null)
        {
            return orderedElementList;
        } else
        {
            MetadataModel model = MetadataEntityStorageManager.getInstance()
                    .retrieveMetadataModelEntityById(request.getStorageContext(),
                            modelId).getModel();
            orderedElementList = model.getScalarFieldsAndMetadataTablesList();
            // Ordered element lists are cached per model for this execution, so each model is read
            // from storage only once.
            modelToFieldAndTableListMap.put(modelId, orderedElementList);
            return orderedElementList;
        }
    }


    /**
     * This method determines if the inherited metadata can be viewed by the
     * session user
     *
     * @param containerTableEntity the container
     * @param session              the user session object
     * @param request              the task request
     * @return boolean flag set to true if metadata can be viewed or false if not
     * @throws BaseTeamsException input
     */
    private boolean canInheritedMetadata(ContainerTableEntity containerTableEntity, SecuritySession session,
                                         TaskRequest request) throws BaseTeamsException
    {
        boolean canInherit = false;
        // A container that was not found yields false, so its values are dropped.
        if (containerTableEntity != null)
        {
            String treeId = containerTableEntity.getTreeId().getTeamsId();
            // Values from the public tree are always visible; values from a private tree are
            // visible only when that tree is the user's own and the ignore flag is off.
            if (treeId.equals(NestedTreeUtils.PUBLIC_TREE_ID.getTeamsId()))
            {
                canInherit = true;
            } else
            {
                /* if this flag is on, then do not show private inherited metadata */
                if (ignorePrivateInheritedMetadata)
                {
                    canInherit = false;
                } else if (treeId.equals(session.getUserId().getTeamsId()))
                {
                    canInherit = true;
                }
            }
        }

        return canInherit;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session) throws BaseTeamsException
    {
        // Only the array is checked for null; elements are not checked individually.
        super.assertParameterNotNull("uoiId", this.uoiId);
    }
}
