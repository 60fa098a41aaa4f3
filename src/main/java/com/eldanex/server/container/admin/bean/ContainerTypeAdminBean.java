/*
 * Exposes container type administration as a stateless, clustered EJB that callers reach through a
 * local and a remote interface. Each public method wraps its arguments in a task object and hands
 * it, with the caller's security session, to the inherited executeTask. Methods with a return
 * value then return the task's result object. The class keeps no state between calls apart from
 * the shared static logger, so the methods can be called in any order, and any checks on the
 * arguments happen outside this class. Only getAssoicatedContainerTypesForModelId does work of its
 * own: it filters the full type list in memory.
 */
package com.eldanex.server.container.admin.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerType;
import com.eldanex.container.ContainerTypeRequest;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.admin.ContainerTypeAdminConstants;
import com.eldanex.container.admin.interfaces.ContainerTypeAdminService;
import com.eldanex.container.admin.interfaces.ContainerTypeAdminServiceLocal;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.container.admin.task.AddChildContainerTypeTask;
import com.eldanex.server.container.admin.task.AddContainerTypeTask;
import com.eldanex.server.container.admin.task.CheckContainerLinksForContainerTypesTask;
import com.eldanex.server.container.admin.task.CreateContainerTypeTask;
import com.eldanex.server.container.admin.task.GetAllContainerTypesTask;
import com.eldanex.server.container.admin.task.GetAssociatedContainersTask;
import com.eldanex.server.container.admin.task.GetConatinerTypeIdsForFilterTask;
import com.eldanex.server.container.admin.task.GetContainedAssetsTask;
import com.eldanex.server.container.admin.task.GetContainerTypeByNameTask;
import com.eldanex.server.container.admin.task.GetContainerTypeTask;
import com.eldanex.server.container.admin.task.GetContainerTypeThumbnailTask;
import com.eldanex.server.container.admin.task.GetContainerTypesForInheritedMetadataTask;
import com.eldanex.server.container.admin.task.GetContainerTypesTask;
import com.eldanex.server.container.admin.task.GetContainersForContainerTypeIdTask;
import com.eldanex.server.container.admin.task.GetRootContainersForContainerTypeTask;
import com.eldanex.server.container.admin.task.RemoveContainerTypeTask;
import com.eldanex.server.container.admin.task.RemovedAllowedChildrenTask;
import com.eldanex.server.container.admin.task.SetContainerTypeThumbnailTask;
import com.eldanex.server.container.admin.task.UpdateContainerTypeTask;
import com.eldanex.server.metadata.inherited.task.DeleteCachedInheritedValuesTask;
import com.eldanex.server.metadata.inherited.task.GetInheritedFieldsTask;
import com.eldanex.server.metadata.inherited.task.RemoveInheritedFieldsTask;
import com.eldanex.server.metadata.inherited.task.SetInheritedFieldsTask;
import com.eldanex.server.metadata.inherited.task.UpdateCachedInheritedValuesTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * The Class ContainerTypeAdminBean to handle container type related Api.
 */
@Stateless
@Local(ContainerTypeAdminServiceLocal.class)
@Remote(ContainerTypeAdminService.class)
@Resources(
{
    // These three declarations bind names in this bean's component environment to server-mapped
    // JNDI entries: the teams database, the XA-capable JMS connection factory and the events
    // destination. This class never looks them up itself. Declaring them at class level lets any
    // code running in this bean's context resolve them by the environment names given here.
    @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
    @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
    @Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName="java:global/jms/TEAMS/events")
})
@Clustered
public class ContainerTypeAdminBean extends TeamsSessionBean
{
    // Static, so it is shared by every pooled instance of the bean. The trace and debug entry and
    // exit messages below are written only when those levels are enabled for this class.
    private static final Log log = LogFactory.getLog(ContainerTypeAdminBean.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * addContainerType(com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.container.ContainerType,
     * com.eldanex.security.SecuritySession)
     */
    public void addContainerType(TeamsIdentifier parent, ContainerType nuType, SecuritySession session)
    throws BaseTeamsException
    {
        // A BaseTeamsException from the task goes straight to the caller, and the exit trace below
        // is then skipped. The same holds for every method in this bean, so a missing "<<" line in
        // the log marks a failed call.
        log.trace(">> addContainerType");
        AddContainerTypeTask task = new AddContainerTypeTask(parent, nuType);
        super.executeTask(task, session);
        log.trace("<< addContainerType");
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * updateContainerType(com.eldanex.container.ContainerType,
     * com.eldanex.security.SecuritySession)
     */
    public ContainerType updateContainerType(ContainerType containerType, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">> updateContainerType");
        ContainerType updatedType = null;
        // The caller gets back the task's result object, not the instance it passed in. Unlike
        // addContainerType, which returns nothing, this method lets the caller see the type as the
        // task left it.
        UpdateContainerTypeTask task = new UpdateContainerTypeTask(containerType);
        // getResultObject is assigned without a cast to a ContainerType here and to other types
        // elsewhere, so its type is inferred from the target. A result of the wrong type would
        // throw ClassCastException at this assignment, not inside the task.
        updatedType = super.executeTask(task, session).getResultObject();
        log.trace("<< updateContainerType");
        return updatedType;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * removeContainerType(com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.security.SecuritySession)
     */
    public void removeContainerType(TeamsIdentifier deletedType, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">> removeContainerType");
        // Only the identifier of the type to delete is passed on. This method does nothing itself
        // about containers, assets or child links that refer to that type.
        RemoveContainerTypeTask task = new RemoveContainerTypeTask(deletedType);
        super.executeTask(task, session);
        log.trace("<< removeContainerType");
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * addChildContainerType
     * (com.eldanex.entity.TeamsIdentifier,com.eldanex.entity
     * .TeamsIdentifier, com.eldanex.security.SecuritySession)
     */
    public void addChildContainerType(TeamsIdentifier parent, TeamsIdentifier child, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">> addChildContainerType()");
        // Parent and child are both type identifiers and are passed to the task in that order, so
        // swapping the arguments would describe a different pairing. removeAllowedChildren takes
        // the same parent together with a list of children.
        AddChildContainerTypeTask task = new AddChildContainerTypeTask(parent, child);
        super.executeTask(task, session);
        log.trace("<< addChildContainerType()");
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * getContainerType(java.lang.String,
     * com.eldanex.security.SecuritySession)
     */
    public ContainerType getContainerType(String typeId, SecuritySession session)
    throws BaseTeamsException
    {
        ContainerType containerType = null;
        log.trace(">> getContainerType()");
        // Takes the type id as a String, while most other methods here take a TeamsIdentifier.
        // getContainerTypeByName is the lookup by name instead.
        GetContainerTypeTask task = new GetContainerTypeTask(typeId);
        containerType = super.executeTask(task, session).getResultObject();
        log.trace("<< getContainerType()");
        return containerType;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * getContainerTypes(java.util.List,
     * com.eldanex.security.SecuritySession)
     */
    public Map<String, ContainerType> getContainerTypes(List<String> ids, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">> getContainerTypes()");
        Map<String, ContainerType> containerTypes = null;
        // The whole id list goes to a single task, so a batch costs one task execution rather than
        // one getContainerType call per id.
        GetContainerTypesTask task = new GetContainerTypesTask(ids);
        // The result is cast to a raw Map, so its String keys and ContainerType values are not
        // checked here. A wrongly typed entry would fail only when a caller reads it.
        containerTypes = (Map) super.executeTask(task, session).getResultObject();
        log.trace("<< getContainerTypes()");
        return containerTypes;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * createContainerType(com.eldanex.container.ContainerType,
     * com.eldanex.security.SecuritySession)
     */
    public ContainerType createContainerType(ContainerType containerType, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">> createContainerType()");
        ContainerType createdType = null;
        // Takes a complete ContainerType and returns the task's result. addContainerType instead
        // takes a parent identifier and returns nothing.
        CreateContainerTypeTask task = new CreateContainerTypeTask(containerType);
        createdType = super.executeTask(task, session).getResultObject();
        log.trace("<< createContainerType()");
        return createdType;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * setThumbnail(com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.content.ContentInfo,
     * com.eldanex.content.ContentDataRequest,
     * com.eldanex.container.admin.ContainerTypeAdminConstants.ThumbnailSize
     * , com.eldanex.security.SecuritySession)
     */
    public void setThumbnail(TeamsIdentifier containerType, ContentInfo contentInfo, ContentDataRequest dataRequest, ContainerTypeAdminConstants.ThumbnailSize thumbnailSize, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">>setThumbnail()");

        // All four arguments reach the task unchanged. ThumbnailSize is the same enum that
        // getThumbnail takes.
        SetContainerTypeThumbnailTask task = new SetContainerTypeThumbnailTask(containerType, contentInfo, dataRequest, thumbnailSize);
        super.executeTask(task, session);

        log.trace("<<setThumbnail()");
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * getThumbnail(com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.container.admin.ContainerTypeAdminConstants.ThumbnailSize
     * ,
     * com.eldanex.asset.content.services.RenditionLoadRequest,
     * com.eldanex.content.ContentDataRequest,
     * com.eldanex.security.SecuritySession)
     */
    public ContentInfo getThumbnail(TeamsIdentifier containerType, ContainerTypeAdminConstants.ThumbnailSize thumbnailSize, RenditionLoadRequest loadRequest, ContentDataRequest dataRequest, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">>getThumbnail()");

        ContentInfo thumbnailContentInfo = null;
        // loadRequest and dataRequest are forwarded without being inspected. This method adds
        // nothing beyond the type identifier and the size.
        GetContainerTypeThumbnailTask task = new GetContainerTypeThumbnailTask(containerType, thumbnailSize, loadRequest, dataRequest);
        thumbnailContentInfo = super.executeTask(task, session).getResultObject();

        log.trace("<<getThumbnail()");
        return thumbnailContentInfo;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * getAllContainerTypes(com.eldanex.security.SecuritySession)
     */
    public List<ContainerType> getAllContainerTypes(SecuritySession session)
    throws BaseTeamsException
    {
        // The task is built with its no-argument constructor, the same one
        // getAssoicatedContainerTypesForModelId uses. getCreatableContainerTypes builds the same
        // task class from a ContainerTypeRequest.
        GetAllContainerTypesTask task = new GetAllContainerTypesTask();
        List<ContainerType> result = super.executeTask(task, session).getResultObject();
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * getContainerTypeByName(java.lang.String,
     * com.eldanex.security.SecuritySession)
     */
    public ContainerType getContainerTypeByName(String name, SecuritySession session)
    throws BaseTeamsException
    {
        // The name is passed exactly as given, with no trimming or case change in this method.
        GetContainerTypeByNameTask task = new GetContainerTypeByNameTask(name);
        ContainerType result = super.executeTask(task, session).getResultObject();
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * removeAllowedChildren
     * (com.eldanex.entity.TeamsIdentifier, java.util.List,
     * com.eldanex.security.SecuritySession)
     */
    public ContainerType removeAllowedChildren(TeamsIdentifier parent, List<TeamsIdentifier> children, SecuritySession session)
    throws BaseTeamsException
    {
        // The whole children list is forwarded in one task, and the ContainerType the task
        // produces is returned to the caller.
        RemovedAllowedChildrenTask task = new RemovedAllowedChildrenTask(parent, children);
        ContainerType result = super.executeTask(task, session).getResultObject();
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * addInheritedFields(com.eldanex.entity.TeamsIdentifier,
     * java.util.List, java.util.List, boolean,
     * com.eldanex.security.SecuritySession)
     */
    public List<InheritedMetadataField> addInheritedFields(TeamsIdentifier containerTypeId, List<TeamsIdentifier> oneLevelFields, List<TeamsIdentifier> allLevelFields, boolean forceSet, SecuritySession session)
    throws BaseTeamsException
    {
        // The task constructor takes allLevelFields first, then containerTypeId, then
        // oneLevelFields, which is not the order of this method's parameters. The fifth argument
        // is false here and true in updateInheritedFields, and that flag is the only difference
        // between the two calls.
        SetInheritedFieldsTask task = new SetInheritedFieldsTask(allLevelFields, containerTypeId, oneLevelFields, forceSet, false);
        List<InheritedMetadataField> result = super.executeTask(task, session).getResultObject();
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * updateInheritedFields(com.eldanex.entity.TeamsIdentifier,
     * java.util.List, java.util.List, boolean,
     * com.eldanex.security.SecuritySession)
     */
    public List<InheritedMetadataField> updateInheritedFields(TeamsIdentifier containerTypeId, List<TeamsIdentifier> oneLevelFields, List<TeamsIdentifier> allLevelFields, boolean forceSet,
    SecuritySession session) throws BaseTeamsException
    {
        // The same call as addInheritedFields except that the fifth task argument is true.
        // updateInheritedFieldsWithOutCache passes the same true and adds a sixth argument.
        SetInheritedFieldsTask task = new SetInheritedFieldsTask(allLevelFields, containerTypeId, oneLevelFields, forceSet, true);
        List<InheritedMetadataField> result = super.executeTask(task, session).getResultObject();
        return result;
    }

    public List<InheritedMetadataField> getInheritedFields(TeamsIdentifier containerTypeId, SecuritySession session)
    throws BaseTeamsException
    {
        // Read-only path: it builds a task from the type identifier alone and returns that task's
        // list.
        GetInheritedFieldsTask task = new GetInheritedFieldsTask(containerTypeId);
        List<InheritedMetadataField> result = super.executeTask(task, session).getResultObject();
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService#
     * removeInhertedFields
     * (com.eldanex.entity.TeamsIdentifier, java.util.List,
     * com.eldanex.security.SecuritySession)
     */
    public void removeInhertedFields(TeamsIdentifier containerTypeId, List<TeamsIdentifier> fields, SecuritySession session)
    throws BaseTeamsException
    {
        // The result object is fetched and then discarded. The caller learns of a failure only
        // through BaseTeamsException.
        RemoveInheritedFieldsTask task = new RemoveInheritedFieldsTask(containerTypeId, fields);
        super.executeTask(task, session).getResultObject();
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService
     * #getAssociatedContainers
     * (com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.security.SecuritySession)
     */
    public List<Container> getAssociatedContainers(TeamsIdentifier containerTypeId, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>getAssociatedContainers");
        // The task's List<Container> is returned as it is, with no copying or filtering in this
        // method.
        GetAssociatedContainersTask task = new GetAssociatedContainersTask(containerTypeId);
        List<Container> result = super.executeTask(task, session).getResultObject();
        log.debug("<<<getAssociatedContainers");
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService
     * #getContainedAssets(com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.security.SecuritySession)
     */
    public List<Asset> getContainedAssets(TeamsIdentifier containerTypeId, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>getContainedAssets");
        // Takes the same kind of type identifier as getAssociatedContainers but returns assets
        // rather than containers, again unfiltered.
        GetContainedAssetsTask task = new GetContainedAssetsTask(containerTypeId);
        List<Asset> result = super.executeTask(task, session).getResultObject();
        log.debug("<<<getContainedAssets");
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService
     * #getRootContainerLinksForContainerType
     * (com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.security.SecuritySession)
     */
    public List<Container> getRootContainerLinksForContainerType(TeamsIdentifier containerTypeId, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>getContainerLinks");
        // Uses a different task from getAssociatedContainers for the same type identifier, so the
        // two lists need not match.
        GetRootContainersForContainerTypeTask task = new GetRootContainersForContainerTypeTask(containerTypeId);
        List<Container> result = super.executeTask(task, session).getResultObject();
        log.debug("<<<getContainerLinks");
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService
     * #isRelationExistingForContainer
     * (com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.entity.TeamsIdentifier,
     * com.eldanex.security.SecuritySession)
     */
    public boolean isRelationExistingForContainer(TeamsIdentifier parentTypeId, TeamsIdentifier childTypeId, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>getContainerLinks");
        CheckContainerLinksForContainerTypesTask task = new CheckContainerLinksForContainerTypesTask(parentTypeId, childTypeId);
        // The result object is unboxed into a primitive boolean. A null result from the task would
        // therefore throw NullPointerException here instead of reaching the caller as false.
        boolean result = super.executeTask(task, session).getResultObject();
        log.debug("<<<getContainerLinks");
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService
     * #getContainerTypeIds
     * (com.eldanex.container.ContainerConstants.ContainerTypeFilter,
     * com.eldanex.security.SecuritySession)
     */
    public List<TeamsIdentifier> getContainerTypeIds(ContainerConstants.ContainerTypeFilter containerTypeFilter, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>getContainerTypeIds");
        // The filter enum is passed through unchanged, and only identifiers come back, not full
        // ContainerType objects.
        GetConatinerTypeIdsForFilterTask task = new GetConatinerTypeIdsForFilterTask(containerTypeFilter);
        List<TeamsIdentifier> result = super.executeTask(task, session).getResultObject();
        log.debug("<<<getContainerTypeIds");
        return result;
    }

    public List<ContainerType> getCreatableContainerTypes(ContainerTypeRequest containerTypeRequest, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">>>getCreatableContainerTypes");
        // The same task class as getAllContainerTypes, but built from the request, so the list
        // returned is whatever the task yields for that request.
        GetAllContainerTypesTask task = new GetAllContainerTypesTask(containerTypeRequest);
        List<ContainerType> result = super.executeTask(task, session).getResultObject();
        log.trace("<<<getCreatableContainerTypes");
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService
     * #
     * getInheritedMetadataFieldsForFieldId(com.eldanex.entity.TeamsIdentifier
     * , com.eldanex.security.SecuritySession)
     */
    public List<InheritedMetadataField> getInheritedMetadataFieldsForFieldId(TeamsIdentifier inheritedFieldId, SecuritySession session)
    throws BaseTeamsException
    {
        // The task is given the inherited field id, and its second constructor argument is null.
        GetContainerTypesForInheritedMetadataTask task = new GetContainerTypesForInheritedMetadataTask(inheritedFieldId, null);
        List<InheritedMetadataField> result = super.executeTask(task, session).getResultObject();
        return result;
    }


    /**
     * This method will get all container type ids for a model id.
     * @param modelId Model Id.
     * @param session
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getAssoicatedContainerTypesForModelId(TeamsIdentifier modelId, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>getAssoicatedContainerTypesForModel");

        // Loads every container type and filters them in memory, so the cost grows with the total
        // number of types rather than with the number that match.
        GetAllContainerTypesTask task = new GetAllContainerTypesTask();
        List<ContainerType> containerTypes = super.executeTask(task, session).getResultObject();

        // The initial capacity is the total type count, which is an upper bound on matches. This
        // avoids resizing, at the price of unused slots when few types match. The result keeps the
        // order of the task's list.
        List<TeamsIdentifier> result = new ArrayList<TeamsIdentifier>(containerTypes.size());
        for (ContainerType containerType : containerTypes)
        {
            // Identifiers are compared through asString, ignoring case: a modelId whose string is
            // "Abc" matches a type whose model id string is "aBC". modelId and every type's
            // metadata model id must be non-null, or this line throws NullPointerException.
            if (containerType.getMetadataModelId().asString().equalsIgnoreCase(modelId.asString()))
                result.add(containerType.getId());
        }
        log.debug("<<<getAssoicatedContainerTypesForModel");
        return result;
    }


    /**
     * This method will get container ids for a container type.
     * @param containerTypeId Container type Id.
     * @param session
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getContainerIdsForContainerType(TeamsIdentifier containerTypeId, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>getContainerIdsForContainerType");
        // Returns only container identifiers, whereas getAssociatedContainers returns full
        // Container objects.
        GetContainersForContainerTypeIdTask task = new GetContainersForContainerTypeIdTask(containerTypeId);
        List<TeamsIdentifier> result = super.executeTask(task, session).getResultObject();
        log.debug("<<<getContainerIdsForContainerType");
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService
     * #updateContainerTypeInheritanceMDForContainers
     * (com.eldanex.container.NestedTreeUtils.UoiList, java.util.List,
     * com.eldanex.security.SecuritySession)
     */
    public void updateContainerTypeInheritanceMDForContainers(NestedTreeUtils.UoiList uoiIds, List<TeamsIdentifier> inheritedFields, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>updateContainerTypeInheritanceMDForContainers");
        // This task takes the field list before the UoiList, and the delete task below takes them
        // the other way round. The result object is read and dropped.
        UpdateCachedInheritedValuesTask task = new UpdateCachedInheritedValuesTask(inheritedFields, uoiIds);
        super.executeTask(task, session).getResultObject();
        log.debug("<<<updateContainerTypeInheritanceMDForContainers");
    }


    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.container.admin.interfaces.ContainerTypeAdminService
     * #deleteContainerTypeInheritanceMDForContainers
     * (com.eldanex.container.NestedTreeUtils.UoiList, java.util.List,
     * com.eldanex.security.SecuritySession)
     */
    public void deleteContainerTypeInheritanceMDForContainers(NestedTreeUtils.UoiList uoiIds, List<TeamsIdentifier> inheritedFields, SecuritySession session)
    throws BaseTeamsException
    {
        log.debug(">>>deleteContainerTypeInheritanceMDForContainers");
        // The arguments go in the order uoiIds, then inheritedFields, the reverse of
        // UpdateCachedInheritedValuesTask, so a change to either constructor must keep this order
        // straight. Nothing is returned.
        DeleteCachedInheritedValuesTask task = new DeleteCachedInheritedValuesTask(uoiIds, inheritedFields);
        super.executeTask(task, session).getResultObject();
        log.debug("<<<deleteContainerTypeInheritanceMDForContainers");
    }

    public List<InheritedMetadataField> updateInheritedFieldsWithOutCache(
			TeamsIdentifier containerTypeId,
			List<TeamsIdentifier> oneLevelFields,
			List<TeamsIdentifier> allLevelFields, boolean forceSet,
			boolean doNotUpdateCache, SecuritySession session)
			throws BaseTeamsException {
    	// The same call as updateInheritedFields, with the fifth flag true, plus the caller's
    	// doNotUpdateCache value forwarded as a sixth argument. As in the other
    	// SetInheritedFieldsTask calls, allLevelFields comes first.
    	SetInheritedFieldsTask task = new SetInheritedFieldsTask(allLevelFields, containerTypeId,
				oneLevelFields, forceSet, true, doNotUpdateCache);
		List<InheritedMetadataField> result = super
				.executeTask(task, session).getResultObject();
		return result;
	}

}
