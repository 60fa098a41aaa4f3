package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.storage.StorageContext;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task class that is responsible for retrieving Metadata based on the MetadataModel instances that are supplied.
 * Sorting of tabular data can be requested via a MetadataTableSortRequest, and the metadata can be requested in all locales.
 */
public class RetrieveMetadataBasedOnSuppliedModelsTask extends RetrieveMetadataBasedOnModelTask {
	private static final Log log = LogFactory.getLog(RetrieveMetadataBasedOnSuppliedModelsTask.class);
	private MetadataModel[] _metadataModels;
	
	/**
	 * Simple constructor that takes in the AssetIdentifiers that the RetrieveMetadataBasedOnSuppliedModelsTask should operate against, 
	 * as well as the MetadataModels that define the structure of the metadata. No sort request is made.
	 * 
	 * @param assetIds - AssetIdentifier objects that represent all assets that this task should operate against.
	 * @param metadataModels - Array of MetadataModel objects that define the structure of the metadata that should be retrieved.
	 */
	public RetrieveMetadataBasedOnSuppliedModelsTask(AssetIdentifier[] assetIds, MetadataModel[] metadataModels) {
		// No table sort request is set here, and multilingual loading stays at whatever the
		// superclass defaults to.
		super(assetIds);
		setMetadataModels(metadataModels);
		
	}
	
	/**
	 * Same as the identifier form, but starts from already loaded asset entities.
	 */
	public RetrieveMetadataBasedOnSuppliedModelsTask(AssetEntity[] assets, MetadataModel[] metadataModels) {
		super(assets);
		setMetadataModels(metadataModels);
	}	

	/**
	 * Constructor that additionally takes a sort request for tabular data.
	 * 
	 * @param assetIds - AssetIdentifier objects that represent all assets that this task should operate against.
	 * @param metadataModels - Array of MetadataModel objects that define the structure of the metadata that should be retrieved.
	 * @param tableSortRequest - MetadataTableSortRequest that indicates the sort parameters that should be applied to tabular data within the metadata.
	 */
    public RetrieveMetadataBasedOnSuppliedModelsTask(AssetIdentifier[] assetIds, MetadataModel[] metadataModels, MetadataTableSortRequest tableSortRequest) {
        super(assetIds);
        // The sort request is set before the models, though neither setter reads the other, so the
        // order carries no dependency.
        setTableSortRequest(tableSortRequest);
        setMetadataModels(metadataModels);
    }		
	
	public RetrieveMetadataBasedOnSuppliedModelsTask(AssetEntity[] assets, MetadataModel[] metadataModels, MetadataTableSortRequest tableSortRequest) {
		super(assets);
		setTableSortRequest(tableSortRequest);
		setMetadataModels(metadataModels);
	}		

    /**
     * Only the four-argument constructors set loadMultilingualMetadata; all others keep the
     * superclass default.
     */
    public RetrieveMetadataBasedOnSuppliedModelsTask(AssetEntity[] assets, MetadataModel[] metadataModels, MetadataTableSortRequest tableSortRequest, boolean loadMultilingualMetadata) {
        super(assets);
        setTableSortRequest(tableSortRequest);
        setMetadataModels(metadataModels);
        setLoadMultilingualMetadata(loadMultilingualMetadata);
    }
    
    public RetrieveMetadataBasedOnSuppliedModelsTask(AssetIdentifier[] assetId, MetadataModel[] metadataModels, MetadataTableSortRequest tableSortRequest, boolean loadMultilingualMetadata) {
        super(assetId);
        setTableSortRequest(tableSortRequest);
        setMetadataModels(metadataModels);
        setLoadMultilingualMetadata(loadMultilingualMetadata);
    }    
    
    @Override
    protected void initializeMetadataModels(Map<TeamsIdentifier, MetadataModel> modelEntityMap, StorageContext storageContext) throws BaseTeamsException {
        // Models are keyed by their own id, so two supplied models with the same id leave only the
        // later one in the map. A null array adds nothing and leaves the map as the caller passed
        // it.
        log.debug("Sorting the supplied MetadataModels fields by id.");
        if (null != _metadataModels) {
        	for (MetadataModel metadataModel : _metadataModels) {				
        		TeamsIdentifier teamsIdentifier = metadataModel.getId();
        		// The supplied models are put in as given; no lookup against storage is made here,
        		// so storageContext is unused.
        		modelEntityMap.put(teamsIdentifier, metadataModel);
        	}
        }        
    }
    
    /**
     * The array is stored by reference, so changes the caller makes to it before the task runs are
     * seen by initializeMetadataModels.
     */
    private void setMetadataModels(MetadataModel[] metadataModels) {
        _metadataModels = metadataModels;
        
    }
}
