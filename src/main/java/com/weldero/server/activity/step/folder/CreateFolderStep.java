/*
 * Creates a folder under a chosen parent and writes the new folder's id into the job context.
 * initializeProperties declares the folder details and the parent folder as serialized Container
 * inputs, plus an output naming the context variable for the result. executeBaseStep deserializes
 * both containers and resolves the parent id through the job context. It maps public-tree and
 * user-tree ids to a RootIdentifier, then expands expressions in the folder name and metadata
 * before running CreateContainerTask. parseMetadataValues edits the container's metadata in place,
 * so it must run before the container is handed to the task.
 */
package com.weldero.server.activity.step.folder;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.container.Container;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.container.task.CreateContainerTask;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateFolderStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(CreateFolderStep.class);
	private static final String FOLDER_DATA = "folderData";
	private static final String PARENT_ID = "parentId";
	private static final String FOLDER_ID = "folderId";

	protected void initializeProperties(Set<ActionProperty> actionProperties) {
		ActionProperty folderDataProperty = new ActionProperty(FOLDER_DATA,
				"Specify the folder name, type, metadata, and security policies.",
				"Folder details", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "CreateFolder", PropertyType.INPUT);
		folderDataProperty.setViewClass("com.weldero.mediamanager.restapi.folders.representations.FolderRepresentation");
		actionProperties.add(folderDataProperty);
		ActionProperty folderProperty = new ActionProperty(PARENT_ID,
				"Choose the parent folder where the folder is created.",
				"Parent folder", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "FolderBrowse", PropertyType.INPUT);
		folderProperty.setViewClass("com.weldero.mediamanager.restapi.folders.representations.FolderRepresentation");
		actionProperties.add(folderProperty);
		// The output property holds the name of the context variable that receives the new
		// container id at the end of executeBaseStep.
		actionProperties.add(new ActionProperty(FOLDER_ID,
				"The job context variable that stores the created folder ID.",
				"Created folder", Boolean.valueOf(true), PropertyDataType.STRING, "{folderId}", PropertyType.OUTPUT));
	}

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		
		String folderData = getBeanProperties().get(FOLDER_DATA);
		String parentIdStr = getBeanProperties().get(PARENT_ID);
		String folderIdStr = getBeanProperties().get(FOLDER_ID);
		
		// Only the folder details are checked up front; a missing parent is reported later by the
		// else branch, once parent resolution has left teamsId null.
		if (folderData == null) {
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Container data cannot be null.");
		}
		JAXBSerializer jaxbSerializer = new JAXBSerializer();
		Container container = jaxbSerializer.deserializeBean(folderData, Container.class);

		Container parentContainer = null;
		TeamsIdentifier teamsId = null;
		
		// teamsId stays null, and the step throws "Parent container id cannot be null.", when the
		// parent property is absent, deserializes to null, or has no asset id.
		if(parentIdStr != null) {
			parentContainer = jaxbSerializer.deserializeBean(parentIdStr, Container.class);
			if((parentContainer != null) && (parentContainer.getAssetId() != null)) {
				Object containerIdObject = getDataFromContext(parentContainer.getAssetId().asString(), jobContext);
				// A list held in the context contributes only its first element; for a list of
				// three folder ids, the first becomes the parent and the other two are ignored.
				if (containerIdObject instanceof ListContextWrapper) {
					containerIdObject = ((ListContextWrapper<?>)containerIdObject).getListData().get(0);
				}
				// An AssetIdentifier is converted through asString, and any other value through
				// toString, before it becomes the parent identifier.
				if(containerIdObject instanceof AssetIdentifier) {
					teamsId = new TeamsIdentifier(((AssetIdentifier)containerIdObject).asString());
				} else {
					teamsId = new TeamsIdentifier(containerIdObject.toString());
				}
			}
		}
		
		// Example: with a session user id of abc, the parent ids abcN and ABCY both match because
		// the comparison ignores case, and are wrapped in a RootIdentifier; any other id is used
		// as is.
		if(teamsId != null) {
			// If the id is the public tree or the user's own tree (with N/Y suffix), convert it to a root identifier.
			if (((NestedTreeUtils.PUBLIC_TREE_ID.asString() + "N").equalsIgnoreCase(teamsId.asString()))
					|| ((NestedTreeUtils.PUBLIC_TREE_ID.asString() + "Y").equalsIgnoreCase(teamsId.asString()))
					|| ((securitySession.getUserId().asString() + "N").equalsIgnoreCase(teamsId.asString()))
					|| ((securitySession.getUserId().asString() + "Y").equalsIgnoreCase(teamsId.asString()))) {
				teamsId = new RootIdentifier(teamsId);
			}
			
			// The container type is checked only after a parent was found, so a request missing
			// both reports the missing parent first.
			if(container.getContainerTypeId() == null) {
				throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Container type id cannot be null.");
			}
			String name = container.getName();
			
			// The name is evaluated as an expression against the job context, and the result is
			// cast back to String before it replaces the stored name.
			name = (String) ActivityUtils.parseExpression(name, jobContext);
			container.setName(name);
			
			log.debug("Creating a new container. Name - "+name+", Container Type Id - "+container.getContainerTypeId()+", Parent Container Id - "+teamsId.asString());
			
			MetadataCollection metadataCollection = container.getMetadata();
			if (metadataCollection != null)
				parseMetadataValues(metadataCollection, jobContext);
			
			CreateContainerTask createTask = new CreateContainerTask(container, teamsId);
			// The task result is unwrapped twice, first to the task's Result and then to the
			// created Container, whose container id is what gets stored.
			CreateContainerTask.Result result = createTask.execute(getTaskRequest(), securitySession).getResultObject();
			Container newContainer = result.getResult();
			log.debug("Newly created container id - "+newContainer.getContainerId().asString());
			// The ContainerId object itself, not its string form, is written to the variable named
			// by the folderId property.
			setDataToContext(folderIdStr, newContainer.getContainerId(), jobContext);
		} else {
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Parent container id cannot be null.");
		}
		
		return StepStatus.COMPLETED;
	}

	/**
	 * Walks every metadata element and replaces each non-null value with its parsed expression.
	 * Table fields contribute every entry of their value array, with null entries skipped. Any
	 * other element is cast to MetadataField, and both its single value and its multilingual
	 * values are parsed.
	 */
	private void parseMetadataValues(MetadataCollection metadataCollection, JobContext jobContext) {
		log.trace(">>parseMetadataValues()");
		List<MetadataElement> metadataElements = metadataCollection.getMetadataElementList();
		if (metadataElements != null) {
			for (MetadataElement metadataElement : metadataElements) {
				if (metadataElement instanceof MetadataTableField) {
					MetadataValue[] metadataValues = ((MetadataTableField) metadataElement).getValues();
					for (MetadataValue metadataValue : metadataValues) {
						if (metadataValue != null) {
							Object value = metadataValue.getValue();
							if (value != null) {
								value = ActivityUtils.parseExpression(value, jobContext);
								metadataValue.setValue(value);
							}
						}
					}

				} else {
					MetadataValue metadataValue = ((MetadataField) metadataElement).getValue();
					Object value = metadataValue.getValue();
					if (value != null) {
						value = ActivityUtils.parseExpression(value, jobContext);
						metadataValue.setValue(value);
					}
					List<MultilingualMetadataValue> multilingualMetadataValues = metadataValue.getMultilingualValues();
					if (multilingualMetadataValues != null) {
						for (MultilingualMetadataValue multilingualMetadataValue : multilingualMetadataValues) {
							Object multilingualValue = multilingualMetadataValue.getValue();
							if (multilingualValue != null) {
								multilingualValue = ActivityUtils.parseExpression(multilingualValue, jobContext);
								// Multilingual values are stored as the toString of the parsed
								// result, whereas plain values keep whatever object
								// parseExpression returned.
								multilingualMetadataValue.setValue(multilingualValue.toString());
							}
						}
					}
				}
			}
		}
		log.trace("<<parseMetadataValues()");
	}

}
