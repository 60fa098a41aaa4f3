/*
 * Builds a list of generated Asset records and writes them as one bulk-import XML file through
 * AssetXmlWriter. The public entry point unpacks a DataLoaderXml into the private worker, which
 * settles the security policy ids and model ids, loads the legacy-id-to-model map into the static
 * customModelsMap, works out the output file and how many records to make, and then loops once per
 * record. Each pass sets the content path (unless metadata only), a random set of distinct
 * security policies, a random model, and filler values for the model's fields, using
 * RandomSentence for text and CustomModelInfo for models and fields.
 */
package com.eldanex.bulkdataloader;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.links.Link;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.xml.asset.AssetXmlWriter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class writes the XML file for bulk import of assets.
 */
public class BulkImportXMLWriter {
	
	/**
	 * Class level logger. Used to log information, warning, debug, error etc... levels of
	 * information to the logger
	 */
	private static final Log log = LogFactory.getLog(BulkImportXMLWriter.class);
	public static enum XmlVersion {
		V1, V2
	}
	
	/**
	 * Maps a legacy model id to the model identifier string used in TeamsIdentifier; it is shared
	 * by every call and replaced as a whole by the worker before its record loop reads it.
	 */
	private static Map<Integer, String> customModelsMap = new HashMap<Integer, String>();

	/**
	 * Creates and initiates a BulkImportXMLWriter
	 * @param dataLoader
	 * @param session
	 * @throws BaseTeamsException
	 * this method writes the xml for bulk import
	 */
	 public static void writeBulkAssetsXmlForImport(DataLoaderXml dataLoader, SecuritySession session)  throws BaseTeamsException  
	 {

		// The arguments must stay in this order, because the worker takes them by position and
		// several neighbouring parameters share the type String or int.
		writeBulkAssetsXmlForImport( 
				dataLoader.getFileList() , 
				dataLoader.getSecurityPolicyInfoObj() , 
				dataLoader.getCustomModelInfoObj() ,  
				dataLoader.getNumberofRecords() , 
				dataLoader.getCommitIntervals(),
				dataLoader.getAllowDublicates() ,
				dataLoader.getNumberOfWordsToPick() , 
				dataLoader.getDataFileNameAndLocation() , 
				dataLoader.getDebugLoggingLevel(),  
				dataLoader.getLogFileLocation() ,
				dataLoader.getLogFileName() , 
				dataLoader.getBulkImportFileLocation() , 
				dataLoader.getBulkImportFileName() , 
				dataLoader.getNumberOfSecurityPoliciesToAsset() , 
				dataLoader.isMetadataOnly() , 
				session);
	 }
	
	
	
	/**
	 * Creates the XML file for adding assets into Eldanex. Makes duplicate assets to meet required number of assets
	 * 
	 * @param assets
	 * @param securityInfo
	 * @param modelInfo
	 * @param numberOfRecordsTobeGenerated
	 * @param commitInterval
	 * @param allowDuplicates
	 * @param numberOfWordsToPick
	 * @param dataFileNameLocation
	 * @param debugLoggingLelel
	 * @param logFileLocation
	 * @param logFileName
	 * @param outputFileLocation
	 * @param bulkImportPutFileName
	 * @param numberOfSecurityPoliciesToAsset
	 * @param isMetadataOnly
	 * @param session
	 * @throws BaseTeamsException
	 */
	private static void writeBulkAssetsXmlForImport(File[] assets, 
												    SecurityPolicyInfo securityInfo, 
												    CustomModelInfo modelInfo, 
													int numberOfRecordsTobeGenerated,
													int commitInterval,
													String allowDuplicates,
													int numberOfWordsToPick,
													String dataFileNameLocation,
													String debugLoggingLelel,
													String logFileLocation,
													String logFileName,
													String outputFileLocation,
													String bulkImportPutFileName,
													int numberOfSecurityPoliciesToAsset,
													boolean isMetadataOnly,
													SecuritySession session) throws BaseTeamsException {
		
		// Starts as the number of files found in the folder, or 0 when no file list is given.
		int noOfAssets = assets != null ? assets.length : 0;
		if(log.isInfoEnabled()){
			log.info("Started writeBulkAssetsXmlForImport with total no of assets found :"+noOfAssets);
		}
		
		// Stays null unless all policies have to be fetched below.
		SecurityPolicy[] securityPoliciesObjArray=null;
		Long[] securityPolicies = securityInfo.getSecurityPolicy();
		// An empty configured list falls back to a single default policy id, so the draw below
		// always has at least one id to pick from.
		if(securityPolicies.length == 0){
			securityPolicies = new Long[]{securityInfo.getDefaultSecurityPolicy()};
		}
		
		// When fewer ids are known than each asset should get, every policy visible to the session
		// is fetched and its ids replace the configured ones; for example, with ids {5} and 3
		// wanted per asset, the configured list is dropped.
		if(securityPolicies.length < numberOfSecurityPoliciesToAsset){
			
			securityPoliciesObjArray = SecurityPolicyInfo.retrieveAllSecurityPolicies(session);
			securityPolicies = new Long[securityPoliciesObjArray.length];
			
			int i=0;
			for(SecurityPolicy sp : securityPoliciesObjArray){
				securityPolicies[i++] = sp.getId().asLong();
			}
			
		}
	
		int[] modelIDs = modelInfo.getCustomModels();
		// An empty model list falls back to the default model, so the random model pick below
		// always has an id to choose from.
		if(modelIDs.length == 0){
			modelIDs = new int[]{modelInfo.getDefaultCustomModel()};
			if(log.isInfoEnabled()){
				log.info("As you did not specify the model ids, assets are assaigned to default model.");
			}
		}
		// Keyed by legacy id, which is how modelIDs are looked up in the record loop.
		customModelsMap = CustomModelInfo.loadCustomModel(session);
		  //Create the xml file
		if(log.isInfoEnabled()){
			log.info("Output file location : "+outputFileLocation + "  output file name : "+bulkImportPutFileName);
		}
		
		File xmlFile = new File(outputFileLocation);
		if(xmlFile != null && !(xmlFile.exists()) &&  !xmlFile.mkdirs()){
			 xmlFile.mkdirs();
		}
		
		// If the location is, or has just become, a directory, the file goes inside it under
		// bulkImportPutFileName; otherwise the location itself is used as the file path.
		if(xmlFile != null && xmlFile.exists() && xmlFile.isDirectory()){
			xmlFile = new File(outputFileLocation,bulkImportPutFileName);
		}
		
		getPrettyXMLOutputter();

		boolean makeDuplicate = false;
		int assetFileCount = 0;
		// The check is case-insensitive, so "Yes" and "TRUE" also enable duplicates; a null
		// allowDuplicates throws NullPointerException here.
		if(allowDuplicates.equalsIgnoreCase("yes") || allowDuplicates.equalsIgnoreCase("true") ){
			makeDuplicate = true;
		}
		
		// In metadata-only mode exactly the requested number of records is built and no file is
		// read, so assetFileCount stays 0.
		if(isMetadataOnly){
			noOfAssets = numberOfRecordsTobeGenerated;
		}else{
			// Check nof of assets.
			if(noOfAssets > numberOfRecordsTobeGenerated){
					if(log.isInfoEnabled()){
					log.info("No of assets in specified folder is :"+noOfAssets+" and it exeeds the limit, so it is assigned to <i.e. numberOfRecordsTobeGenerated> :"+numberOfRecordsTobeGenerated);
				}
					noOfAssets = numberOfRecordsTobeGenerated;
			}else if(noOfAssets < numberOfRecordsTobeGenerated){
				// Outside metadata-only mode the file list must be non-null, because its length is
				// read directly here and below.
				noOfAssets = assets.length;
				if(makeDuplicate){
					if(log.isInfoEnabled()){
						log.info("No of assets in specified folder is :"+noOfAssets+" and it do not reach the limit, so it is assigned<i.e. numberOfRecordsTobeGenerated> :"+numberOfRecordsTobeGenerated+" due to allow duplicate enabled.");
					}
					// With duplicates allowed the file list is reused to reach the target; for
					// example, 3 files and a target of 7 give 7 records taken from files
					// 0,1,2,0,1,2,0.
					noOfAssets = numberOfRecordsTobeGenerated;
				}else{
					if(log.isInfoEnabled()){
						log.info("No of assets in specified folder is :"+noOfAssets+" and it do not reach the limit<i.e. numberOfRecordsTobeGenerated> :"+numberOfRecordsTobeGenerated);
					}
				}
			}else{
				if(log.isInfoEnabled()){
					log.info("No of assets in specified folder is :"+noOfAssets+" and it equals to the limit<i.e. numberOfRecordsTobeGenerated> :");
				}
			}
			// Used at the end of each pass to wrap the file index back to 0.
			assetFileCount = assets.length;
		}
		List<Asset> assetList = new ArrayList<Asset>();
		try{
			int i = 0;
			int count = 0;
			
			// Each pass builds and stores one Asset, so the loop runs exactly noOfAssets times.
			while(count < noOfAssets){
				Random random = new Random();
				File asset = null;
				Asset assetRecord  = new Asset(null);
				assetRecord.setDateImported(new Date());
				assetRecord.setLatestVersion(true);
				if(!isMetadataOnly){
					// Index i only wraps when duplicates are on; without them noOfAssets is at
					// most assets.length, so i stays in range.
					asset = assets[i];
					if(log.isInfoEnabled()){
						log.info("Included asset [" + i + "] is : " + asset.getAbsolutePath());
					}					
					//Set contentInfo
					AssetContentInfo contentInfo = new AssetContentInfo();
					ContentInfo masterContent = new ContentInfo();
					masterContent.setContentPath(asset.getAbsolutePath());
					contentInfo.setMasterContent(masterContent);
					assetRecord.setAssetContentInfo(contentInfo);
					assetRecord.setName(asset.getName());
					
				}
				
				// Resolve the data file used for random sentences
				File dataFile = null;
				String dataFileStr = null;
				String sentence = null;
				boolean randomSentenceFlag = false;
				if(dataFileNameLocation != null){
					dataFile = new File(dataFileNameLocation);
				}
				
				if(log.isDebugEnabled()){
					log.debug("Specified DataFile is :"+dataFile+" numberOfWordsToPick is :"+numberOfWordsToPick);
				}
				// When no data file location was given, dataFile is still null and is reported as invalid.
				if(dataFile != null && dataFile.exists() && dataFile.isFile()){
					// Only a real, existing file sets dataFileStr; otherwise it stays null and
					// that null is what the field loop passes on to RandomSentence.
					dataFileStr = dataFile.getAbsolutePath();
					randomSentenceFlag =  true;
					sentence = RandomSentence.getRandomSentence(dataFileStr, numberOfWordsToPick);
				}else{
					log.error("Specified DataFile path is invalid.");
				}
				
				// Set Security Policies
				int randamResult = 1;
				ArrayList<SecurityPolicy> securityPolicyList = new ArrayList<SecurityPolicy>();
				
				// Draws policies at random until the wanted number of distinct ones is collected.
				// The wanted number is capped at the number of distinct ids, and nothing is drawn
				// when the required number is 0 or less.
				if(securityPolicies.length >= numberOfSecurityPoliciesToAsset ){
					// Pick random policies until the required number of distinct ones is reached
					int j=0;
					int length = securityPolicies != null ? securityPolicies.length : 0;
					// Duplicate ids count once, so the loop can finish even when the array repeats
					// ids; for example, ids {4,4,9} with 3 wanted give required = 2.
					int required = Math.min(numberOfSecurityPoliciesToAsset, new HashSet<Long>(Arrays.asList(securityPolicies)).size());
					
					while(securityPolicyList.size() < required){
						
						// The index is drawn over the whole array, so an id listed twice is picked
						// twice as often.
						randamResult = (int)(length != 0 ? securityPolicies[random.nextInt(length)].longValue() : 1);
						
						if(log.isDebugEnabled()){
							log.debug("Security policies randam result :"+randamResult);
						}						
						
						SecurityPolicy sp = new SecurityPolicy(new TeamsNumberIdentifier(new Long(randamResult)));
						// A draw already in the list is dropped and the loop draws again until
						// required distinct policies are collected.
						if(!securityPolicyList.contains(sp)){
							securityPolicyList.add(sp);
						}					
						
						// Policies are attached to the asset only here, once the list reaches the
						// required size.
						if(securityPolicyList.size() == required){
							assetRecord.setSecurityPolicies(securityPolicyList.toArray(new SecurityPolicy[]{}));
							break;
						}
						j++;
						
					}
					
				}else{
					
					// Reached when even the fetched list has fewer ids than wanted, so the asset
					// gets every policy the session can see.
					SecurityPolicy[] securityPolicyArray = SecurityPolicyInfo.retrieveAllSecurityPolicies(session);					
					assetRecord.setSecurityPolicies(securityPolicyArray);					
				}
				
				// Set the Model IDs				
			    int length = modelIDs != null ? modelIDs.length : 0;
				// A random configured legacy id is turned into a model identifier through the map;
				// an id with no entry falls back to the default model's entry.
				int modelId = length != 0 ?  modelIDs[random.nextInt(length)] : 1;
				String modelStr = customModelsMap.get(modelId);
				if(modelStr == null){
					modelStr = customModelsMap.get(modelInfo.getDefaultCustomModel());
				}
				if(log.isDebugEnabled()){
					log.debug("Model ID randam result :"+modelStr);
				}
				
				//Create model instance
				assetRecord.setMetadataModelId(new TeamsIdentifier(modelStr));
				// Both the identifier string and the legacy number are stored on the asset.
				assetRecord.setLegacyModelId(modelId);
				
				// The corrected value is kept in the parameter, so later records use the default
				// without logging this error again.
				if(numberOfWordsToPick <= 0){
					log.error("You specified numberOfWordsToPick as "+numberOfWordsToPick+", so system is considering default minimal value as 3.");
					numberOfWordsToPick = DataLoaderConstants.DEFAULT_NUMBER_TO_PICK;
				}
				
				MetadataCollection metadata = new MetadataCollection();
					
				// Load fields based on model ID
				MetadataField[] fields =  CustomModelInfo.getRequiredFields(modelStr,session);
				// From here on, length is the exclusive upper bound for the random numbers given
				// to numeric fields.
				length = DataLoaderConstants.RANDOM_SEARCH_LENGTH;			
				
				for(int ite=0;ite<fields.length;ite++){
					
					MetadataField field =  fields[ite];
					// Only fields that are enabled, displayable and editable are filled; null
					// entries in the array are skipped.
					if(field == null || !field.isEnabled() || !field.isDisplayable() || !field.isEditable()){
						continue;
					}
					// Of those, only required or searchable plain fields that are not domained and
					// not in a cascading group get a value.
					if(field.isRequired() || field.isSearchable()){
						if(field.isField() && !field.isDomained()){
							if(field.getCascadingGroupId() != null && !field.getCascadingGroupId().asString().equals("")){
								continue;
							}			
							String type =  field.getDataType();
							int dataLength =field.getDataLength();
							if(log.isDebugEnabled()){
								log.debug("Field name is :"+field.getName()+" type :"+field.getDataType()+" length "+dataLength);
							}
							
							if("CHAR".equals(type)){
								sentence = RandomSentence.getRandomSentence(dataFileStr, numberOfWordsToPick);
								// Text longer than the field is cut to its data length; for
								// example, "alpha beta gamma" with length 10 becomes "alpha beta".
								if(sentence.length() > dataLength){										
									dataLength =  field.getDataLength();
									sentence = sentence.substring(0, dataLength );
									field.setValue(sentence);
								}else{
									field.setValue(sentence);
								}
								if(log.isDebugEnabled()){
									log.debug("Assigned sentence for String Field "+field.getName()+" is :"+ sentence+"length is :"+sentence.length());
								}
							}else if("DATE".equals(type)){
								// Dates are the current day in month/day/year form, with no time
								// part.
								SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
								String dateString = formatter.format(new Date());
								field.setValue(dateString);	
								if(log.isDebugEnabled()){
									log.debug("Assigned sentence for String Field "+field.getName()+" is :"+ sentence);
								}
							}else if("NUMBER".equals(type) || "INTEGER".equals(type) || "FLOAT".equals(type) || "LONG".equals(type)){
								// Numbers are drawn from 0 up to RANDOM_SEARCH_LENGTH minus one;
								// when the digits exceed a positive data length, only the leading
								// digits are kept, so 12345 with length 3 gives "123".
								sentence = String.valueOf(random.nextInt(length));
								if(sentence.length() > dataLength && dataLength > 0){	
									dataLength =  field.getDataLength();
									sentence = sentence.substring(0, dataLength );
									field.setValue(sentence);
								}else{
									field.setValue(sentence);
								}
								if(log.isDebugEnabled()){
									log.debug("Assigned sentence for String Field "+field.getName()+" is :"+ sentence+"length is :"+sentence.length());
								}
							}else if(field.isDomained()){
								sentence = RandomSentence.getRandomSentence(dataFileStr, numberOfWordsToPick);
								if(sentence.length() > dataLength){									
									dataLength =  field.getDataLength();									
									field.setValue(sentence);
								}else{
									field.setValue(sentence);
								}
							} 
							
							// The field object returned for the model is itself added, carrying
							// the value just set.
							metadata.addMetadataElement(field);							
						}					
					}
				}
				
				assetRecord.setMetadata(metadata);
				assetList.add(assetRecord);							
				
				count++;
				i++;
				// When the last file has been used and duplicates are on, the index goes back to
				// the first file.
				if(i == assetFileCount && makeDuplicate && !isMetadataOnly){
					if(log.isDebugEnabled()){
						log.debug("Repeating same assets to make duplicates to reach target.");
					}
					i = 0;
				}
			}
			
			if(log.isInfoEnabled()){
				log.info("Writing XML File to [" + xmlFile.getAbsolutePath() + "]...");
			}
			
			List<Link> linkList = new ArrayList<Link>();
			ExportConstants.EXPORT_OUTPUT_MODE outputMode = ExportConstants.EXPORT_OUTPUT_MODE.BOTH;
			// No links are written, the output mode is BOTH, and the fixed text "No comments" is
			// passed with the asset list.
			AssetXmlWriter.writeAssetXmlForExport(assetList, linkList, outputMode, xmlFile, "No comments");
				
			if(log.isInfoEnabled()){
				log.info("Writing XML File complete...");
			}			
		}
		
		catch(Exception e){
			// Any failure while building records or writing the file leaves as an unchecked
			// RuntimeException that wraps the cause, not as BaseTeamsException.
			throw new RuntimeException(e);
		}
		
		log.trace("End writeBulkAssetsXmlForImport.");
	}
	
	
	/**
	 * Returns a JDOM outputter set to the indented pretty format.
	 */
	private static XMLOutputter getPrettyXMLOutputter() {
		
		return new XMLOutputter(Format.getPrettyFormat());
	}
	
	/**
	 * Joins the ids with commas; for example, [3, 7] first becomes "3,7," and the trailing comma
	 * is then removed, giving "3,7".
	 */
	private static String getStringContentOFIDList(List<Integer> listOfAssetIDs){
		
		StringBuffer result = new StringBuffer();
		if (log.isInfoEnabled()) {
			log.info("Started getStringContentOFIDList size of listOfAssetIDs is : "+listOfAssetIDs.size());
		}
		for(Integer value : listOfAssetIDs){
			result.append(value+",");
		}
		
		// An empty list gives an empty string, and a single one-digit id such as 5 becomes "5"
		// after its comma is removed.
		if(result.length() > 1){
			result.deleteCharAt(result.length() - 1);
		}
		if (log.isInfoEnabled()) {
			log.info("End getStringContentOFIDList result string is : "+result.toString());
		}
		return result.toString();
	}
}
