/*
 * Reads and writes two kinds of transformer mappings through the Hibernate session taken from each
 * call's StorageContext: export mappings keyed by content type and transformer id, and import mime
 * type configurations keyed by a configuration key. No method here begins or commits a
 * transaction, and several flush explicitly. Both kinds carry a per-type sequence number. Creation
 * appends new rows after the stored maximum. The two resequencing methods load every row of one
 * type, renumber them from 1 with the source placed before or after the target, and batch-update
 * only the rows whose number changed. Hibernate failures caught in the guarded blocks are rethrown
 * as BaseTeamsException with a transformation error code, and one eagerly created instance,
 * holding only a logger, is shared through getInstance.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.transformer.ContentTypeTransformerDetails;
import com.eldanex.transformer.ImportTransMimeTypeConfKey;
import com.eldanex.transformer.ImportTransMimeTypeConfigCriteria;
import com.eldanex.transformer.ImportTransformerMimeTypeConfiguration;
import com.eldanex.transformer.TransformerInfo;
import com.weldero.common.SequencePosition;
import com.weldero.common.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Persists transformer mapping details, all type of persistance information
 * with respect to the transformer mappings is carried out by this class
 * 
 */
public class TransformerMappingStorageManager {

	/**
	 * Log instance
	 */
	private Log log = LogFactory.getLog(TransformerMappingStorageManager.class);
	
	/**
	 * Named query names, resolved by session.getNamedQuery, so each must match a query declared in
	 * the Hibernate mapping. GET_MAX_SEQUENCE_NUMBER takes a contentType parameter, and its first
	 * result is read as an Integer maximum that may be null; RETRIEVE_TRANSFORMER_FOR_CONTENT_TYPE
	 * takes contentType and yields TransformerInfoEntity rows.
	 */
	private static String NAMED_QUERY_MAX_SEQUENCE_NUMBER_CONTENT_TYPE = "com.eldanex.server.transformer.entity.TransformerMappingStorageManager.GET_MAX_SEQUENCE_NUMBER";
	private static String NAMED_QUERY_RETRIEVE_TRANSFORMER_FOR_CONTENT_TYPE = "com.eldanex.server.transformer.entity.TransformerMappingStorageManager.RETRIEVE_TRANSFORMER_FOR_CONTENT_TYPE";

	/**
	 * Takes a mimeType parameter; its first result is read as an Integer maximum, with null
	 * meaning the mime type has no stored rows.
	 */
	private static String NAMED_QUERY_MAX_SEQUENCE_NUMBER_IMPORT_MIME_TYPE_MAP = 
			 "com.eldanex.server.transformer.entity.TransformerMappingStorageManager.GET_MAX_SEQUENCE_NUMBER_IMPORT_MIME_TYPE_MAP";
	
	/**
	 * Takes contentType; the export resequencing method renumbers the returned rows in the order
	 * the list arrives, so that order decides the final numbering.
	 */
	private static String NAMED_QUERY_TO_GET_LIST_OF_EXPORT_CONTENT_TYPE_MAPPING = 
			 "com.eldanex.server.transformer.entity.TransformerMappingStorageManager.GET_EXPORT_CONTENT_TYPE_MAPPING_BASED_ON_CONTENT_TYPE_IN_SEQUENCE_NUMBER_ASCENDING_ORDER";
	
	/**
	 * Takes mimeType and yields ImportTransformerMimeTypeConfigurationsEntity rows; the import
	 * resequencing method renumbers them in the order returned.
	 */
	private static String NAMED_QUERY_IMPORT_TRANSFORMER_MIME_TYPE_MAP = 
			 "com.eldanex.server.transformer.entity.TransformerMappingStorageManager.GET_IMPORT_TRANSFORMER_MIME_TYPE_MAP_BASED_ON_MIME_TYPE_ORDER_BY_SEQUENCE_NO";
		
	/**
	 * The private constructor makes _instance the only instance, obtained through getInstance.
	 */
	private TransformerMappingStorageManager(){}
	
	/**
	 * Created eagerly during class initialization, so getInstance never returns null and needs no
	 * locking.
	 */
	private static TransformerMappingStorageManager _instance = new TransformerMappingStorageManager();
	
	public static TransformerMappingStorageManager getInstance(){
		return _instance;
	}
	
	/**
	 * Creates export transformation mappings, each appended after the current
	 * highest sequence number of its content type
	 * 
	 * @param exportTransList
	 * @param context
	 */
	public void createExportTransfomerMapping(List<ContentTypeTransformerDetails> exportTransList,StorageContext context) throws BaseTeamsException{
		
		log.trace(">>>createExportTransfomer");
		
		Session session = context.getHibernateSession();
		
		ExportTransformerContentTypeEntryEntity entity = null;
		
		// Keeps the max-query result of the current item; it and seqNo live outside the loop, so
		// values carry from one item to the next.
		List<Integer> queryResult = Collections.emptyList();
		// If the max query returns no rows, the previous item's number becomes the base for the
		// next one (0 for the first item).
		int seqNo = 0;

		if(exportTransList != null && !exportTransList.isEmpty()){
			
				// One named query object serves every item; only its contentType parameter is
				// rebound on each pass.
				Query maxQuery = session.getNamedQuery(NAMED_QUERY_MAX_SEQUENCE_NUMBER_CONTENT_TYPE);

			try{
			
				for(ContentTypeTransformerDetails mapDetails : exportTransList){
										
					maxQuery.setParameter("contentType", mapDetails.getContentType());
					queryResult = maxQuery.list();
					
					if(queryResult.size() > 0){
						// A null maximum means no mapping exists yet for that content type, so
						// numbering starts at 0. For example, a stored maximum of 3 gives the new
						// mapping 4, and no rows gives 1.
						seqNo = (queryResult.get(0) == null ? 0 : queryResult.get(0).intValue());
					}
					entity = new ExportTransformerContentTypeEntryEntity();
					
					seqNo++;
				
					// The number is written onto the caller's own details object before that
					// object goes to the entity, so the caller sees the assigned number after the
					// call.
					mapDetails.setSequenceNumber(seqNo);
					
					entity.setContentTypeTransformerDetails(mapDetails);
					session.save(entity);
				}
			}catch(HibernateException ex){ 
				throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_CREATE_EXPORT_TRANSFORMER,
											"An error occured while creating a export transformation content type mapping : " +
											ex.getLocalizedMessage(),ex);
			}
		 	// Reached only when every item was saved, this pushes the inserts to the database
		 	// within whatever transaction the caller holds.
		 	session.flush();

		}else{
			
			if(log.isWarnEnabled()){
				
				log.warn("No export transformer details provided, silently exiting with out creating any entry into database");
			}
		}
		log.trace("<<<createExportTransfomer");
	}

	
	/**
	 * Deletes a export transformer mapping with respect to the list of transformer details provided
	 * 
	 * @param exportTransList
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void deleteExportTransfomerMapping(List<ContentTypeTransformerDetails> exportTransList,
						StorageContext context) throws BaseTeamsException{
		
		log.trace(">>>deleteExportTransfomer");
		
		Session session = context.getHibernateSession();
		
		ExportTransformerContentTypeEntryEntity entity = null;
		
		if(exportTransList != null && !exportTransList.isEmpty()){
			
				try{
			
				for(ContentTypeTransformerDetails mapDetails : exportTransList){
					
					// A transient entity is built only to carry the composite key, transformer id
					// plus content type, of the mapping to delete.
					entity = new ExportTransformerContentTypeEntryEntity();
					
					entity.setContentTypeTransformerDetails(mapDetails);
					
					// The entity itself is passed as the identifier, the form Hibernate uses for a
					// composite id mapped on the entity class; get returns null when no row
					// matches.
					entity = session.get(ExportTransformerContentTypeEntryEntity.class,entity);
					
					if(entity == null){
						
						// This is not a HibernateException, so it passes the catch below
						// unchanged. Deletes already issued for earlier items stay pending in the
						// session, and the flush is skipped.
						throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_EXPORT_TRANSFORMER_NOT_FOUND,
								"Cannot find the export transformer mapping with composite id : " +
								mapDetails.getTransformerId() + ", " + mapDetails.getContentType());
					}
					
					session.delete(entity);					
				}
			}catch(HibernateException ex){ 
				throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_DELETE_EXPORT_TRANSFORMER,
											"An error occured while creating a export transformation content type mapping : " +
											ex.getLocalizedMessage(),ex);
			}
		 	// Runs only when every mapping was found and deleted.
		 	session.flush();

		}else{
			
			if(log.isWarnEnabled()){
				
				log.warn("No export transformer details provided, silently exiting with out deleting any entry in the database");
			}
		}
		log.trace("<<<deleteExportTransfomer");
	}

	
	/**
	 * Retrieves a list of <code>TransformerInfo</code> based on a content type, note
	 * only the details specific to the transformer is populated, no reference with respect
	 * to the content types is provided
	 * @param contentType
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<TransformerInfo> retrieveAllExportTransformerMappingsByContentType(String contentType,StorageContext context) throws BaseTeamsException{
		
		log.trace(">>>retrieveAllTransformersByContentType");
		
		// Collections.emptyList is immutable. A null content type or an empty result gives the
		// caller this unmodifiable list, while matches come back in a new ArrayList.
		List<TransformerInfo> transformerList = Collections.emptyList();
		
		Session session = context.getHibernateSession();
		
		if(contentType == null){
			
			if(log.isWarnEnabled()){
				log.warn("Nothing to retrieve, no content type provided");
			}
			
			log.trace("<<<retrieveAllTransformersByContentType");
			
			return transformerList;
		}else{
			
			try{
			
				Query query = session.getNamedQuery(NAMED_QUERY_RETRIEVE_TRANSFORMER_FOR_CONTENT_TYPE);
				query.setParameter("contentType", contentType);
				
				// Each row is a TransformerInfoEntity, unwrapped below to its TransformerInfo, so
				// content type references are not carried into the result.
				List<TransformerInfoEntity> transList = query.list();
				
				if(transList == null || transList.isEmpty()){
					log.trace("<<<retrieveAllTransformersByContentType");
					return transformerList;
				}
				
				transformerList = new ArrayList<TransformerInfo> ();
				
				for(TransformerInfoEntity transformer : transList){
					transformerList.add(transformer.getTransformerInfo());
				}
				
			}catch(HibernateException ex){
				
				throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_RETRIEVE_EXPORT_TRANSFORMER,
											  "Error retrieving transformer details for content type : " +
											  contentType,ex);
			}			
		}
		
		log.trace("<<<retrieveAllTransformersByContentType");
		
		return transformerList;
	}

	/**
	 * 
	 * @param importTransformerMimeTypeconfigurations
	 * @param context
	 * @return List<ImportTransformerMimeTypeConfiguration>
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<ImportTransformerMimeTypeConfiguration> addImportTransformerMimeTypeConfigurations(
			 			List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeconfigurations, 
			 			StorageContext context) throws BaseTeamsException{
		
		log.trace(">>addImportTransformerMimeTypeConfigurations()");
		
		List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurationResult = null;
		
		// Entities are collected first and saved together through one batch call at the end.
		List<ImportTransformerMimeTypeConfigurationsEntity> importTransformerMimeTypeConfigurationEntities = new ArrayList<ImportTransformerMimeTypeConfigurationsEntity>();
		
		Session session = context.getHibernateSession();
				
		Query maxSequenceNoQuery = null;
		
		int maxSequenceNo = 0;
		
		// Maps each mime type to the highest sequence number handed out so far. The first pass
		// seeds it from the database, and the second pass advances it.
		Map<String, Integer> mimeTypeToSequenceMap = new HashMap<String, Integer>();
	
		// First pass: one max query runs per distinct mime type in the input, and later entries of
		// the same type reuse the cached value.
		for(ImportTransformerMimeTypeConfiguration importTransformerMimeTypeConfiguration : importTransformerMimeTypeconfigurations){

			//get the max of sequence number only if a separate query was not made for this mime-type before
			if(mimeTypeToSequenceMap.get(importTransformerMimeTypeConfiguration.getImportTransformerMimeTypeConfigurationKey().getMimeType()) == null){
				
				maxSequenceNoQuery = session.getNamedQuery(NAMED_QUERY_MAX_SEQUENCE_NUMBER_IMPORT_MIME_TYPE_MAP);
				maxSequenceNoQuery.setParameter("mimeType", importTransformerMimeTypeConfiguration.getImportTransformerMimeTypeConfigurationKey().getMimeType());

				// if the query returns no maximum, 1 is used as the current maximum.
				maxSequenceNo = (maxSequenceNoQuery.list().get(0)==null) ? 1 : (Integer) maxSequenceNoQuery.list().get(0);
				mimeTypeToSequenceMap.put(importTransformerMimeTypeConfiguration.getImportTransformerMimeTypeConfigurationKey().getMimeType(), maxSequenceNo);
			}
		}		

		ImportTransformerMimeTypeConfigurationsEntity importTransformerMimeTypeConfigurationsEntity = null;		

		// Second pass, in input order: each entry takes the next number for its mime type, and the
		// number is written back to the map so the following entry of that type continues from it.
		for(ImportTransformerMimeTypeConfiguration importTransformerMimeTypeConfiguration : importTransformerMimeTypeconfigurations){
			
			importTransformerMimeTypeConfigurationsEntity = new ImportTransformerMimeTypeConfigurationsEntity();
			
			importTransformerMimeTypeConfigurationsEntity.setImportTransformerMimeTypeMapEntity(importTransformerMimeTypeConfiguration);
												
			maxSequenceNo = mimeTypeToSequenceMap.get(importTransformerMimeTypeConfiguration.getImportTransformerMimeTypeConfigurationKey().getMimeType());
			
			maxSequenceNo++;
			
			// The number is set on the entity only, not on the caller's configuration object.
			importTransformerMimeTypeConfigurationsEntity.setSequenceNumber(maxSequenceNo);
		
			importTransformerMimeTypeConfigurationEntities.add(importTransformerMimeTypeConfigurationsEntity);
			
			mimeTypeToSequenceMap.put(importTransformerMimeTypeConfiguration.getImportTransformerMimeTypeConfigurationKey().getMimeType(), maxSequenceNo);

		}
		
		try{
			// A BaseTeamsException from the batch save is rewrapped with the create error code;
			// this method issues no flush itself.
			HibernateUtil.batchSaveEntities(importTransformerMimeTypeConfigurationEntities,session);						
		}catch(BaseTeamsException bte){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_CREATE_IMPORT_TRANSFORMER_MIME_TYPE_CONFIGURATIONS,
											"An error occured while creating a import transformer mime type configurations : " +
											bte.getLocalizedMessage(),bte);				
		}
			
		// The returned list is the same reference the caller passed in.
		importTransformerMimeTypeConfigurationResult = importTransformerMimeTypeconfigurations;
		
		log.trace("<<addImportTransformerMimeTypeConfigurations()");
		
		return importTransformerMimeTypeConfigurationResult;
	}
	
	
	/**
	 * 
	 * @param importTransformerMimeTypeConfigurations
	 * @param context
	 * @return List<ImportTransformerMimeTypeConfiguration>
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<ImportTransformerMimeTypeConfiguration> updateImportTransformerMimeTypeConfigurations(
								List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurations, 
								StorageContext context) throws BaseTeamsException{
		
		log.trace(">>updateImportTransformerMimeTypeConfigurations()");
		
		List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurationResult = new ArrayList<ImportTransformerMimeTypeConfiguration>();
		
		List<ImportTransformerMimeTypeConfigurationsEntity> importTransformerMimeTypeConfigurationsEntities = 
			new ArrayList<ImportTransformerMimeTypeConfigurationsEntity>();	

		ImportTransformerMimeTypeConfigurationsEntity importTransformerMimeTypeConfigurationEntity = null;
		
		// Each configuration is wrapped in a freshly created entity, so the batch update works on
		// instances this session has not loaded.
		for(ImportTransformerMimeTypeConfiguration obj : importTransformerMimeTypeConfigurations){
			
			importTransformerMimeTypeConfigurationEntity = new ImportTransformerMimeTypeConfigurationsEntity();
			importTransformerMimeTypeConfigurationEntity.setImportTransformerMimeTypeMapEntity(obj);
			importTransformerMimeTypeConfigurationsEntities.add(importTransformerMimeTypeConfigurationEntity);
		}
		
		Session session = context.getHibernateSession();
			
		try{
			HibernateUtil.batchUpdateEntities(importTransformerMimeTypeConfigurationsEntities, session);						
		}catch(BaseTeamsException bte){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_UPDATE_IMPORT_TRANSFORMER_MIME_TYPE_CONFIGURATIONS,
											"An error occured while updating a import transformer mime type configurations : " +
											bte.getLocalizedMessage(),bte);				
		}
		
		// Pushes the batched updates to the database before returning; it is not reached if the
		// batch call threw.
		context.getHibernateSession().flush();
		
		// The caller's own list is returned as the result.
		importTransformerMimeTypeConfigurationResult = importTransformerMimeTypeConfigurations;
		
		log.trace("<<updateImportTransformerMimeTypeConfigurations()");
		
		return importTransformerMimeTypeConfigurationResult;
	}
	
	
	/**
	 * 
	 * @param importTransMimeTypeConfKey
	 * @param context
	 * @throws BaseTeamsException 
	 */
	@SuppressWarnings("unchecked")
	public void deleteImportTransforerMimeTypeConfigurations(List<ImportTransMimeTypeConfKey> importTransMimeTypeConfKey,
															 StorageContext context) throws BaseTeamsException {
		
		log.trace(">>deleteImportTransforerMimeTypeConfigurations()");
		
		Session hibernateSession = context.getHibernateSession();
		
		
		// Rows are ordered by sequenceNumber, so the list handed to the batch delete comes in
		// ascending sequence order.
		Criteria cr = hibernateSession.createCriteria(ImportTransformerMimeTypeConfigurationsEntity.class);
		cr.addOrder(Order.asc("sequenceNumber"));
		
		
		Disjunction disjunction = Restrictions.disjunction();
		
		// A null or empty key list returns at once, before any query runs and without the exit
		// trace log; the criteria built above is simply dropped.
		if(importTransMimeTypeConfKey == null || importTransMimeTypeConfKey.size() <= 0){
			return;
		}
		
		for(ImportTransMimeTypeConfKey itmtck : importTransMimeTypeConfKey){
			
			// Each key becomes an equality test on the composite key property. OR-ing them selects
			// every row matching any key, and keys without a row are silently ignored rather than
			// reported.
			disjunction.add(Restrictions.eq("importTransformerMimeTypeConfigurationKey", itmtck));
		}
		
		cr.add(disjunction);
				
		List<ImportTransformerMimeTypeConfigurationsEntity> importTransformerMimeTypeConfigurationsEntities = null;
		
		try{
			importTransformerMimeTypeConfigurationsEntities = cr.list();
		}catch(HibernateException hbe){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_UPDATE_IMPORT_TRANSFORMER_MIME_TYPE_CONFIGURATIONS,
											"An error occured while retrieving a import transformer mime type configurations : " +
											hbe.getLocalizedMessage(),hbe);				
		}
				
		
		// clear detaches the rows just loaded and drops any unflushed changes already pending in
		// this session, so the batch delete starts from an empty session.
		hibernateSession.clear();
		
		try{
			HibernateUtil.batchDeleteEntities(importTransformerMimeTypeConfigurationsEntities, hibernateSession);						
		}catch(BaseTeamsException bte){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_DELETE_IMPORT_TRANSFORMER_MIME_TYPE_CONFIGURATIONS,
											"An error occured while deleting a import transformer mime type configurations : " +
											bte.getLocalizedMessage(),bte);				
		}
			
		// Flushes the deletes to the database; it is skipped if the batch delete threw.
		hibernateSession.flush();
	
		log.trace("<<deleteImportTransforerMimeTypeConfigurations()");
	}
	
	/**
	 * 
	 * @param importTransMimeTypeConfigCriteria
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<ImportTransformerMimeTypeConfiguration> retrieveImportTransformerMimeTypeConfigurations(
														ImportTransMimeTypeConfigCriteria importTransMimeTypeConfigCriteria, StorageContext context) 
																				throws BaseTeamsException{
		
		log.trace(">>retrieveImportTransformerMimeTypeConfigurations()");
		
		List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurationResults = new ArrayList<ImportTransformerMimeTypeConfiguration>();			
		
		Session hibernateSession = context.getHibernateSession();

		Criteria criteria = hibernateSession.createCriteria(ImportTransformerMimeTypeConfigurationsEntity.class);

		/******* SORT CONDITIONS ********/
		
		if(importTransMimeTypeConfigCriteria.getSortOrder() == SortOrder.ASCENDING){

			if(importTransMimeTypeConfigCriteria.getSortBy() == ImportTransMimeTypeConfigCriteria.SortBy.TRANSFORMER_ID){
				criteria.addOrder(Order.asc("importTransformerMimeTypeConfigurationKey.transformerID"));
			}else if(importTransMimeTypeConfigCriteria.getSortBy() == ImportTransMimeTypeConfigCriteria.SortBy.SEQUENCE_NUMBER){
				criteria.addOrder(Order.asc("sequenceNumber"));
			}else if(importTransMimeTypeConfigCriteria.getSortBy() == ImportTransMimeTypeConfigCriteria.SortBy.MIME_TYPE){
				criteria.addOrder(Order.asc("importTransformerMimeTypeConfigurationKey.mimeType"));
			}

		}else if(importTransMimeTypeConfigCriteria.getSortOrder() == SortOrder.DESCENDING){

			if(importTransMimeTypeConfigCriteria.getSortBy() == ImportTransMimeTypeConfigCriteria.SortBy.TRANSFORMER_ID){
				criteria.addOrder(Order.desc("importTransformerMimeTypeConfigurationKey.transformerID"));
			}else if(importTransMimeTypeConfigCriteria.getSortBy() == ImportTransMimeTypeConfigCriteria.SortBy.SEQUENCE_NUMBER){
				criteria.addOrder(Order.desc("sequenceNumber"));
			}else if(importTransMimeTypeConfigCriteria.getSortBy() == ImportTransMimeTypeConfigCriteria.SortBy.MIME_TYPE){
				criteria.addOrder(Order.desc("importTransformerMimeTypeConfigurationKey.mimeType"));
			}
		}
		
		/********* RETRIEVE CONDITIONS *********/
		
		if(importTransMimeTypeConfigCriteria.getRetrieveBy() != ImportTransMimeTypeConfigCriteria.RetrieveBy.ALL){
				
			Criterion criterion = null;
			
			if(importTransMimeTypeConfigCriteria.getRetrieveBy() == ImportTransMimeTypeConfigCriteria.RetrieveBy.TRANSFORMER_ID){
				
				// getValue must hold a TeamsIdentifier for TRANSFORMER_ID, a String for MIME_TYPE,
				// or an ImportTransMimeTypeConfKey for CONFIGURATION_KEY; any other type fails
				// here with a ClassCastException.
				criterion = Restrictions.eq("importTransformerMimeTypeConfigurationKey.transformerID",
										(TeamsIdentifier)importTransMimeTypeConfigCriteria.getValue());
				
			}else if(importTransMimeTypeConfigCriteria.getRetrieveBy() == ImportTransMimeTypeConfigCriteria.RetrieveBy.MIME_TYPE){
				
				criterion = Restrictions.eq("importTransformerMimeTypeConfigurationKey.mimeType", (String)importTransMimeTypeConfigCriteria.getValue());
				
			}else if(importTransMimeTypeConfigCriteria.getRetrieveBy() == ImportTransMimeTypeConfigCriteria.RetrieveBy.CONFIGURATION_KEY){
				
				criterion = Restrictions.eq("importTransformerMimeTypeConfigurationKey",
										(ImportTransMimeTypeConfKey)importTransMimeTypeConfigCriteria.getValue());
				
			}
			
			if(criterion != null){
				
				criteria.add(criterion);
			}
		}
				
		List<ImportTransformerMimeTypeConfigurationsEntity> importTransformerMimeTypeConfigurationEntities = null;
		
		try{
			importTransformerMimeTypeConfigurationEntities = criteria.list();
		}catch(HibernateException hbe){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_UPDATE_IMPORT_TRANSFORMER_MIME_TYPE_CONFIGURATIONS,
										"An error occured while retrieving a import transformer mime type configurations : " +
										hbe.getLocalizedMessage(),hbe);				
		}
		
		ImportTransformerMimeTypeConfiguration importTransformerMimeTypeConfiguration = null;
		
		// Each row is copied into a new ImportTransformerMimeTypeConfiguration carrying the key,
		// pre-processor class name and sequence number, so callers never receive session-managed
		// entities.
		for(ImportTransformerMimeTypeConfigurationsEntity temp : importTransformerMimeTypeConfigurationEntities){
			
			importTransformerMimeTypeConfiguration = new ImportTransformerMimeTypeConfiguration();
			importTransformerMimeTypeConfiguration.setImportTransformerMimeTypeConfigurationKey(temp.getImportTransformerMimeTypeConfigurationKey());
			importTransformerMimeTypeConfiguration.setContentPreProcessorClassName(temp.getContentPreProcessorClass());
			importTransformerMimeTypeConfiguration.setSequenceNumber(temp.getSequenceNumber());
			importTransformerMimeTypeConfigurationResults.add(importTransformerMimeTypeConfiguration);	
			importTransformerMimeTypeConfiguration = null;
		}
		
		log.trace("<<retrieveImportTransformerMimeTypeConfigurations()");
		
		return importTransformerMimeTypeConfigurationResults;
	}

	
	/**
	 * 
	 * @param source
	 * @param target
	 * @param relativePosition
	 * @param context
	 * @return boolean
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public Boolean updateImportTransMimeTypeConfSequence(ImportTransMimeTypeConfKey source, ImportTransMimeTypeConfKey target,
											SequencePosition relativePosition, StorageContext context) throws BaseTeamsException {
		
		log.trace(">>updateImportTransMimeTypeConfSeqNum()");
		
		// Always true when the method returns normally; every failure is reported by an exception
		// instead.
		Boolean result = true;
		
		Session hibernateSession = context.getHibernateSession();
				
		List<ImportTransformerMimeTypeConfigurationsEntity> importTransformerMimeTypeConfigurationsEntityList = null;
		
		try{
			// Only rows of the source's mime type are loaded, so a target key with another mime
			// type is never found and ends in the target-not-found error.
			Query query = hibernateSession.getNamedQuery(NAMED_QUERY_IMPORT_TRANSFORMER_MIME_TYPE_MAP);
			query.setParameter("mimeType", source.getMimeType());
			
			importTransformerMimeTypeConfigurationsEntityList = (List<ImportTransformerMimeTypeConfigurationsEntity>)query.list();
		
		}catch(HibernateException ex){
			
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_RETRIEVING_MIME_TYPE_DETAIL,
										  "Error retrieving import mime type mapping for  mime type : " +
										  source.getMimeType(), ex);
		}
		
		ImportTransformerMimeTypeConfigurationsEntity importTransformerMimeTypeConfigurationsEntityaffectedObj = null;

		// Finds the source row by key equality; its current sequence number decides whether it
		// needs an update once it is placed.
		for(ImportTransformerMimeTypeConfigurationsEntity itmtce : importTransformerMimeTypeConfigurationsEntityList){
			if(itmtce.getImportTransformerMimeTypeConfigurationKey().equals(source)){
				importTransformerMimeTypeConfigurationsEntityaffectedObj = itmtce;
				break;				
			}					
		}
		
		if(importTransformerMimeTypeConfigurationsEntityaffectedObj == null){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_SOURCE_OBJECT_NOT_FOUND_FOR_IMPORT_TRANS_MIME_TYPE_SEQ,
					"Source data not found while sequencing import transformer for mime types");
		}
		
		// counter is the next position to hand out, starting at 1. It advances once for each row
		// other than the source, and once more at the target, where two rows take consecutive
		// positions.
		int counter = 1;
		
		ImportTransformerMimeTypeConfigurationsEntity importTransformerMimeTypeConfigurationsEntity = null;
		
		List<ImportTransformerMimeTypeConfigurationsEntity> importTransformerMimeTypeConfigurationsEntityListUpdated = 
																new ArrayList<ImportTransformerMimeTypeConfigurationsEntity> ();
		
		if(importTransformerMimeTypeConfigurationsEntityaffectedObj != null){
					
			// Example with A1 B2 C3 D4, moving D BEFORE B: A stays 1, D takes 2 at B, B takes 3, C
			// becomes 4, and D is then skipped, giving A1 D2 B3 C4.
			for(int i = 0; i < importTransformerMimeTypeConfigurationsEntityList.size(); i++){
				
				importTransformerMimeTypeConfigurationsEntity =
						importTransformerMimeTypeConfigurationsEntityList.get(i);
				
				if(source.equals(importTransformerMimeTypeConfigurationsEntity.getImportTransformerMimeTypeConfigurationKey())){
					
					// continue also bypasses the counter++ at the end of the loop, so the source
					// leaves no gap at its old slot and is placed only next to the target.
					continue;
					
				}else if(StringUtils.equalsIgnoreCase(relativePosition.getValue(),SequencePosition.BEFORE.getValue())){
					
					if(importTransformerMimeTypeConfigurationsEntity.getImportTransformerMimeTypeConfigurationKey().equals(target)){
						
						// A row is added to the change list only when its number actually differs,
						// so the batch update touches changed rows alone.
						if(importTransformerMimeTypeConfigurationsEntityaffectedObj.getSequenceNumber() != counter){
							
							importTransformerMimeTypeConfigurationsEntityaffectedObj.setSequenceNumber(counter);
							importTransformerMimeTypeConfigurationsEntityListUpdated.add(importTransformerMimeTypeConfigurationsEntityaffectedObj);								
						}
						counter++;
						
						if(importTransformerMimeTypeConfigurationsEntity.getSequenceNumber() != counter){
							
							importTransformerMimeTypeConfigurationsEntity.setSequenceNumber(counter);
							importTransformerMimeTypeConfigurationsEntityListUpdated.add(importTransformerMimeTypeConfigurationsEntity);								
						}
					} else {
						
						if(importTransformerMimeTypeConfigurationsEntity.getSequenceNumber() != counter){
							
							importTransformerMimeTypeConfigurationsEntity.setSequenceNumber(counter);
							importTransformerMimeTypeConfigurationsEntityListUpdated.add(importTransformerMimeTypeConfigurationsEntity);							
						}
					}
					
				} else if(StringUtils.equalsIgnoreCase(relativePosition.getValue(),SequencePosition.AFTER.getValue())){
				
					// Example with A1 B2 C3 D4, moving A AFTER C: A is skipped, B becomes 1, C
					// takes 2 and A takes 3 at C, and D stays 4, giving B1 C2 A3 D4.
					if(importTransformerMimeTypeConfigurationsEntity.getImportTransformerMimeTypeConfigurationKey().equals(target)){

						
						if(importTransformerMimeTypeConfigurationsEntity.getSequenceNumber() != counter){
							
							importTransformerMimeTypeConfigurationsEntity.setSequenceNumber(counter);
							importTransformerMimeTypeConfigurationsEntityListUpdated.add(importTransformerMimeTypeConfigurationsEntity);								
						}
						counter++;
						
						if(importTransformerMimeTypeConfigurationsEntityaffectedObj.getSequenceNumber() != counter){
							
							importTransformerMimeTypeConfigurationsEntityaffectedObj.setSequenceNumber(counter);
							importTransformerMimeTypeConfigurationsEntityListUpdated.add(importTransformerMimeTypeConfigurationsEntityaffectedObj);								
						}					
					}else{
						
						if(importTransformerMimeTypeConfigurationsEntity.getSequenceNumber() != counter){
							
							importTransformerMimeTypeConfigurationsEntity.setSequenceNumber(counter);
							importTransformerMimeTypeConfigurationsEntityListUpdated.add(importTransformerMimeTypeConfigurationsEntity);							
						}
					}
				
				}
				
				counter++;
			}
		}

		// True only if some row other than the source matches the target key, so a target equal to
		// the source counts as missing.
		boolean targetFound = false;
		for(ImportTransformerMimeTypeConfigurationsEntity itmtce : importTransformerMimeTypeConfigurationsEntityList){
			if(itmtce.getImportTransformerMimeTypeConfigurationKey().equals(target) && !source.equals(itmtce.getImportTransformerMimeTypeConfigurationKey())){
				targetFound = true;
			}
		}

		// An empty change list also raises this error. A move that leaves every number as it was,
		// or a relativePosition that is neither BEFORE nor AFTER, therefore fails as target not
		// found even when the target exists.
		if(importTransformerMimeTypeConfigurationsEntityListUpdated == null || importTransformerMimeTypeConfigurationsEntityListUpdated.size() == 0 || !targetFound){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_DESTINATION_OBJECT_NOT_FOUND_FOR_IMPORT_TRANS_MIME_TYPE_SEQ,
					"Target data not found while sequencing import transformer for mime types");
		}
		
		try {
			
			if(importTransformerMimeTypeConfigurationsEntityListUpdated != null || importTransformerMimeTypeConfigurationsEntityListUpdated.size() != 0){
				
				log.debug("Changing sequence related to the import transformer mime type mapping of mime type : " + source.getMimeType());

				// Only rows whose number changed are updated; this method issues no flush.
				HibernateUtil.batchUpdateEntities(importTransformerMimeTypeConfigurationsEntityListUpdated, hibernateSession);
			}

		} catch(BaseTeamsException bte){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_UPDATE_IMPORT_TRANSFORMER_MIME_TYPE_CONFIGURATIONS,
					"Error updating sequencing details for mime type in import transformer mime type mappings : " +
					source.getMimeType(), bte);
		}
		
		log.trace("<<updateImportTransMimeTypeConfSeqNum()");
		return result;

	}
	
	
	/**
	 * Note target param of this method instance is same as the relative object
	 * @param source
	 * @param target
	 * @param relativePosition
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings({ "unchecked" })
	public boolean updateExportTransformerMappingSequence(ContentTypeTransformerDetails source,
							ContentTypeTransformerDetails target,SequencePosition relativePosition,StorageContext context) throws BaseTeamsException{
		
		log.trace(">>updateExportTransformerMappingSequence()");
		
		boolean result = true;
		
		Session hibernateSession = context.getHibernateSession();
				
		ExportTransformerContentTypeEntryEntity entity = null;

		List<ExportTransformerContentTypeEntryEntity> exportTransformerContentTypeEntryEntityList = null;
		
		try{
			// Renumbering below follows the order in which this query returns rows.
			Query query = hibernateSession.getNamedQuery(NAMED_QUERY_TO_GET_LIST_OF_EXPORT_CONTENT_TYPE_MAPPING);
				
			query.setParameter("contentType", source.getContentType());
			
			exportTransformerContentTypeEntryEntityList = (List<ExportTransformerContentTypeEntryEntity>)query.list();
		
			// clear detaches the loaded entities, so the session does not dirty-check the
			// setSequenceNumber calls below; those changes reach the database only through the
			// batch update.
			hibernateSession.clear();
		}catch(HibernateException ex){
			
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_RETRIEVE_EXPORT_TRANSFORMER,
										  "Error retrieving transformer details for content type : " +
										  source.getContentType(), ex);
		}
		
		List<ExportTransformerContentTypeEntryEntity> exportTransformerContentTypeEntryEntityListUpdated = 
																new ArrayList<ExportTransformerContentTypeEntryEntity> ();
		
		ExportTransformerContentTypeEntryEntity exportTransformerContentTypeEntryEntityAffectedObj = null;
		
		for(ExportTransformerContentTypeEntryEntity etctee : exportTransformerContentTypeEntryEntityList){
			
			// The source row is matched by case-insensitive content type and case-sensitive
			// transformer id, and its current number decides whether it needs an update once
			// placed.
			if(StringUtils.equalsIgnoreCase(etctee.getContentType(),source.getContentType()) && StringUtils.equals(etctee.getTransformerId(),source.getTransformerId())){
			
				exportTransformerContentTypeEntryEntityAffectedObj = etctee;
				break;				
			}	
			
		}
		
		if(exportTransformerContentTypeEntryEntityAffectedObj == null){
			
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_SOURCE_OBJECT_NOT_FOUND_FOR_EXPORT_TRANSFORMER_MAPPING_SEQ,
					"Source data not found while sequencing export transformer mappings");
		}
		
		// Same positioning scheme as the import resequencing: counter starts at 1 and advances
		// once for each row other than the source, plus once at the target. For example, A1 B2 C3
		// D4 with A moved AFTER C becomes B1 C2 A3 D4.
		int counter = 1;
		ExportTransformerContentTypeEntryEntity exportTransformerContentTypeEntryEntity = null;
				
		if(exportTransformerContentTypeEntryEntityAffectedObj != null){
			
			for(int i = 0; i < exportTransformerContentTypeEntryEntityList.size(); i++){
				
				exportTransformerContentTypeEntryEntity = exportTransformerContentTypeEntryEntityList.get(i);
				
				//skip the source mapping itself, it is placed relative to the target
				if((StringUtils.equalsIgnoreCase(source.getContentType(),exportTransformerContentTypeEntryEntity.getContentType()) && 
						StringUtils.equalsIgnoreCase(source.getTransformerId(),exportTransformerContentTypeEntryEntity.getTransformerId()))){
						
						continue;
				}else if(relativePosition.getValue() == SequencePosition.BEFORE.getValue()){
					
					if(StringUtils.equalsIgnoreCase(exportTransformerContentTypeEntryEntity.getContentType(),target.getContentType()) && 
							StringUtils.equalsIgnoreCase(exportTransformerContentTypeEntryEntity.getTransformerId(),target.getTransformerId())){

						//only mark the source as changed if its sequence number actually differs
							if(exportTransformerContentTypeEntryEntityAffectedObj.getSequenceNumber() != counter){
								
								exportTransformerContentTypeEntryEntityAffectedObj.setSequenceNumber(counter);
								exportTransformerContentTypeEntryEntityListUpdated.add(exportTransformerContentTypeEntryEntityAffectedObj);								
							}
							counter++;
							
						if(exportTransformerContentTypeEntryEntity.getSequenceNumber() != counter){
								
								exportTransformerContentTypeEntryEntity.setSequenceNumber(counter);
								exportTransformerContentTypeEntryEntityListUpdated.add(exportTransformerContentTypeEntryEntity);								
							}
					} else {
						
						if(exportTransformerContentTypeEntryEntity.getSequenceNumber() != counter){
							
							exportTransformerContentTypeEntryEntity.setSequenceNumber(counter);
							exportTransformerContentTypeEntryEntityListUpdated.add(exportTransformerContentTypeEntryEntity);							
						}
					}
					
				}else if(relativePosition.getValue() == SequencePosition.AFTER.getValue()){
					
					exportTransformerContentTypeEntryEntity = exportTransformerContentTypeEntryEntityList.get(i);
								
					// AFTER branch: at the target, the target keeps counter and the source takes
					// the next position, so the source lands immediately behind it.
					if(StringUtils.equalsIgnoreCase(exportTransformerContentTypeEntryEntity.getContentType(),target.getContentType()) && 
							StringUtils.equalsIgnoreCase(exportTransformerContentTypeEntryEntity.getTransformerId(),target.getTransformerId())){
						
						if(exportTransformerContentTypeEntryEntity.getSequenceNumber() != counter){
							
							exportTransformerContentTypeEntryEntity.setSequenceNumber(counter);
							exportTransformerContentTypeEntryEntityListUpdated.add(exportTransformerContentTypeEntryEntity);								
						}
						counter++;
						
						if(exportTransformerContentTypeEntryEntityAffectedObj.getSequenceNumber() != counter){
							
							exportTransformerContentTypeEntryEntityAffectedObj.setSequenceNumber(counter);
							exportTransformerContentTypeEntryEntityListUpdated.add(exportTransformerContentTypeEntryEntityAffectedObj);								
						}
						
					}else{
						
						if(exportTransformerContentTypeEntryEntity.getSequenceNumber() != counter){
							
							exportTransformerContentTypeEntryEntity.setSequenceNumber(counter);
							exportTransformerContentTypeEntryEntityListUpdated.add(exportTransformerContentTypeEntryEntity);							
						}
					}
				}
				
				//advance the position for every mapping other than the source
				counter++;
				
			}
		}

		// Counts the target as found only when a row other than the source matches it, with both
		// fields compared case-insensitively.
		boolean targetFound = false;
		for(ExportTransformerContentTypeEntryEntity etctee : exportTransformerContentTypeEntryEntityList){
			if(StringUtils.equalsIgnoreCase(etctee.getContentType(),target.getContentType()) && StringUtils.equalsIgnoreCase(etctee.getTransformerId(),target.getTransformerId())
					&& !(StringUtils.equalsIgnoreCase(source.getContentType(),etctee.getContentType()) && StringUtils.equalsIgnoreCase(source.getTransformerId(),etctee.getTransformerId()))){
				targetFound = true;
			}
		}

		// As with the import version, an empty change list is reported as target not found,
		// including a move that changes no numbers.
		if(exportTransformerContentTypeEntryEntityListUpdated == null || exportTransformerContentTypeEntryEntityListUpdated.size() == 0 || !targetFound){
			
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_DESTINATION_OBJECT_NOT_FOUND_FOR_EXPORT_TRANSFORMER_MAPPING_SEQ,
					"Target data not found while sequencing export transformer mappings");
		}
		
		log.debug("Changing sequence related to the export transformer content type mapping of content type : " + source.getContentType());

		try {
			
			if(exportTransformerContentTypeEntryEntityListUpdated != null || exportTransformerContentTypeEntryEntityListUpdated.size() != 0){
				
				// Sends only the changed rows, which are detached after the earlier clear, to the
				// batch update; no flush is issued here.
				HibernateUtil.batchUpdateEntities(exportTransformerContentTypeEntryEntityListUpdated, hibernateSession);
			}

		} catch(BaseTeamsException bte){
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_UPDATE_EXPORT_TRANSFORMER,
					"Error updating sequencing details for content type in export transformer content type mappings : " +
					source.getContentType(), bte);
		}
		
		log.trace("<<updateExportTransformerMappingSequence()");
		
		return result;
	}
}
