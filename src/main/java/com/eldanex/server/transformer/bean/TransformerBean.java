package com.eldanex.server.transformer.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.AddImportTransformerMimeTypeConfigTask;
import com.eldanex.server.transformer.task.AddOrUpdateTransformerArgumentValuesTask;
import com.eldanex.server.transformer.task.AddOrUpdateTransformerInfoTask;
import com.eldanex.server.transformer.task.AddTransformerArgumentTask;
import com.eldanex.server.transformer.task.AddTransformerConfigurationAttributeTask;
import com.eldanex.server.transformer.task.AddTransformerInstanceTask;
import com.eldanex.server.transformer.task.CreateExportTransformerMappingTask;
import com.eldanex.server.transformer.task.DeleteExportTransformerMappingTask;
import com.eldanex.server.transformer.task.DeleteImportTransforerMimeTypeConfigTask;
import com.eldanex.server.transformer.task.DeleteInstanceByIdTask;
import com.eldanex.server.transformer.task.DeleteTransformerArgumentValueTask;
import com.eldanex.server.transformer.task.DeleteTransformerArgumentsByIdTask;
import com.eldanex.server.transformer.task.DeleteTransformerConfigurationAttributeTask;
import com.eldanex.server.transformer.task.DeleteTransformerInfoTask;
import com.eldanex.server.transformer.task.RetrieveAllArgumentDataTypesTask;
import com.eldanex.server.transformer.task.RetrieveAllArgumentDisplayModesTask;
import com.eldanex.server.transformer.task.RetrieveAllArgumentOptionTypesTask;
import com.eldanex.server.transformer.task.RetrieveAllExportTransformerMappingsByContentTypeTask;
import com.eldanex.server.transformer.task.RetrieveAllTransformerConfigurationAttributeTask;
import com.eldanex.server.transformer.task.RetrieveAllTransformerInfoTask;
import com.eldanex.server.transformer.task.RetrieveDefaultTransformerForClipAssetsTask;
import com.eldanex.server.transformer.task.RetrieveImportTransformerMimeTypeConfigTask;
import com.eldanex.server.transformer.task.RetrieveLegacyTransformerIdMapTask;
import com.eldanex.server.transformer.task.RetrieveTransformerArgumentByCriteriaTask;
import com.eldanex.server.transformer.task.RetrieveTransformerArgumentValuesByArgumentIdTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoByPropertyTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInstanceByCriteriaTask;
import com.eldanex.server.transformer.task.RetrieveTransformerInstancesByPropertyTask;
import com.eldanex.server.transformer.task.SearchTransformerInfoTask;
import com.eldanex.server.transformer.task.UpdateExportTransformerMappingSequenceTask;
import com.eldanex.server.transformer.task.UpdateImportTransMimeTypeConfigSeqTask;
import com.eldanex.server.transformer.task.UpdateImportTransformerMimeTypeConfigTask;
import com.eldanex.server.transformer.task.UpdateTransformerArguementSequenceTask;
import com.eldanex.server.transformer.task.UpdateTransformerArgumentTask;
import com.eldanex.server.transformer.task.UpdateTransformerConfigurationAttributeTask;
import com.eldanex.server.transformer.task.UpdateTransformerInstanceTask;
import com.eldanex.transformer.ArgumentDataType;
import com.eldanex.transformer.ArgumentDisplay;
import com.eldanex.transformer.ArgumentOptionType;
import com.eldanex.transformer.ContentTypeTransformerDetails;
import com.eldanex.transformer.ImportTransMimeTypeConfKey;
import com.eldanex.transformer.ImportTransMimeTypeConfigCriteria;
import com.eldanex.transformer.ImportTransformerMimeTypeConfiguration;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArgumentCriteria;
import com.eldanex.transformer.TransformerArgumentValue;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerConfigAttributeSortOptions;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInfoSortOptions;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceCriteria;
import com.eldanex.transformer.TransformerProperties;
import com.eldanex.transformer.interfaces.TransformerService;
import com.eldanex.transformer.interfaces.TransformerServiceLocal;
import com.weldero.common.SequencePosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

/**
 * Stateless EJB facade over the transformer tasks, exposed both locally and remotely. Each method
 * wraps its arguments in one TeamsTask, runs it through TeamsSessionBean.executeTask with the
 * caller's SecuritySession, and returns the task's result object cast to the declared type. The
 * cast is unchecked, so a result of another type fails with ClassCastException at the caller's
 * use, and a null result is passed through as null.
 */
@Stateless
@Local(TransformerServiceLocal.class)
@Remote(TransformerService.class)
 @Resources ({
    // Class-level @Resource entries only declare these names in the bean's component environment,
    // mapped to the server lookups given here; nothing is injected into fields. The bean and its
    // superclass can therefore look them up by the short names under java:comp/env.
    @Resource(type=DataSource.class, name="jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
    @Resource(type=Destination.class, name="jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
} )
public class TransformerBean extends TeamsSessionBean
{
	private static final Log log = LogFactory.getLog(TransformerBean.class);
	
	// Returns the raw result of the property lookup as an unchecked Collection. Whether it can be
	// null or empty is decided by the task, not here.
	public Collection<TransformerInfo> retrieveTransformerInfoByProperty(TransformerProperties properties, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RetrieveTransformerInfoByProperty");
		TeamsTask task = new RetrieveTransformerInfoByPropertyTask(properties);
		TaskResult result = executeTask(task, session);
		log.trace("<<<RetrieveTransformerInfoByProperty");
		return (Collection)result.getResultObject();
	}
	
	public Collection<TransformerInstance> retrieveTransformerInstancesByProperty(TransformerProperties properties, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RetrieveTransformerInstancesByPropertyTask");
		TeamsTask task = new RetrieveTransformerInstancesByPropertyTask(properties);
		TaskResult result = executeTask(task, session);
		log.trace("<<<RetrieveTransformerInstancesByPropertyTask");
		return (Collection)result.getResultObject();
	}

	/**
	 * Method		: retrieveTransformerInfoById
	 * Description	: This method is used to retrieve transformer info corresponding to a particular transformer Id
	 * Parameters	: 
	 * 				  TeamsIdentifier transformerId (Modal Id of TransformerInfo)
	 *				  SecuritySession session
	 * Return		: 
	 *				  TransformerInfo (- Modal Class to store Transformer Information)
	 *				
	 * Exception	: BaseTeamsException
	 */
	public TransformerInfo retrieveTransformerInfoById(TeamsIdentifier transformerId, SecuritySession session) throws BaseTeamsException
	{
		// Unlike the other lookups in this bean, this one checks the task outcome before using the
		// result. An unknown id therefore surfaces as a BaseTeamsException with a message key, not
		// as a NullPointerException.
		log.trace(">>retrieveTransformerInfoById()");
		RetrieveTransformerInfoEntityTask task = new RetrieveTransformerInfoEntityTask();
		task.setTransformerId(transformerId);
		// The mode check is turned off for this lookup, so a transformer is returned whatever mode
		// applies to it.
		task.setIgnoreModeCheck(true);

		TaskResult result = super.executeTask(task, session);
		
		// To avoid NULL pointer exception
		if(!result.isResultSuccessful())
		{
			// Carries the message key, a readable text and the id that was asked for, so callers
			// can report which transformer could not be loaded.
			throw new BaseTeamsException("message.error.transformer.invalid-id", "Unable to load transformer with id "+transformerId, transformerId);
		}
		
		// Safe to dereference only because a failed result was rejected above. A successful task
		// is expected to hold a TransformerInfoEntity.
		TransformerInfoEntity entity = (TransformerInfoEntity) result.getResultObject();
		
		log.trace("<<retrieveTransformerInfoById()");
		return entity.getTransformerInfo(); 
	}

	/**
	 * Retrieve a map that associates legacy transformer ids with transformer IDs.
	 *
	 * @param session
	 *            The security session.
	 *
	 * @return Map that associates TransformerInfo legacy ID to a transformer ID.
	 * @throws BaseTeamsException
	 */
	public Map<Integer, TeamsIdentifier> retrieveLegacyTransformerIdMap(SecuritySession session)
			throws BaseTeamsException {
		// The map's keys are legacy integer ids and its values are the current transformer
		// identifiers.
		log.trace(">>" + "retrieveLegacyTransformerIdMap()");
		RetrieveLegacyTransformerIdMapTask task = new RetrieveLegacyTransformerIdMapTask();
		Map<Integer, TeamsIdentifier> ret =  super.executeTask(task, session).getResultObject();

		log.trace("<<" + "retrieveLegacyTransformerIdMap()");
		return ret;
	}

	/**
	 * Method		: retrieveDefaultTransformerForClipAssets
	 * Description	: This method is used to retrieve Default transformer argument values for a List of Clip Assets
	 * Parameters	:
	 *  				AssetIdentifier[] (List of Clip Asset Identifiers)
	 * 				  	SecuritySession session
	 * Return		:
	 *				  Map<AssetIdentifier,TransformerArguments> (- Default transformer arguments per clip asset)
	 *
	 * Exception	: BaseTeamsException
	 */
	
	public Map<AssetIdentifier,TransformerArguments> retrieveDefaultTransformerForClipAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">> retrieveDefaultTransformerForClipAssets()");
		 // The whole array goes to one task, and the result map is keyed by asset. An asset with
		 // no default arguments may simply have no entry, depending on the task.
		 RetrieveDefaultTransformerForClipAssetsTask task = new RetrieveDefaultTransformerForClipAssetsTask(assetIds);
     	 Map<AssetIdentifier,TransformerArguments> ret =  super.executeTask(task, session).getResultObject();

		 log.trace("<< retrieveDefaultTransformerForClipAssets()");
		 return ret;
	
	}

	/**
	 * Method		: addTransformerInfo
	 * Description	: This method is used to add transformer to the database
	 * Parameters	: 
	 * 				  TransformerInfo (- Modal Class to store Transformer Information)
	 * 				  SecuritySession session
	 * Return		: 
	 *				  TransformerInfo (- Modal Class to store Transformer Information)
	 *				
	 * Exception	: BaseTeamsException
	 */
	public TransformerInfo addTransformerInfo(TransformerInfo transformerInfo, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>addTransformerInfo()");
		
		// Add and update share one task and differ only in this flag. Passing false makes the task
		// treat the info as new.
		AddOrUpdateTransformerInfoTask addOrUpdateTransformerInfoTask = new AddOrUpdateTransformerInfoTask(transformerInfo, false);// isUpdated flag is set as false as we are only adding info not updating it.
		// The returned TransformerInfo is the task's result and may differ from the argument, for
		// example with identifiers filled in.
		TransformerInfo transformerInfoResultObject = super.executeTask(addOrUpdateTransformerInfoTask,session).getResultObject();
	
		log.trace("<<addTransformerInfo()");
		return transformerInfoResultObject;	
	}
	/**
	 * Method		: updateTransformerInfo
	 * Description	: This method is used to update transformer in the database
	 * Parameters	: 
	 * 				  TransformerInfo (- Modal Class to store Transformer Information)
	 * 				  SecuritySession session
	 * Return		: 
	 *				  TransformerInfo (- Modal Class to store Transformer Information)
	 *				
	 * Exception	: BaseTeamsException
	 */
	public TransformerInfo updateTransformerInfo(TransformerInfo transformerInfo, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>updateTransformerInfo()");
		
		// Passing true makes the shared task update an existing transformer instead of adding one.
		AddOrUpdateTransformerInfoTask addOrUpdateTransformerInfoTask = new AddOrUpdateTransformerInfoTask(transformerInfo,true);// isUpdated flag is set as true as we are updating it.
		TransformerInfo transformerInfoResultObject = super.executeTask(addOrUpdateTransformerInfoTask,session).getResultObject();
	
		log.trace("<<updateTransformerInfo()");
		return transformerInfoResultObject;
	}

	/**
	 * Method		: retrieveAllTransformerInfo
	 * Description	: This method is used to retrieve all transformers from the database
	 * Parameters	: 
	 * 				  List<TransformerInfoSortOptions> (lIST OF TRANSFORMER INFORMATION SORT OPTIONS)
	 * 				  SecuritySession session
	 * Return		: 
	 *				  List<TransformerInfo> (List of Transformer Information)
	 *				
	 * Exception	: BaseTeamsException
	 */
	
	public List<TransformerInfo> retrieveAllTransformerInfo(List<TransformerInfoSortOptions> sortOptions, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveAllTransformerInfo()");
		
		List<TransformerInfo> listOfTransformers = new ArrayList<TransformerInfo>();
		RetrieveAllTransformerInfoTask retrieveAllTransformerInfoTask = new RetrieveAllTransformerInfoTask(sortOptions);
		// The list returned is exactly what the task produced, ordered by the given sort options.
		listOfTransformers = super.executeTask(retrieveAllTransformerInfoTask, session).getResultObject();

		log.trace("<<retrieveAllTransformerInfo()");
		return listOfTransformers;
	}
	
	/**
	 * Method		: deleteTransformerInfo
	 * Description	: This method is used to delete transformer from the database
	 * Parameters	: 
	 * 				  TeamsIdentifier (- Transformer Identifier)
	 * 				  SecuritySession session
	 * Return		: 
	 *				  void
	 * Exception	: BaseTeamsException
	 */	
	public void deleteTransformerInfo(TeamsIdentifier transformerId , SecuritySession session)throws BaseTeamsException
	{
		log.trace(">>deleteTransformer()");
		// The effect on instances, arguments and mappings that refer to this transformer is
		// decided by the task.
		DeleteTransformerInfoTask deleteTransformerInfoTask = new DeleteTransformerInfoTask(transformerId);
		super.executeTask(deleteTransformerInfoTask, session);
		log.trace("<<deleteTransformer()");
	}
	
	
	/**
	 * Method		: addTransformerInstance
	 * Description	: This method is used add transformer instance
	 * Parameters	: 
	 * 				  TransformerInstance (- transformer instance to be created)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  TeamsIdentifier (- Identifier of the created transformer instance)
	 * 
	 * Exception	: BaseTeamsException
	 */
	public TeamsIdentifier addTransformerInstance(TransformerInstance transformerInstance, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>addTransformerInstance()");
		
		AddTransformerInstanceTask addTransformerInstanceTask = new AddTransformerInstanceTask(transformerInstance);
		// Only the identifier of the new instance is returned, not the stored instance itself.
		TeamsIdentifier teamsIdentifierResult = super.executeTask(addTransformerInstanceTask, session).getResultObject();

		log.trace("<<addTransformerInstance()");
		return teamsIdentifierResult;
	}

	/**
	 * Method		: updateTransformerInstance
	 * Description	: This method is used update transformer instance
	 * Parameters	: 
	 * 				  TransformerInstance (- transformer instance to be updated)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  TransformerInstance 				
	 * 
	 * Exception	: BaseTeamsException
	 */
	
	public TransformerInstance updateTransformerInstance(TransformerInstance transformerInstance, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>updateTransformerInstace()");
		
		UpdateTransformerInstanceTask updateTransformerInstanceTask = new UpdateTransformerInstanceTask(transformerInstance);
		// Returns the instance as the task produced it after the update.
		TransformerInstance result = super.executeTask(updateTransformerInstanceTask, session).getResultObject();

		log.trace("<<updateTransformerInstace()");
		return result;
	}

	
	
	/**
	 * Method		: retrieveTransformerInstanceByCriteria
	 * Description	: This method is used retrieve transformer instances matching the given criteria
	 * Parameters	: 
	 * 				  TransformerInstanceCriteria (- criteria for the transformer instances to be retrieved)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  List<TransformerInstance> 				
	 * 
	 * Exception	: BaseTeamsException
	 */
	
	public List<TransformerInstance> retrieveTransformerInstanceByCriteria(TransformerInstanceCriteria transformerInstanceCriteria,
			SecuritySession session)throws BaseTeamsException
	{
		// This method logs at debug level, unlike the trace level used by most methods here.
		log.debug(">>retrieveTransformerInstanceByCriteria()");
		List<TransformerInstance> result = null;
		RetrieveTransformerInstanceByCriteriaTask retrieveTransformerInstanceByCriteriaTask = new RetrieveTransformerInstanceByCriteriaTask(transformerInstanceCriteria);
		// The list returned is whatever the task produced for the criteria. An empty match is
		// represented however the task chooses.
		result = super.executeTask(retrieveTransformerInstanceByCriteriaTask, session).getResultObject();

		log.debug("<<retrieveTransformerInstanceByCriteria()");
		return result;
	}
	
	public void deleteInstanceById(TeamsIdentifier transformerInstId,
			SecuritySession session) throws BaseTeamsException {
		log.trace("delTransInstById");
		DeleteInstanceByIdTask deleteInstanceByIdTask = new DeleteInstanceByIdTask(transformerInstId);
		super.executeTask(deleteInstanceByIdTask, session);
		log.trace("delTransInstById");		
	}

	
	/**
	 * Method		: addNewTransformerConfigurationAttributes
	 * Description	: This method is used add new transformer configuration attributes
	 * Parameters	: 
	 * 				  TeamsIdentifier (- Transformer Identifier)
	 * 				  Map<String, String> (- Transformer Configuration Attributes as Map with Key as attribute name)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  Map<String, String> (- Created Transformer Configuration Attributes) 				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public Map<String, String> addNewTransformerConfigurationAttributes(TeamsIdentifier transformerId, Map<String, String> mapOfTransformerConfigurationAttribute, 
			SecuritySession session) throws BaseTeamsException {
	   
		log.trace(">>addNewTransformerConfigurationAttributes()");
		Map<String, String> resultObject = null;
		// The map holds attribute name to value for the given transformer. The returned map is the
		// task's view of what was created.
		AddTransformerConfigurationAttributeTask addTransformerConfigurationAttributeTask = new AddTransformerConfigurationAttributeTask(transformerId, mapOfTransformerConfigurationAttribute);
		resultObject = super.executeTask(addTransformerConfigurationAttributeTask, session).getResultObject();

		log.trace("<<addNewTransformerConfigurationAttributes()");

		return resultObject;
	}
	
	/**
	 * Method		: updateTransformerConfigurationAttributes
	 * Description	: This method is used update transformer configuration attributes
	 * Parameters	: 
	 * 				  TeamsIdentifier (- Transformer Identifier)
	 * 				  Map<String, String> (- Transformer Configuration Attributes as Map with Key as attribute name)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  Map<String, String> (- updated Transformer Configuration Attributes) 				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public Map<String, String> updateTransformerConfigurationAttributes(TeamsIdentifier transformerId, Map<String, String> mapOfTransformerConfigurationAttribute, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>updateTransformerConfigurationAttributes()");
		Map<String, String> resultObject = null;
		// The same name-to-value shape as the add call; the returned map is the task's view after
		// the update.
		UpdateTransformerConfigurationAttributeTask updateTransformerConfigurationAttributeTask = new UpdateTransformerConfigurationAttributeTask(transformerId, mapOfTransformerConfigurationAttribute);
		resultObject = super.executeTask(updateTransformerConfigurationAttributeTask, session).getResultObject();

		log.trace("<<updateTransformerConfigurationAttributes()");
		return resultObject;
	}



	/**
	 * Method		: retrieveTransformerConfigurationAttributes
	 * Description	: This method is used retrieve transformer configuration attributes
	 * Parameters	: 
	 * 				  TeamsIdentifier (- Transformer Identifier)
	 * 				  List<TransformerConfigAttributeSortOptions> (- Sort Options for the configuration attributes)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  Map<String, String> (- all Transformer Configuration Attributes as map with key - attribute name) 				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public Map<String, String> retrieveTransformerConfigurationAttributes(TeamsIdentifier transformerId, List<TransformerConfigAttributeSortOptions> sortOptions,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveTransformerConfigurationAttributes()");
		Map<String, String> resultObject = null;
		// The returned map is keyed by attribute name, with order governed by the sort options and
		// the map type the task builds.
		RetrieveAllTransformerConfigurationAttributeTask retrieveAllTransformerConfigurationAttributeTask = new RetrieveAllTransformerConfigurationAttributeTask(transformerId, sortOptions);
		resultObject = super.executeTask(retrieveAllTransformerConfigurationAttributeTask, session).getResultObject();
		
		log.trace("<<retrieveTransformerConfigurationAttributes()");
		return resultObject;
	}
	

	/**
	 * Method		: deleteTransformerConfigurationAttributes
	 * Description	: This method is used delete transformer configuration attributes
	 * Parameters	: 
	 * 				  TeamsIdentifier (- Transformer Identifier)
	 * 				  List<String> (- attribute names to be deleted)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  void 				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public void deleteTransformerConfigurationAttributes(TeamsIdentifier transformerId, List<String> listOfConfigurationAttributeNames, SecuritySession session) throws BaseTeamsException {
		log.trace(">>deleteTransformerConfigurationAttributes()");
		// Only the attribute names listed are deleted, and only for this transformer.
		DeleteTransformerConfigurationAttributeTask deleteTransformerConfigurationAttributeTask = new DeleteTransformerConfigurationAttributeTask(transformerId, listOfConfigurationAttributeNames);
		super.executeTask(deleteTransformerConfigurationAttributeTask, session);
		log.trace("<<deleteTransformerConfigurationAttributes()");		
	}
	
	
	/**
	 * Method		: searchTransformerInfo
	 * Description	: This method is used search transformer info
	 * Parameters	: 
	 * 				  String (- string to be searched)
	 * 				  List<TransformerInfoSortOptions> (- Sort Options for transformer info search)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  List<TransformerInfo> (- List of transfomer info after search)				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public List<TransformerInfo> searchTransformerInfo(String searchString, List<TransformerInfoSortOptions> sortOptions, SecuritySession session) throws BaseTeamsException {
		log.trace(">>searchTransformerInfo()");
		List<TransformerInfo> listOfTransformerInfo = null;
		// The search string and sort options are passed through unchanged; matching rules live in
		// the task.
		SearchTransformerInfoTask searchTransformerInfoTask = new SearchTransformerInfoTask(searchString, sortOptions);
		listOfTransformerInfo = super.executeTask(searchTransformerInfoTask, session).getResultObject();

	     log.trace("<<searchTransformerInfo()");
		 return listOfTransformerInfo;
	}
	
	
	/**
	 * Method		: addTransformerArgument
	 * Description	: This method is used add transformer argument
	 * Parameters	: 
	 * 				  TransformerArgument (- TransformerArgument to be added)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  TeamsNumberIdentifier				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public TeamsNumberIdentifier addTransformerArgument(TransformerArgument transformerArgument, SecuritySession session) throws BaseTeamsException {
		log.trace(">>addTransformerArgument()");
		TeamsNumberIdentifier transformerArgumentId = null;
		AddTransformerArgumentTask addTransformerArgumentsTask = new AddTransformerArgumentTask(transformerArgument);
		// The new argument is identified by a numeric identifier, unlike transformers, which use
		// TeamsIdentifier.
		transformerArgumentId = super.executeTask(addTransformerArgumentsTask, session).getResultObject();
		log.trace("<<addTransformerArgument()");
		return transformerArgumentId;
	}
	
	/**
	 * Method		: updateTransformerArgument
	 * Description	: This method is used update transformer argument
	 * Parameters	: 
	 * 				  TransformerArgument (- TransformerArgument to be updated)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  TransformerArgument				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public TransformerArgument updateTransformerArgument(TransformerArgument transformerArgument, SecuritySession session) throws BaseTeamsException {
		log.trace(">>updateTransformerArgument()");
		TransformerArgument transformerArgumentResult = null;
		UpdateTransformerArgumentTask updateTransformerArgumentsTask = new UpdateTransformerArgumentTask(transformerArgument);
		transformerArgumentResult = super.executeTask(updateTransformerArgumentsTask, session).getResultObject();
		log.trace("<<updateTransformerArgument()");
	    return transformerArgumentResult;
	}
	
	
	/**
	 * Method		: deleteTransformerArgumentsById
	 * Description	: This method is used delete transformer arguments by id
	 * Parameters	: 
	 * 				  Map<TeamsNumberIdentifier, TeamsIdentifier> (- TransformerArgument to be deleted)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  void				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public void deleteTransformerArgumentsById(Map<TeamsNumberIdentifier, TeamsIdentifier> argumentIdToTransformerIdMap, SecuritySession session) throws BaseTeamsException {
		log.trace(">>listOfTransformerArgumentIds()");
		// Each argument id maps to the transformer that owns it, so one call can delete arguments
		// across several transformers.
		DeleteTransformerArgumentsByIdTask deleteTransformerArgumentsByIdTask = new DeleteTransformerArgumentsByIdTask(argumentIdToTransformerIdMap);
		super.executeTask(deleteTransformerArgumentsByIdTask, session);
		log.trace("<<listOfTransformerArgumentIds()");
	}
	
	
	/**
	 * Method		: retrieveTransformerArgumentByCriteria
	 * Description	: This method is used retrieve transformer arguments by criteria
	 * Parameters	: 
	 * 				  TransformerArgumentCriteria (-Transformer Argument Criteria on the basis of which we want retrieve transformer arguments)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  List of TransformerArguments				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public List<TransformerArgument> retrieveTransformerArgumentByCriteria( TransformerArgumentCriteria transformerArgumentCriteria, SecuritySession session) throws BaseTeamsException
	{
		List<TransformerArgument> result = null;
		// No trace logging here; the result is passed straight through from the task.
		RetrieveTransformerArgumentByCriteriaTask retrieveTransformerArgumentByCriteriaTask = new RetrieveTransformerArgumentByCriteriaTask(transformerArgumentCriteria);
		result = super.executeTask(retrieveTransformerArgumentByCriteriaTask, session).getResultObject();

		return result;
	}
	
	
	/**
	 * Method		: retrieveAllArgumentDataTypes
	 * Description	: This method is used to get Transformer Argument Data Types
	 * Parameters	: 
	 * 				  SecuritySession 
	 * Return		: 
	 *				  Map<Long, ArgumentDataType> (- Map of all Argument Data Type as Key - Id and value Argument Data Type object)				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public Map<Long, ArgumentDataType> retrieveAllArgumentDataTypes(SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveAllArgumentDataTypes()");
		Map<Long, ArgumentDataType>  result = null;
		// A lookup table keyed by numeric id, read without any input other than the session.
		RetrieveAllArgumentDataTypesTask retrieveAllArgumentDataTypesTask = new RetrieveAllArgumentDataTypesTask();
		result = super.executeTask(retrieveAllArgumentDataTypesTask, session).getResultObject();

		log.trace(">>retrieveAllArgumentDataTypes()");
		return result;
	}
	
	
	/**
	 * Method		: updateTransformerArgumentSequence
	 * Description	: This method is used update transformer argument sequence on the basis of relative position
	 * Parameters	: 
	 * 					TransformerArgument (- source TransformerArgument)
	 * 					TransformerArgument (- target TransformerArgument)
	 * 					SequencePosition (- sequence position enum value)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  Boolean
	 * 
	 * Exception	: BaseTeamsException
	 */
	public Boolean updateTransformerArgumentSequence(TransformerArgument source, TransformerArgument target, 
			SequencePosition position, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>updateTransformerArgumentSequence()");
		Boolean result = null;
		// Moves source to the given position relative to target within the argument order. The
		// Boolean reports the task's outcome.
		UpdateTransformerArguementSequenceTask updateTransformerArguementSequenceTask = new UpdateTransformerArguementSequenceTask(source,target, position);
		result = super.executeTask(updateTransformerArguementSequenceTask, session).getResultObject();

		log.trace("<<updateTransformerArgumentSequence()");
        return result;
	}
	
	
	/**
	 * Method		: retrieveAllArgumentOptionTypes
	 * Description	: This method is used to get Transformer Argument Option Types
	 * Parameters	: 
	 * 				  SecuritySession 
	 * Return		: 
	 *				  Map<Long, ArgumentOptionType> (- Map of all Argument Option Type as Key - Id and value Argument Option Type object)				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public Map<Long, ArgumentOptionType> retrieveAllArgumentOptionTypes(SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveAllArgumentOptionTypes()");
		Map<Long, ArgumentOptionType>  result = null;
		// A lookup table keyed by numeric id, the same shape as the data types above.
		RetrieveAllArgumentOptionTypesTask retrieveAllArgumentOptionTypesTask = new RetrieveAllArgumentOptionTypesTask();
		result = super.executeTask(retrieveAllArgumentOptionTypesTask, session).getResultObject();

		log.trace(">>retrieveAllArgumentOptionTypes()");
		return result;
	}

	
	/**
	 * Method		: retrieveAllArgumentDisplayModes
	 * Description	: This method is used to get Transformer Argument Display Modes
	 * Parameters	: 
	 * 				  SecuritySession 
	 * Return		: 
	 *				  Map<Long, ArgumentDisplay> (- Map of all Argument Display as Key - Id and value Argument Display object)				
	 * 
	 * Exception	: BaseTeamsException
	 */
	public Map<Long, ArgumentDisplay> retrieveAllArgumentDisplayModes(SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveAllArgumentDisplayModes()");
		Map<Long, ArgumentDisplay>  result = null;
		// A lookup table keyed by numeric id, the same shape as the data types above.
		RetrieveAllArgumentDisplayModesTask retrieveAllArgumentDisplayModesTask = new RetrieveAllArgumentDisplayModesTask();
		result = super.executeTask(retrieveAllArgumentDisplayModesTask, session).getResultObject();

		log.trace(">>retrieveAllArgumentDisplayModes()");
		return result;
	}

	
	/**
	 * Method		: addOrUpdateTransformerArgumentValues
	 * Description	: This method is used to add Or Update Transformer Argument Values
	 * Parameters	: 
	 * 					List<TransformerArgumentValue> (- List of transofmer argument values to be added)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  List<TransformerArgumentValue>
	 * 
	 * Exception	: BaseTeamsException
	 */
	public List<TransformerArgumentValue> addOrUpdateTransformerArgumentValues(List<TransformerArgumentValue> transformerArgumentValue, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>addOrUpdateTransformerArgumentValues()");
		List<TransformerArgumentValue> result = null;
		// One task handles both adding and updating values. Whether an entry is added or updated
		// is decided by the task.
		AddOrUpdateTransformerArgumentValuesTask addOrUpdateTransformerArgumentValueTask = new AddOrUpdateTransformerArgumentValuesTask(transformerArgumentValue);
		result = super.executeTask(addOrUpdateTransformerArgumentValueTask, session).getResultObject();

		log.trace("<<addOrUpdateTransformerArgumentValues()");
		return result;
	}
	
	
	/**
	 * Method		: retrieveTransformerArgumentValuesByArgumentId
	 * Description	: This method is used to retrieve transformer argument value by Transformer Argument Id
	 * Parameters	: 
	 * 					TeamsNumberIdentifier (- Transformer Argument Id)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  List<TransformerArgumentValue>
	 * 
	 * Exception	: BaseTeamsException
	 */
	public List<TransformerArgumentValue> retrieveTransformerArgumentValuesByArgumentId(TeamsNumberIdentifier transformerArgumentId, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveTransformerArgumentValuesByArgumentId()");
		List<TransformerArgumentValue> result = null;
		// Returns all values stored for one argument id.
		RetrieveTransformerArgumentValuesByArgumentIdTask retrieveTransformerArgumentValueByArgumentIdTask = new RetrieveTransformerArgumentValuesByArgumentIdTask(transformerArgumentId);
		result = super.executeTask(retrieveTransformerArgumentValueByArgumentIdTask, session).getResultObject();

		log.trace("<<retrieveTransformerArgumentValuesByArgumentId()");
		return result;
	}
	
	
	/**
	 * Method		: deleteTransformerArgumentValue
	 * Description	: This method is used to delete Transformer Argument Values for Certain Argument Id and Value Name
	 * Parameters	: 
	 * 					TeamsIdentifier (- Transformer Identifier)
	 * 					TeamsNumberIdentifier (- Transformer Argument Id)
	 * 					String (- transformer argument value name to be deleted)
	 * 				  SecuritySession 
	 * Return		: 
	 *				  void
	 * 
	 * Exception	: BaseTeamsException
	 */
	public void deleteTransformerArgumentValue(TeamsIdentifier transformerId, TeamsNumberIdentifier transformerArgumentId, String argumentValueName, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>deleteTransformerArgumentValue()");
		
		
		
		// A value is picked out by transformer, argument and value name together.
		DeleteTransformerArgumentValueTask deleteTransformerArgumentValueTask = new DeleteTransformerArgumentValueTask(transformerId, transformerArgumentId, argumentValueName);
		super.executeTask(deleteTransformerArgumentValueTask, session);
		
		
		log.trace("<<deleteTransformerArgumentValue()");
	}
	
	
	public void createExportTransfomerMapping(
			List<ContentTypeTransformerDetails> exportTransList,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>createExportTransfomer");
		// The whole list is handed to a single task execution.
		CreateExportTransformerMappingTask task = new CreateExportTransformerMappingTask(exportTransList);
		super.executeTask(task, session);
		log.trace("<<createExportTransfomer");
	}


	public void deleteExportTransfomerMapping(
			List<ContentTypeTransformerDetails> exportTransList,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>deleteExportTransfomer");
		// The whole list is handed to a single task execution, with the same detail type used to
		// create the mappings.
		DeleteExportTransformerMappingTask task = new DeleteExportTransformerMappingTask(exportTransList);
		super.executeTask(task, session);
		log.trace("<<deleteExportTransfomer");
	}


	public List<TransformerInfo> retrieveAllExportTransformerMappingsByContentType(
			String contentType, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>retrieveAllTransformersByContentType");
		List<TransformerInfo> transList = Collections.emptyList();
		RetrieveAllExportTransformerMappingsByContentTypeTask task = new RetrieveAllExportTransformerMappingsByContentTypeTask(contentType);
		// The returned list holds TransformerInfo objects mapped to the content type, exactly as
		// the task produced them.
		transList = super.executeTask(task, session).getResultObject();
		log.trace("<<retrieveAllTransformersByContentType");
		return transList;
	}

	/**
	 * Method		: addImportTransformerMimeTypeConfigurations
	 * Description	: This method is used to add import transformer mime type mappings
	 * Parameters	:
	 * 					List<ImportTransformerMimeTypeConfiguration> (- import transformer mime type mappings to be added)
	 * 				  SecuritySession
	 * Return		:
	 *				  List<ImportTransformerMimeTypeConfiguration>
	 *
	 * Exception	: BaseTeamsException
	 */
	public List<ImportTransformerMimeTypeConfiguration> addImportTransformerMimeTypeConfigurations(
			List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurations,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>addImportTransformerMimeTypeConfigurations()");
		List<ImportTransformerMimeTypeConfiguration> result = new ArrayList<ImportTransformerMimeTypeConfiguration>();
		AddImportTransformerMimeTypeConfigTask addImportTransformerMimeTypeMapTask = new AddImportTransformerMimeTypeConfigTask(importTransformerMimeTypeConfigurations);
		// The returned list is the task's result, which replaces the local list, so callers see
		// the stored configurations.
		result = super.executeTask(addImportTransformerMimeTypeMapTask, session).getResultObject();
		log.trace("<<addImportTransformerMimeTypeConfigurations()");

		return result;
	}

	/**
	 * Method		: updateImportTransformerMimeTypeConfigurations
	 * Description	: This method is used to update import transformer mime type mappings
	 * Parameters	:
	 * 					List<ImportTransformerMimeTypeConfiguration> (- import transformer mime type mappings to be updated)
	 * 				  SecuritySession
	 * Return		:
	 *				  List<ImportTransformerMimeTypeConfiguration>
	 *
	 * Exception	: BaseTeamsException
	 */
	public List<ImportTransformerMimeTypeConfiguration> updateImportTransformerMimeTypeConfigurations(List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurations,
	SecuritySession session) throws BaseTeamsException {
		log.trace(">>updateImportTransformerMimeTypeConfigurations()");
		List<ImportTransformerMimeTypeConfiguration> result = new ArrayList<ImportTransformerMimeTypeConfiguration>();
		UpdateImportTransformerMimeTypeConfigTask updateImportTransformerMimeTypeMapTask = new UpdateImportTransformerMimeTypeConfigTask(importTransformerMimeTypeConfigurations);
		// As with add, the returned list is the task's result and not the input list.
		result = super.executeTask(updateImportTransformerMimeTypeMapTask,	session).getResultObject();
		log.trace("<<updateImportTransformerMimeTypeConfigurations()");
		return result;
	}

	/**
	 * Method		: deleteImportTransforerMimeTypeConfigurations
	 * Description	: This method is used to delete import transformer mime type mappings
	 * Parameters	:
	 * 					List<ImportTransMimeTypeConfKey> (- keys of the import transformer mime type mappings to be deleted)
	 * 				  SecuritySession
	 * Return		:
	 *				  void
	 *
	 * Exception	: BaseTeamsException
	 */
	public void deleteImportTransforerMimeTypeConfigurations(
			List<ImportTransMimeTypeConfKey> listOfKeys,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>deleteImportTransforerMimeTypeConfigurations()");
		// Configurations are deleted by their keys, not by full configuration objects.
		DeleteImportTransforerMimeTypeConfigTask deleteImportTransforerMimeTypeMapTask = new DeleteImportTransforerMimeTypeConfigTask(listOfKeys);
		super.executeTask(deleteImportTransforerMimeTypeMapTask, session);
		log.trace("<<deleteImportTransforerMimeTypeConfigurations()");
	}

	/**
	 * Method		: retrieveImportTransformerMimeTypeConfigurations
	 * Description	: This method is used to retrieve import transformer mime type mappings
	 * Parameters	:
	 * 					ImportTransMimeTypeConfigCriteria (- import transformer mime type configuration criteria to get import transformer mime type mappings)
	 * 				  SecuritySession
	 * Return		:
	 *				  List<ImportTransformerMimeTypeConfiguration>
	 *
	 * Exception	: BaseTeamsException
	 */
	public List<ImportTransformerMimeTypeConfiguration> retrieveImportTransformerMimeTypeConfigurations(
			ImportTransMimeTypeConfigCriteria importTransMimeTypeConfigCriteria, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>retrieveImportTransformerMimeTypeConfigurations()");
		List<ImportTransformerMimeTypeConfiguration> result = null;
		RetrieveImportTransformerMimeTypeConfigTask retrieveImportTransformerMimeTypeConfigurationsTask = new RetrieveImportTransformerMimeTypeConfigTask(importTransMimeTypeConfigCriteria);
		// The criteria select which configurations are returned; the list is passed through from
		// the task.
		result =
				super.executeTask(retrieveImportTransformerMimeTypeConfigurationsTask, session).getResultObject();
		log.trace("<<retrieveImportTransformerMimeTypeConfigurations()");
		return result;
	}


	public Boolean updateExportTransformerMappingSequence(
			ContentTypeTransformerDetails source,
			ContentTypeTransformerDetails target,
			SequencePosition relativePosition,SecuritySession session) throws BaseTeamsException {
			log.trace(">>updateExportTransformerMappingSequence()");
			Boolean result = true;
			// Moves the source mapping to the given position relative to the target. The Boolean
			// returned is the task's result.
			UpdateExportTransformerMappingSequenceTask updateExportTransformersMappingsSequenceTask = new UpdateExportTransformerMappingSequenceTask(source,target,relativePosition);
			result = super.executeTask(updateExportTransformersMappingsSequenceTask, session).getResultObject();
			log.trace("<<updateExportTransformerMappingSequence()");
			return result;
	}

	/**
	 * Method		: updateImportTransMimeTypeConfigSequence
	 * Description	: For given source and target Import Transformer Mime Type Configuration keys
	 * 				  move the source configuration to the given position relative to the target.
	 * Parameters	:
	 * 					ImportTransMimeTypeConfKey (- source Import Transformer Mime Type Configuration key to identify order config)
	 * 					ImportTransMimeTypeConfKey (- target Import Transformer Mime Type Configuration key to identify order config)
	 * 					SequencePosition (- sequence position enum value)
	 * 				  SecuritySession
	 * Return		:
	 *				  Boolean
	 *
	 * Exception	: BaseTeamsException
	 */
	public Boolean updateImportTransMimeTypeConfigSequence(
			ImportTransMimeTypeConfKey source,
			ImportTransMimeTypeConfKey target,
			SequencePosition relativePosition, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>updateImportTransMimeTypeConfigSequence()");
		Boolean importTransformerMimeTypeConfigurationResult = null;
		// Moves the source configuration to the given position relative to the target, both
		// identified by their keys.
		UpdateImportTransMimeTypeConfigSeqTask updateImportTransMimeTypeConfigSeqTask = new UpdateImportTransMimeTypeConfigSeqTask(source , target, relativePosition);
		importTransformerMimeTypeConfigurationResult = super.executeTask(updateImportTransMimeTypeConfigSeqTask, session).getResultObject();
		log.debug("<<updateImportTransMimeTypeConfigSequence()");
		return importTransformerMimeTypeConfigurationResult;
	}

}
