package com.eldanex.server.rulesengine.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.AssetMetadataRequest;
import com.eldanex.asset.metadata.services.AssetMetadataServices;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.services.ContainerServices;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.rulesengine.RuleAsset;
import com.eldanex.rulesengine.RuleCategory;
import com.eldanex.rulesengine.RuleContainer;
import com.eldanex.rulesengine.RuleTabularField;
import com.eldanex.security.SecuritySession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides the methods that are to be used by the task
 * implementation classes in parsing and preparing the objects to be inserted
 * into the working memory for the EldanexRuleEngineService.
 */
public class ValidateRuleTaskHelper {
	private static final Log log = LogFactory
			.getLog(ValidateRuleTaskHelper.class);
	/**
	 * This method helps in parsing the input container and subsequently the
	 * assets in that container to give out the list of RuleAssets that are to
	 * be inserted into the working memory for the rule engine. It stores
	 * both the scalar values and the tabular field values in each category for
	 * each asset, in the corresponding RuleCategory of the RuleAsset.
	 * 
	 * @param container
	 *            : The container containing the assets, for which the batch is
	 *            to be validated using rules.
	 * @param securitySession
	 * @return : A list of RuleAsset objects, one RuleAsset for each asset in
	 *         the container.
	 * @throws BaseTeamsException
	 */

	public ArrayList<RuleAsset> parse(Container container,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>Begin parse()");

		//to get the list of assets in the given container
		ArrayList<Asset> assets = getAssets(container, new ArrayList<Asset>(),
				securitySession);
		log.info("NumberofAssets.::" + assets.size());
		ArrayList<RuleAsset> ruleAssets = new ArrayList<RuleAsset>();

		for (Asset asset : assets) {

			//to create Rule asset from model and store it in the arraylist of RuleAsset
			ruleAssets.add(getRuleAsset(asset, securitySession));

		}

		log.trace("<< parse()");
		return ruleAssets;

	}

	/**
	 * This method retrieves the child assets of the specified container and
	 * adds them to the supplied list.
	 * 
	 * @param container
	 *            : The container to be parsed.
	 * @param assetList
	 *            : An arraylist to store the retrieved assets
	 * @param securitySession
	 * @return : The supplied list, with the child assets of the container added.
	 * @throws BaseTeamsException
	 */
	private ArrayList<Asset> getAssets(Container container,
			ArrayList<Asset> assetList, SecuritySession securitySession)
			throws BaseTeamsException {

		log.trace(">>Begin getAssets()");

		try {
			// Offset 0 and -1 as the count are passed to fetch the child assets; the empty-list
			// case only skips the info log.
			List<Asset> childAssets = ContainerServices.getInstance()
					.getChildAssets(container.getContainerId(), 0, -1,
							new AssetDataLoadRequest(), securitySession);


			if (childAssets.size() > 0) {
				log.info("Got ChildAssets successfully for the container="
						+ container.getName());
			}

			// Appends to the caller's list rather than replacing it; callers pass a new list
			// for each container.
			assetList.addAll(childAssets);

		} catch (Exception e) {
			log.error(e.getMessage());

			// Every failure, including a null container, surfaces as this one exception with the
			// cause attached.
			throw new BaseTeamsException(
					"message.error.ruleengine.cannot-get-container-assets",
					"Unable to parse the container assets ", e);
		}
		log.trace("<< getAssets()");
		return assetList;
	}

	/**
	 * This method retrieves the RuleAsset object corresponding to the supplied
	 * Asset object, which represents an eldanex asset.
	 * 
	 * @param asset
	 *            : The asset for which the RuleAsset is to be created.
	 * @param securitySession
	 * @return : The RuleAsset object corresponding to the supplied asset.
	 * @throws BaseTeamsException
	 */

	private RuleAsset getRuleAsset(Asset asset, SecuritySession securitySession)
			throws BaseTeamsException {
		RuleAsset ruleAsset = null;
		try {

			AssetIdentifier[] assetIds = new AssetIdentifier[] { asset
					.getAssetId() };
			/**get MetadataModel using AssetMetadataServices.retrieveModelMetaDataForAssets()*/
			log.info("Getting the model ");
			// The model is requested for a single asset id, so only the first entry is read.
			MetadataModel[] models = AssetMetadataServices.getInstance()
					.retrieveModelMetadataForAssets(assetIds, null,
							securitySession);
			MetadataModel model = models[0];

			// A null model is turned into an exception so it is reported through the common
			// conversion error below.
			if (model == null) {
				throw new Exception("Error getting the model from the asset");
			}

			MetadataCategory[] categories = model.getCategories();

			//get RuleCategorys from MetadataCategory
			ArrayList<MetadataCategory> categoryList = new ArrayList<MetadataCategory>(
					Arrays.asList(categories));
			ArrayList<RuleCategory> ruleCategoryList = getRuleCategorys(categoryList);

			//create RuleAsset from Asset
			ruleAsset = new RuleAsset(asset.getAssetId().toString(),
					asset.getName());
			// The model id is read straight from the asset, not from the retrieved model.
			ruleAsset.setModelId(asset.getMetadataModelId().toString());

			//add RuleCategorys to RuleAsset
			for (int index = 0; index < ruleCategoryList.size(); index++) {
				/**
				 * Set RuleCategorys to the RuleAsset from RuleCategory List
				 * using addRuleCategory().
				 */
				ruleAsset.addRuleCategory(ruleCategoryList.get(index).getName(),
						ruleCategoryList.get(index));
			}

		} catch (Exception e) {
			log.error(e.getMessage());

			// The cause is not attached here, so only the logged message keeps the original error
			// text.
			throw new BaseTeamsException(
					"message.error.ruleengine.cannot-get-ruleasset-asset",
					"Unable to convert to ruleasset for the asset ::"
							+ asset.getAssetId().asString());

		}
		return ruleAsset;
	}

	/**
	 * This method helps in parsing the input container and subsequently the
	 * assets in that container to give out the RuleContainer that is to be
	 * inserted into the working memory for the rule engine. It stores
	 * both the scalar values and the tabular field values in each category for
	 * each asset, present in the container, in the corresponding RuleCategory
	 * of the corresponding RuleAsset in the RuleContainer.
	 * 
	 * @param container
	 *            : The container for to be validated using rules.
	 * @param securitySession
	 * @return : A RuleContainer object, with the RuleAssets populated.
	 * @throws BaseTeamsException
	 */

	public RuleContainer parseContainer(Container container,
			SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>Begin parseContainer()");

		RuleContainer ruleContainer = null;

		// A null container, as returned by getContainer when nothing matches, gives a null
		// RuleContainer instead of an exception.
		if (container != null) {
			//to get the list of assets for the given container
			ArrayList<Asset> assets = getAssets(container, new ArrayList<Asset>(),
					securitySession);
			log.info("NumberofAssets.::" + assets.size());

			//create rulecontainer from container and its id
			ruleContainer = new RuleContainer(container.getContainerId()
					.toString(), container.getName());

			for (Asset asset : assets) {

				//to get RuleAsset from asset
				RuleAsset ruleAsset = getRuleAsset(asset, securitySession);
				// Assets are keyed by name, so two assets with the same name in one container
				// leave only the later one.
				ruleContainer.addRuleAsset(ruleAsset.getName(), ruleAsset);
			}

		}

		log.trace("<< parseContainer()");
		return ruleContainer;

	}

	/**
	 * This method helps in parsing the input container and subsequently the
	 * assets in that container to give out the RuleContainer that is to be
	 * inserted into the working memory for the rule engine. It stores
	 * both the scalar values and the tabular field values in each category for
	 * each asset, present in the container, in the corresponding RuleCategory
	 * of the corresponding RuleAsset in the RuleContainer.
	 * 
	 * @param containerId
	 *            : The id of the container to be validated using rules.
	 * @param securitySession
	 * @return : A RuleContainer object, with the RuleAssets populated.
	 * @throws BaseTeamsException
	 */

	public RuleContainer parseContainer(String containerId,
			SecuritySession securitySession) throws BaseTeamsException {

		//to get the container using containerId
		Container container = getContainer(containerId, securitySession);

		//to get the rulecontainer for the container passed
		RuleContainer ruleContainer = parseContainer(container,
				securitySession);

		return ruleContainer;

	}

	/**
	 * This method helps in parsing the input list of assets to give out the
	 * list of RuleAssets that are to be inserted into the working memory for
	 * the rule engine. It stores both the scalar values and the tabular
	 * field values in each category for each asset, in the corresponding
	 * RuleCategory of the RuleAsset.
	 * 
	 * @param assetIds
	 *            : The array of asset Ids for which the Rule Assets are to be
	 *            generated.
	 * @param securitySession
	 * @return : A list of RuleAsset objects, one RuleAsset for each specified
	 *         asset.
	 * @throws BaseTeamsException
	 */

	public ArrayList<RuleAsset> parseAssets(String[] assetIds,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>Begin parseAssets()");

		ArrayList<RuleAsset> ruleAssets = new ArrayList<RuleAsset>();
		// Every id is wrapped before the lookup; a null assetIds array fails here with a
		// NullPointerException outside the try block.
		AssetIdentifier assetIdentifiers[] = new AssetIdentifier[assetIds.length];
		for(int i=0; i<assetIds.length; i++){
			assetIdentifiers[i] = new AssetIdentifier(assetIds[i]);
		}
		try {
			RetrieveAssetsCriteria retrieveAssetsCriteria = new RetrieveAssetsCriteria(
					assetIdentifiers);
			AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
			Asset[] assets = AssetServices.getInstance().retrieveAssets(
					retrieveAssetsCriteria, assetDataLoadRequest,
					securitySession);
			//to get the list of assets for the given assetIds
			log.info("NumberofAssets.::" + assets.length);

			// One RuleAsset per returned asset, in the order the service returns them, which may
			// differ from the requested ids.
			for (int index = 0; index < assets.length; index++) {
				//to get RuleAsset from the each of the assets in the array
				ruleAssets.add(getRuleAsset(assets[index], securitySession));
			}
			

		} catch (Exception e) {
			log.error(e.getMessage());
			throw new BaseTeamsException(
					"message.error.ruleengine.cannot-parse-assets",
					"Unable to parse the assets ", e);

		}

		log.trace("<< parseAssets()");
		return ruleAssets;
	}

	/**
	 * This method helps in parsing the metadata category list and returns the list of
	 * Rulecategory objects. 
	 * @param metadataCategories : The metadata categories of which we need the Rulecategory
	 * @return : The list of RuleCategory objects corresponding to the metadata categories
	 * 			 list.
	 **/
	public ArrayList<RuleCategory> getRuleCategorys(
			ArrayList<MetadataCategory> metadataCategories){
		
		ArrayList<RuleCategory> ruleCategoryList = new  ArrayList<RuleCategory>();
		// Each metadata category becomes one RuleCategory, even one with no elements.
		for(MetadataCategory metadataCategory : metadataCategories){
			
			Iterator fieldIterator = metadataCategory.getMetadataElementIterator();
			RuleCategory ruleCategory = new RuleCategory(metadataCategory.getId().toString(), metadataCategory.getName());
			while (fieldIterator.hasNext()) {
				
				MetadataElement metadataElement = (MetadataElement) fieldIterator.next();

				// process scalar field
				if (!metadataElement.isTabular() && metadataElement instanceof MetadataField) {
					
					MetadataField metadataField = (MetadataField) metadataElement;
					MetadataValue metaDataValue = metadataField.getValue();
					String dataValue=null;
					if(metaDataValue!=null && metaDataValue.getValue()!=null){
						 dataValue = metaDataValue.getStringValue();
					}
					String columnName = metadataField.getColumnName();
					ruleCategory.addScalarField(columnName, dataValue);
				}else if( metadataElement instanceof MetadataTable){//it is possible to get a grid type to give table fields
						//process tabular element
						MetadataTable metadataTable = (MetadataTable) metadataElement;
						RuleTabularField ruleTabularField = new RuleTabularField(metadataTable.getId().getTeamsId(), metadataTable.getName());
						MetadataTableField[] metadataTableFieldList = metadataTable.getTableFields();
						for(int i=0; i < metadataTableFieldList.length; i++){
							MetadataTableField metadataTableField = metadataTableFieldList[i];
							for(int row=0; row < metadataTableField.getRowCount(); row++){
								MetadataValue metadataValue = metadataTableField.getValueAt(row);
								String stringValue = null;
								// Unlike the scalar branch, a null MetadataValue cell here throws
								// a NullPointerException; only a null inner value gives a null
								// string.
								if(metadataValue.getValue() != null){
									stringValue = metadataValue.getStringValue();
								}
								// Cells are keyed by column name and row index, so row 2 of column
								// X is stored as (X, 2).
								ruleTabularField.addTableCellValue(metadataTableField.getColumnName(), row, stringValue);
							}
									
						}
						// Tables are keyed by name within the category, so a repeated table name
						// keeps only the last one.
						ruleCategory.addRuleTabularField(metadataTable.getName(),ruleTabularField);
					}
				}
			ruleCategoryList.add(ruleCategory);	
		}
		
		return ruleCategoryList;
		
	}
	
	/**
	 * This method helps in getting the container object corresponding to the containerId supplied
	 * for which the RuleContainer is to be set up. 
	 * @param containerId : the string containing the ContainerId for which the container is to be
	 * 						retrieved.
	 * @return : the container object corresponding to the supplied containerId.
	 * @throws BaseTeamsException
	 */
	private Container getContainer(String containerId,
			SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>Begin getContainer()");
		Container container = null;
		try {
			//get container using ContainerServices.getContainers()
			List<Container> c_list = new ArrayList<Container>();
			List<AssetIdentifier> id_list = new ArrayList<AssetIdentifier>();
			id_list.add(new AssetIdentifier(containerId));

			AssetDataLoadRequest req = new AssetDataLoadRequest();
			AssetMetadataRequest mdr = new AssetMetadataRequest();
			// Metadata is loaded with the container, so the container name and id are available
			// afterwards.
			req.setLoadMetadata(true);
			req.setMetadataRequest(mdr);

			//to get container and storing it in the list
			c_list = ContainerServices.getInstance().getContainers(id_list, req, securitySession);
			
			// An unknown id returns an empty list and so a null container, which parseContainer
			// treats as nothing to validate.
			if (c_list.size() > 0) {
				log.info("Container retrieved ");
				container=c_list.get(0);
			}

		} catch (Exception e) {
			log.error(e.getMessage());

			throw new BaseTeamsException(
					"message.error.ruleengine.cannot-get-container",
					"Unable to get the container", e);

		}
		log.trace("<< getContainer()");
		return container;
	}

}
