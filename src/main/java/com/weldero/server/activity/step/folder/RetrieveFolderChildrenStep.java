/*
 * Builds a list of the IDs inside a chosen folder for a job step and stores it in the job context.
 * initializeProperties declares the folder, descendant type, child type and output-variable
 * properties, and executeBaseStep reads them back through getBeanProperties. The folder value is
 * HTML-unescaped and deserialized with JAXB into a Container, and its asset ID is resolved through
 * the job context. Depending on the descendant type, either GetAllReachableDescendantsTask or
 * GetChildIdsTask fetches the IDs, which are copied into a ListContextWrapper and written to the
 * context under the output variable name.
 */
package com.weldero.server.activity.step.folder;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.task.GetAllReachableDescendantsTask;
import com.eldanex.server.container.task.GetChildIdsTask;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveFolderChildrenStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(RetrieveFolderChildrenStep.class);

    /**
     * Key of the output property, and also the literal context key used when that property has no
     * value.
     */
    private static final String CHILD_IDS = "childIds";

    private static final String FOLDER_ID = "folderId";

    private static final String DESCENDANT_TYPE = "descendantType";

    private static final String CHILD_TYPE = "childType";

    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // The folder is required and picked through the "FolderBrowse" named view; executeBaseStep
        // expects this value as an escaped serialized Container.
        ActionProperty actionProperty = new ActionProperty(FOLDER_ID, "Choose the folder from which the children are retrieved.", "Folder", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "FolderBrowse", PropertyType.INPUT);
        actionProperty.setViewClass("com.weldero.mediamanager.restapi.folders.representations.FolderRepresentation");
        actionProperties.add(actionProperty);

        // The combo offers only IMMEDIATE and ALL, with each enum name as both key and label, so
        // the stored string matches the name comparisons in executeBaseStep.
        actionProperty = new ActionProperty(DESCENDANT_TYPE, "Choose whether to retrieve only the immediate children or all children.", "Descendant type", Boolean.valueOf(true), PropertyDataType.STRING, null, PropertyType.INPUT);
        Map<Object, String> map = new HashMap<Object, String>();
        map.put(SelectionConstants.Descendants.IMMEDIATE.name(), SelectionConstants.Descendants.IMMEDIATE.name());
        map.put(SelectionConstants.Descendants.ALL.name(), SelectionConstants.Descendants.ALL.name());
        actionProperty.setInputValues(map);
        actionProperty.setDisplayType(DisplayType.COMBO);
        actionProperties.add(actionProperty);

        // "ASSETS_AND_FOLDERS" and "FOLDERS" are plain strings rather than enum names;
        // executeBaseStep maps FOLDERS to CONTAINERS and treats anything other than ASSETS or
        // FOLDERS as ASSETS_AND_CONTAINERS.
        actionProperty = new ActionProperty(CHILD_TYPE, "Choose whether to retrieve assets, folders, or both.", "Child type", Boolean.valueOf(true), PropertyDataType.STRING, null, PropertyType.INPUT);
        Map<Object, String> inputValues = new HashMap<Object, String>();
        inputValues.put("ASSETS_AND_FOLDERS", "ASSETS_AND_FOLDERS");
        inputValues.put(ContainerConstants.ChildType.ASSETS.name(), ContainerConstants.ChildType.ASSETS.name());
        inputValues.put("FOLDERS", "FOLDERS");
        actionProperty.setInputValues(inputValues);
        actionProperty.setDisplayType(DisplayType.COMBO);
        actionProperties.add(actionProperty);
        // Output property whose default value is the "{childIds}" context variable.
        actionProperties.add(new ActionProperty(CHILD_IDS, "The activity context variable that stores the IDs of the folder children that are retrieved.", "Children", Boolean.valueOf(true), PropertyDataType.STRING, "{childIds}", PropertyType.OUTPUT));
    }

    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep");
        String childIdsStr = getBeanProperties().get(CHILD_IDS);
        String containerIdStr = getBeanProperties().get(FOLDER_ID);
        String descendentsStr = getBeanProperties().get(DESCENDANT_TYPE);
        String childTypeStr = getBeanProperties().get(CHILD_TYPE);

        // The serialized folder arrives HTML-escaped, for example with "&lt;" in place of "<", so
        // it must be unescaped before JAXB can parse it.
        containerIdStr = StringEscapeUtils.unescapeHtml(containerIdStr);
        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        Container container = jaxbSerializer.deserializeBean(containerIdStr, Container.class);

        // The deserialized container only supplies an asset ID string, and the actual folder ID
        // comes from the context lookup; a null lookup result fails the step with INVALID_REQUEST.
        Object containerIdObject = getDataFromContext(container.getAssetId().asString(), jobContext);
        if (containerIdObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Folder cannot be null.");
        }
        AssetIdentifier containerId = getContainerId(containerIdObject);

        // An unset descendant type means the whole subtree is walked rather than only the first
        // level.
        if (descendentsStr == null) {
            descendentsStr = SelectionConstants.Descendants.ALL.name();
        }

        // Matching ignores case, so "folders" selects CONTAINERS; a null childTypeStr matches
        // neither branch because equalsIgnoreCase(null) is false, and the default applies.
        ContainerConstants.ChildType childType = ContainerConstants.ChildType.ASSETS_AND_CONTAINERS;
        if (ContainerConstants.ChildType.ASSETS.name().equalsIgnoreCase(childTypeStr)) {
            childType = ContainerConstants.ChildType.ASSETS;
        } else if ("FOLDERS".equalsIgnoreCase(childTypeStr)) {
            childType = ContainerConstants.ChildType.CONTAINERS;
        }

        log.debug("Retrieving assets from the folder. Folder Id - " + containerId.asString());

        Collection<TeamsIdentifier> childIds = null;

        // Compared ignoring case, so "all" and "ALL" both take the full-descendant branch.
        if (SelectionConstants.Descendants.ALL.name().equalsIgnoreCase(descendentsStr)) {
            // Get all the descendants from the folder
            GetAllReachableDescendantsTask getAllDescendantsTask = new GetAllReachableDescendantsTask(containerId, childType);
            // The task result is typed loosely here and is cast to a collection of identifiers.
            childIds = (Collection<TeamsIdentifier>) getAllDescendantsTask.execute(getTaskRequest(), securitySession)
                    .getResultObject();

        } else if (SelectionConstants.Descendants.IMMEDIATE.name().equalsIgnoreCase(descendentsStr)) {
            // Get the immediate children from the folder
            GetChildIdsTask task = new GetChildIdsTask(containerId, 0, 0, childType);
            TaskResult<NestedTreeUtils.UoiList> taskResult = task.execute(getTaskRequest(), securitySession);
            // The UoiList result is assigned directly to the identifier collection.
            childIds = taskResult.getResultObject();
        }
        ListContextWrapper<TeamsIdentifier> descendents = new ListContextWrapper<TeamsIdentifier>();
        // The IDs are copied into a new ArrayList, so the wrapper holds its own list instead of
        // the task's collection.
        descendents.setListData(new ArrayList<TeamsIdentifier>(childIds));

        // Without an output property the key is "childIds" without braces, which differs from the
        // declared default "{childIds}".
        if (childIdsStr == null) {
            childIdsStr = CHILD_IDS;
        }
        setDataToContext(childIdsStr, descendents, jobContext);
        log.debug("Retrieved assets from the folder[" + containerId.asString() + "] successfully.");
        log.trace("<<executeBaseStep");
        return StepStatus.COMPLETED;
    }
}
