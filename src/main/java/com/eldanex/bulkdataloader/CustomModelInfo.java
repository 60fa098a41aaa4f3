/*
 * Holds the configured model ids and a default model id, and offers static lookups through
 * MetadataServices. loadCustomModel maps each model's legacy id to its identifier string and falls
 * back to a fixed table when retrieval fails. getRequiredFields returns every field of one model
 * looked up by identifier; the caller does its own filtering. getRequiredFieldsBackUp gives the
 * same result by scanning all models.
 */
package com.eldanex.bulkdataloader;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.security.SecuritySession;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CustomModelInfo {
	
	/**
	 * Class level logger. Used to log information, warning, debug, error etc... levels of
	 * information to the logger
	 */
	private static Log log = LogFactory.getLog(LoggerInfo.class);
	
	/**
	 * The custom model ids and the default model id
	 */
	private int[] customModel;
	/**
	 * The only constructor always overwrites this initial value.
	 */
	private int defaultCustomModel = 10;
	
	public CustomModelInfo(int[] customModel, int defaultCustomModel) {
		super();
		this.customModel = customModel;
		this.defaultCustomModel = defaultCustomModel;
	}
	public int[] getCustomModels() {
		return customModel;
	}
	public void setCustomModel(int[] customModel) {
		this.customModel = customModel;
	}
	public int getDefaultCustomModel() {
		return defaultCustomModel;
	}
	public void setDefaultCustomModel(int defaultCustomModel) {
		this.defaultCustomModel = defaultCustomModel;
	}
	
	/**
	 * Builds a new map on each call, so the caller gets a fresh copy of the current models.
	 */
	protected static Map<Integer,String> loadCustomModel(SecuritySession session) {
		
		Map<Integer,String> customModelsMap = new HashMap<Integer, String>();
		if(log.isInfoEnabled()){
			log.info("Started loadCustomModel...");
		}
		
		try{
			
			MetadataModel[] models = MetadataServices.getInstance().retrieveAllModels(session);
			for(int i=0;i<models.length;i++){
				
				MetadataModel  model  = models[i]; 				
				// If two models share a legacy id, the one returned later replaces the earlier
				// entry.
				customModelsMap.put(model.getLegacyId(), model.getId().toString());
				
				if(log.isDebugEnabled()){	
					log.debug("Model Legacy Id :" +model.getLegacyId()+" ; Name:"+model.getName()+" Model_ID:"+model.getId().toString()+" no of fields:"+model.getAllMetadataFields().length);
				}
			}
		}catch(Exception e){
			// On any failure the four fixed entries are added to whatever was already put in the
			// map, replacing any entries with the same keys.
			log.error("Exception occurs while loading models so system loading default model...");
			customModelsMap.put(1, "ELDANEX.MODEL.DEFAULT");
			customModelsMap.put(10, "ELDANEX.MODEL.PROJECT");
			customModelsMap.put(11, "ELDANEX.MODEL.PARTICIPANT");
			customModelsMap.put(13, "ELDANEX.MODEL.COMMENTS");
		}
		if(log.isDebugEnabled()){
			log.debug("End loadCustomModel()l with customModelsMap Size : "+customModelsMap.size());
		}
		return customModelsMap;
	}

	/**
	 * Returns all fields of the model, or null when the lookup finds no model or throws, so
	 * callers must be ready for null.
	 */
	protected static MetadataField[] getRequiredFields(String modelId, SecuritySession session){
		
		MetadataField[] fieldsToSave = null;
		if(log.isInfoEnabled()){
			log.info("Started getRequiredFields modelId :"+modelId+"...");
		}
		
		try{
			MetadataModel model = MetadataServices.getInstance().retrieveModelById(new TeamsIdentifier(modelId), session);
			if(model !=null ){
				if(log.isDebugEnabled()){	
					log.debug("getRequiredFields Model legacy id :" +model.getLegacyId()+"; Name:"+model.getName()+" Id:"+model.getId().toString()+" no of fields:"+model.getAllMetadataFields().length);
				}
				fieldsToSave = model.getAllMetadataFields();
				if(log.isDebugEnabled()){
					log.debug("Fields size : "+fieldsToSave.length );
				}
			}
			
		}catch(Exception e){
			log.error("Exception occurs while loading fields for modelId :"+modelId);			
		}
		if(log.isDebugEnabled()){
			log.debug("End getRequiredFields():: length of fieldsToSave :"+ (fieldsToSave != null ? fieldsToSave.length : 0) );
		}
		
		return fieldsToSave;
	}
	
	/**
	 * Compares identifier strings without regard to case and keeps the last matching model; it
	 * returns null when none match or the retrieval throws.
	 */
	protected static MetadataField[] getRequiredFieldsBackUp(String modelId, SecuritySession session) {

		MetadataField[] fieldsToSave = null;

		if (log.isInfoEnabled()) {
			log.info("Started getRequiredFields modelId :" + modelId + "...");
		}

		try {
			
			MetadataModel[] models = MetadataServices.getInstance().retrieveAllModels(session);
			for (int i = 0; i < models.length; i++) {

				MetadataModel model = models[i];
				if(model != null && model.getId().toString().equalsIgnoreCase(modelId)){
					
					if (log.isDebugEnabled()) {
						log.debug("getRequiredFields Model legacy id :" + model.getLegacyId()+ "; Name:" + model.getName() + " Id:" + model.getId().toString() + " no of fields:" + model.getAllMetadataFields().length);
					}
					fieldsToSave = model.getAllMetadataFields();
					if (log.isDebugEnabled()) {
						log.debug("Fields size : " + fieldsToSave.length);
					}
				}
			}

		} catch (Exception e) {
			log.error("Exception occurs while loading fields for modelId :"+ modelId);
		}
		if (log.isDebugEnabled()) {
			log.debug("End getRequiredFields()");
		}

		return fieldsToSave;
	}

}
