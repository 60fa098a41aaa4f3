/*
 * Declares the operations clients call on transformers and their related records: TransformerInfo
 * descriptions, saved TransformerInstance configurations, arguments and argument values,
 * per-transformer configuration attributes as name-to-value string maps, export mappings by
 * content type and import MIME type configurations. Every method takes a SecuritySession last and
 * declares BaseTeamsException. The method set and signatures match TransformerServiceLocal one for
 * one.
 */
package com.eldanex.transformer.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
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
import com.weldero.common.SequencePosition;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The remote business interface of TransformerBean (com.eldanex.server.transformer.bean).
 */
public interface TransformerService
{
	/**
	 * Filters by the fields of TransformerProperties and returns a Collection, a type that
	 * promises no order, unlike the List returned by the lookups that take sort options.
	 */
	public Collection<TransformerInfo> retrieveTransformerInfoByProperty(TransformerProperties properties, SecuritySession session) throws BaseTeamsException;

	public Collection<TransformerInstance> retrieveTransformerInstancesByProperty(TransformerProperties properties, SecuritySession session) throws BaseTeamsException;

	public TransformerInfo retrieveTransformerInfoById(TeamsIdentifier transformerId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Keys have the boxed type of TransformerInfo.getLegacyId, and values have the type of
	 * TransformerInfo.getId.
	 */
	public Map<Integer, TeamsIdentifier> retrieveLegacyTransformerIdMap(SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes an array of asset ids and answers with a map keyed by AssetIdentifier, each value
	 * holding TransformerArguments.
	 */
	public Map<AssetIdentifier,TransformerArguments> retrieveDefaultTransformerForClipAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	public TransformerInfo addTransformerInfo(TransformerInfo transformerInfo, SecuritySession session) throws BaseTeamsException;

	public TransformerInfo updateTransformerInfo(TransformerInfo transformerInfo, SecuritySession session) throws BaseTeamsException;

	/**
	 * The list allows several sort keys; an entry built with the no-arg TransformerInfoSortOptions
	 * constructor sorts by name ascending.
	 */
	public List<TransformerInfo> retrieveAllTransformerInfo(List<TransformerInfoSortOptions> sortOptions, SecuritySession session) throws BaseTeamsException;

	public void deleteTransformerInfo(TeamsIdentifier transformerId , SecuritySession session)throws BaseTeamsException;

	/**
	 * Returns only the new instance's TeamsIdentifier, whereas the update call returns a whole
	 * TransformerInstance.
	 */
	public TeamsIdentifier addTransformerInstance(TransformerInstance transformerInstance, SecuritySession session) throws BaseTeamsException;

	public TransformerInstance updateTransformerInstance(TransformerInstance transformerInstance, SecuritySession session) throws BaseTeamsException;

	/**
	 * Besides its retrieval kind and data object, the criteria carries a list of
	 * TransformerInstanceSortOptions, each defaulting to ID ascending.
	 */
	public List<TransformerInstance> retrieveTransformerInstanceByCriteria(TransformerInstanceCriteria transformerInstanceCriteria, SecuritySession session)throws BaseTeamsException;

	public void deleteInstanceById(TeamsIdentifier transformerInstId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Configuration attributes are keyed by name and held as strings for each transformer id. Add,
	 * update and retrieve each return a map of that shape, while delete takes only the names.
	 */
	public Map<String, String> addNewTransformerConfigurationAttributes(TeamsIdentifier transformerId, Map<String, String> mapOfTransformerConfigurationAttribute, SecuritySession session) throws BaseTeamsException;

	public Map<String, String> updateTransformerConfigurationAttributes(TeamsIdentifier transformerId, Map<String, String> mapOfTransformerConfigurationAttribute, SecuritySession session) throws BaseTeamsException;

	public Map<String, String> retrieveTransformerConfigurationAttributes(TeamsIdentifier transformerId, List<TransformerConfigAttributeSortOptions> sortOptions, SecuritySession session) throws BaseTeamsException;

	public void deleteTransformerConfigurationAttributes(TeamsIdentifier transformerId, List<String> listOfConfigurationAttributeNames, SecuritySession session) throws BaseTeamsException;

	public List<TransformerInfo> searchTransformerInfo(String searchString, List<TransformerInfoSortOptions> sortOptions, SecuritySession session) throws BaseTeamsException;

	/**
	 * Argument ids are TeamsNumberIdentifier rather than the TeamsIdentifier used for transformers
	 * and instances; adding returns the new argument's id.
	 */
	public TeamsNumberIdentifier addTransformerArgument(TransformerArgument transformerArgument, SecuritySession session) throws BaseTeamsException;

	public TransformerArgument updateTransformerArgument(TransformerArgument transformerArgument, SecuritySession session) throws BaseTeamsException;

	/**
	 * Maps each argument id to its transformer's id, so one call can name arguments of several
	 * transformers.
	 */
	public void deleteTransformerArgumentsById(Map<TeamsNumberIdentifier, TeamsIdentifier> argumentIdToTransformerIdMap, SecuritySession session) throws BaseTeamsException;

	public List<TransformerArgument> retrieveTransformerArgumentByCriteria( TransformerArgumentCriteria transformerArgumentCriteria, SecuritySession session) throws BaseTeamsException;

	/**
	 * This lookup and the option-type and display-mode lookups return reference tables keyed by
	 * Long.
	 */
	public Map<Long, ArgumentDataType> retrieveAllArgumentDataTypes(SecuritySession session) throws BaseTeamsException;

	/**
	 * Places source relative to target at the given SequencePosition and answers with a Boolean.
	 * The export mapping and import configuration sequence methods take the same source, target
	 * and position form.
	 */
	public Boolean updateTransformerArgumentSequence(TransformerArgument source, TransformerArgument target, SequencePosition position, SecuritySession session) throws BaseTeamsException;

	public Map<Long, ArgumentOptionType> retrieveAllArgumentOptionTypes(SecuritySession session) throws BaseTeamsException;

	public Map<Long, ArgumentDisplay> retrieveAllArgumentDisplayModes(SecuritySession session) throws BaseTeamsException;

	public List<TransformerArgumentValue> addOrUpdateTransformerArgumentValues(List<TransformerArgumentValue> transformerArgumentValue, SecuritySession session) throws BaseTeamsException;

	public List<TransformerArgumentValue> retrieveTransformerArgumentValuesByArgumentId(TeamsNumberIdentifier transformerArgumentId, SecuritySession session) throws BaseTeamsException;

	/**
	 * One argument value is addressed by three parts: the transformer id, the argument id and the
	 * value's name.
	 */
	public void deleteTransformerArgumentValue(TeamsIdentifier transformerId, TeamsNumberIdentifier transformerArgumentId, String argumentValueName, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes a list, so several content-type mappings are created in one call; the delete
	 * counterpart takes the same list type.
	 */
	public void createExportTransfomerMapping( List<ContentTypeTransformerDetails> exportTransList, SecuritySession session) throws BaseTeamsException;

	public void deleteExportTransfomerMapping( List<ContentTypeTransformerDetails> exportTransList, SecuritySession session) throws BaseTeamsException;

	public List<TransformerInfo> retrieveAllExportTransformerMappingsByContentType( String contentType, SecuritySession session) throws BaseTeamsException;

	public List<ImportTransformerMimeTypeConfiguration> addImportTransformerMimeTypeConfigurations( List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurations, SecuritySession session) throws BaseTeamsException;

	public List<ImportTransformerMimeTypeConfiguration> updateImportTransformerMimeTypeConfigurations(List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurations, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes only ImportTransMimeTypeConfKey keys, while add and update take whole configurations.
	 * The same key type marks the rows moved by updateImportTransMimeTypeConfigSequence.
	 */
	public void deleteImportTransforerMimeTypeConfigurations( List<ImportTransMimeTypeConfKey> listOfKeys, SecuritySession session) throws BaseTeamsException;

	public List<ImportTransformerMimeTypeConfiguration> retrieveImportTransformerMimeTypeConfigurations( ImportTransMimeTypeConfigCriteria importTransMimeTypeConfigCriteria, SecuritySession session) throws BaseTeamsException;

	public Boolean updateExportTransformerMappingSequence( ContentTypeTransformerDetails source, ContentTypeTransformerDetails target, SequencePosition relativePosition,SecuritySession session) throws BaseTeamsException;

	public Boolean updateImportTransMimeTypeConfigSequence( ImportTransMimeTypeConfKey source, ImportTransMimeTypeConfKey target, SequencePosition relativePosition, SecuritySession session) throws BaseTeamsException;
}
