/*
 * Loads metadata models through the MetadataEntityStorageManager singleton and returns them in a
 * TaskResult, after MetadataTaskUtils filters their fields for the caller's request and session.
 * Three constructors each fix one lookup mode: all models, by name or by id. The no-argument
 * constructor plus setObjectType selects models by object type instead. executeTask checks the
 * modes in a fixed order (all, name, object type, id), so the first mode that is set wins.
 * Object-type lookups are checked against the database first, and for the FOLDER type the default
 * model is dropped before filtering.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.util.MetadataTaskUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve one or more MetadataModels from the database, depending on the
 * constructor used.
 */
public final class RetrieveModelsTask extends TeamsTask {
	private static final Log log = LogFactory.getLog(RetrieveModelsTask.class);

	private String _modelName;

	private TeamsIdentifier _modelId;

	/**
	 * Set only by the boolean constructor, and checked first in executeTask, so it overrides any
	 * name, object type or id.
	 */
	private boolean _loadAllModels;

	private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils
			.getInstance();

	/**
	 * Read only when neither all-models nor a model name is set; it is assigned through
	 * setObjectType, not through a constructor.
	 */
	private String _objectType;

	/**
	 * Load all metadata models in the database.
	 * 
	 * @param loadAll
	 *            must be true
	 */
	public RetrieveModelsTask(boolean loadAll) {
		// Passing false throws, so an instance built with this constructor always loads every
		// model.
		if (!loadAll)
			throw new IllegalArgumentException(
					"Use another constructor to specify specific models");
		_loadAllModels = true;
	}

	/**
	 * Load a metadata model by name.
	 * 
	 * @param modelName
	 */
	public RetrieveModelsTask(String modelName) {
		this._modelName = modelName;

		if (_modelName == null)
			throw new IllegalArgumentException("Model name cannot be null");
	}

	/**
	 * Load a metadata model by id.
	 * 
	 * @param modelId
	 */
	public RetrieveModelsTask(TeamsIdentifier modelId) {
		this._modelId = modelId;

		if (_modelId == null)
			throw new IllegalArgumentException("Model id cannot be null");
	}

	/**
	 * Leaves every mode unset; unless setObjectType is called afterwards, executeTask reaches the
	 * id branch with a null _modelId.
	 */
	public RetrieveModelsTask() {

	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) {
		// No request checks happen here; argument checks live in the constructors.
		return;
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	public TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult result = new TaskResult();

		if (_loadAllModels) {
			log.debug("Loading all models...");
			result
					.setResultObject(com.eldanex.server.metadata.entity.MetadataEntityStorageManager
							.getInstance()
							.retrieveAllMetadataModelEntities(
									request.getStorageContext()));
			// The storage result may be null; filtering runs only on a non-null array, and
			// otherwise the null stays as the result object.
			if (result.getResultObject() != null) {
				MetadataModelEntity[] modelEntities = (MetadataModelEntity[]) (MetadataModelEntity[]) ((MetadataModelEntity[]) result
						.getResultObject());
				result.setResultObject(metadataTaskUtils.filterFieldsFromModels(
						modelEntities, request, session));
			}

		}
		// here is the load for the model name
		else if (_modelName != null) {
			log.debug("Loading models by name...");
			result
					.setResultObject(com.eldanex.server.metadata.entity.MetadataEntityStorageManager
							.getInstance().retrieveMetadataModelEntityByName(
									_modelName, request.getStorageContext()));
			if (result.getResultObject() != null) {
				MetadataModelEntity modelEntity = (MetadataModelEntity) result
						.getResultObject();
				result.setResultObject(metadataTaskUtils.filterFieldsFromModel(
						modelEntity, request, session));
			}

		} else if (_objectType != null) {

			log.debug("Loading models for object type provided : " + _objectType);
			// Uses the storage context's JDBC connection; an unknown type throws with
			// INVALID_METADATA_MODEL_OBJECT_TYPE before any model is read.
			if (!com.eldanex.server.metadata.entity.MetadataEntityStorageManager
					.getInstance().checkValidObjectTypeForModel(_objectType,
							request.getStorageContext().getJDBCConnection())) {
				BaseTeamsException bte = new BaseTeamsException("ComponentMsg655479",
						"Provided model type " + _objectType + " is invalid...");
				bte
						.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_MODEL_OBJECT_TYPE);
				throw bte;
			}
			MetadataModelEntity[] modelEntities = com.eldanex.server.metadata.entity.MetadataEntityStorageManager
					.getInstance().retrieveMetadataModelsEntitiesForObjectType(
							_objectType, request.getStorageContext());
			/*
			 * here we are filtering the returned entities based on the object
			 * type
			 */
			if (_objectType.equals(MetadataModel.MODEL_OBJECT_TYPES.FOLDER.name())) {
				List<MetadataModelEntity> modelEntitiesFiltered = new ArrayList<MetadataModelEntity>();
				for (MetadataModelEntity modelEntity : modelEntities) {
					// the default model is left out of the folder models
					final String EXCLUDE_MODELS = "ELDANEX.MODEL.DEFAULT";
					// contains is called on the constant, not on the id, so a model is skipped
					// when its id string is the whole constant or any substring of it, e.g.
					// "ELDANEX.MODEL.DEFAULT" or "MODEL".
					if (EXCLUDE_MODELS.contains(modelEntity.getModel().getId()
							.asString())) {
						log
								.debug("Excluding model "
										+ modelEntity.getModel().getId()
												.asString()
										+ " because it is not related to Folder creation...");
						continue;
					}
					modelEntitiesFiltered.add(modelEntity);
				}
				// The filtered list replaces the array, so the field filtering below only ever
				// sees the non-excluded models.
				modelEntities = modelEntitiesFiltered
						.toArray(new MetadataModelEntity[modelEntitiesFiltered
								.size()]);
			}
			if (modelEntities != null) {
				result.setResultObject(metadataTaskUtils.filterFieldsFromModels(
						modelEntities, request, session));
			}

		} else {
			// Reached when no other mode is set; _modelId is used as given.
			log.debug("Loading models by id...");
			result.setResultObject(com.eldanex.server.metadata.entity.MetadataEntityStorageManager
					.getInstance().retrieveMetadataModelEntityById(
							request.getStorageContext(), _modelId));

			if (result.getResultObject() != null) {
				MetadataModelEntity modelEntity = (MetadataModelEntity) result
						.getResultObject();

				result.setResultObject(metadataTaskUtils.filterFieldsFromModel(
						modelEntity, request, session));
			}
		}

		log.trace("<<executeTask()");
		return result;
	}

	public String getObjectType() {
		return _objectType;
	}

	public void setObjectType(String objectType) {
		this._objectType = objectType;
	}
}
