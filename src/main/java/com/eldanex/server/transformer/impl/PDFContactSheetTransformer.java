/*
 * Builds a PDF contact sheet from exported assets and prepares managed directories for PDF
 * download. On the export path, transformJobContent reads the name, title, stylesheet and
 * preference arguments and checks that the PDF and XSL paths stay inside their base directories.
 * It then loads the user's preference data into the shared userPreferenceDataList, writes each
 * asset's renditions and metadata to XML with JAXB, and passes that XML and the stylesheet to
 * FOPUtility to render the PDF. On the managed-directory path, executeTransformer uses the
 * argument numbers that initialize stored to set the directory's expiration, downloadable flag and
 * content name, then saves it. initialize must run before executeTransformer, because valueMap is
 * only built there.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.util.FOPUtility;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.UpdateManagedDirectoryTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.impl.generated.AssetExport;
import com.eldanex.server.transformer.impl.generated.Assets;
import com.eldanex.server.transformer.impl.generated.ObjectFactory;
import com.eldanex.server.transformer.impl.generated.Property;
import com.eldanex.server.transformer.impl.generated.PropertyValue;
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.user.preference.UserPreferenceData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This will generate contact sheet PDF for all the assets present in the 
 * directory with necessary metadata fields selected according to current user's preference.
 */

public class PDFContactSheetTransformer implements ExportJobTransformer, ManagedDirectoryTranformer{
	
	private static final Log log = LogFactory.getLog(PDFContactSheetTransformer.class);
	private TransformerInfo info = null;
	private Map<Integer, String> valueMap;
	/**
	 * Fixed name of the intermediate XML written into the working directory and then read by
	 * generatePDF.
	 */
	private static final String XML_FILE_NAME = "PDFCSAssetProperties.xml";
	/**
	 * Preference entries loaded by transformJobContent and searched by isPreferedField; the list
	 * is appended to on each call and not cleared in this class, so entries from earlier jobs on
	 * the same instance stay in it.
	 */
	private List<UserPreferenceData> userPreferenceDataList = new ArrayList<UserPreferenceData>();
	
	/**
	 * Forward slash used to build the preview and thumbnail paths in the XML, after backslashes in
	 * the working directory path are replaced with it.
	 */
	public static final String FILE_SEPARATOR = "/";
	/** Name of the pdf */
	private static final String NAME_ARG = "@name";
	/** Title to be displayed at the header */
	private static final String TITLE_ARG = "@title";
	/** Stylesheet file name */
	private static final String STYLESHEET_ARG = "@stylesheet";
	/** View id */
	private static final String PREFERENCE_ARG = "@pref";
	/** Days available */
	private static final String DAYS_AVAILABLE_ARG = "@days";
	

	/**
	 * Keeps the transformer info and rebuilds valueMap from its arguments; if two arguments share
	 * a number, the later one's option wins because HashMap.put replaces the earlier value.
	 */
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap){
		this.info = info;
		valueMap = new HashMap<Integer, String>();
		for(TransformerArgument value: info.getArguments()){
			valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
		}
	}
	
	
	/**
	 * Returns the map built by initialize; it is null until initialize has run.
	 */
	public Map<Integer, String> getValueMap(){
		return valueMap;
	}
	
 
    /**
     * Loads the managed directory, applies the instance's days and name values to it, marks it
     * downloadable and saves it through UpdateManagedDirectoryTask; no PDF is rendered on this
     * path.
     */
    public ManagedDirectoryTransformerResult executeTransformer( TeamsIdentifier managedDirectoryId, TransformerInstance transformerInstance, ServerPluginResources serverPluginResources) throws BaseTeamsException {
    	log.trace(">> PDFContactsheet executeTransformer");
    	ManagedDirectoryTransformerResult namedLocationTransformerResult = new ManagedDirectoryTransformerResult();
    	namedLocationTransformerResult.setManagedDirectoryId(managedDirectoryId);
    	SecuritySession securitySession = serverPluginResources.getSecuritySession();
    	ManagedDirectory managedDirectory = getManagedDirectory(managedDirectoryId,
				securitySession, serverPluginResources.getStorageContext());
    	
    	
    	// This local variable shadows the field; the loop finds which argument numbers carry the
    	// "@days" and "@name" options by exact string match.
    	Map<Integer, String> valueMap = getValueMap();
    	Integer daysAvailableArgNum = null;
    	Integer pdfNameArgNum = null;
	    for( Map.Entry<Integer, String> entry : valueMap.entrySet()){
 		    if(entry.getValue().equals(DAYS_AVAILABLE_ARG))
 			    daysAvailableArgNum = entry.getKey();
 	    	if(entry.getValue().equals(NAME_ARG))
 	    		pdfNameArgNum = entry.getKey();
 	    }
 	    // Defaults: the expiration is left unchanged, and the name "Contact sheet.pdf" is used
 	    // when the instance gives no non-blank name.
 	    String daysAvailable = "";
 		String pdfName = "Contact sheet.pdf";
 		for( TransformerInstanceValue value : transformerInstance.getAttributeValues()){
 		    int argNum = value.getArgumentNumber();
 		    String argValue = value.getValue();
 		    // argNum == daysAvailableArgNum unboxes the Integer, so the null check before it is
 		    // required to avoid a NullPointerException.
 		    if(daysAvailableArgNum != null && argNum == daysAvailableArgNum){
 		    	daysAvailable = argValue;
 		    }
 	    	if(pdfNameArgNum != null && pdfNameArgNum.equals(argNum)){
 	    		if(StringUtils.isNotBlank(argValue))
 	    			pdfName = argValue;
 	    	}
 	    }
 		//Calculating the expirationDate from the current date and the days available
 		if(StringUtils.isNotBlank(daysAvailable) ){
 			// A non-numeric value makes parseInt throw NumberFormatException, which is not caught
 			// here; for example "7" sets the expiration seven days after now, and a negative
 			// number puts it in the past.
 			Integer days = Integer.parseInt(daysAvailable);
	 		Calendar expiration = Calendar.getInstance();
	 		expiration.add(Calendar.DAY_OF_MONTH, days);
	 		managedDirectory.setExpiration(expiration);
 		}
 		managedDirectory.setDownloadable(true);
 		// The result is flagged successful before the directory is saved below.
 		namedLocationTransformerResult.setTransformationSuccessful(true);
 		// The extension is added only when it is missing, and the check is case-sensitive, so
 		// "Sheet.PDF" becomes "Sheet.PDF.pdf".
 		if(!pdfName.endsWith(".pdf"))
 			pdfName += ".pdf";
 		
 		File pdfFile = new File(pdfName);
 		managedDirectory.setContentZipName(pdfName);
 		// None of the changes above are stored until this task executes.
 		UpdateManagedDirectoryTask updateManagedDirectoryTask = new UpdateManagedDirectoryTask(managedDirectory);
 		TaskRequest request = new TaskRequest(serverPluginResources.getStorageContext());
 		updateManagedDirectoryTask.execute(request, securitySession);
 		log.trace("<< PDFContactsheet executeTransformer");
 		return namedLocationTransformerResult;
    }

	/**
	 * get the ManagedDirectory based on the TeamsIdentifier
	 * 
	 * @param managedDirectoryId
	 * @param securitySession
	 * @param storageContext
	 * @return ManagedDirectory
	 * @throws BaseTeamsException
	 */
	private ManagedDirectory getManagedDirectory(TeamsIdentifier managedDirectoryId,
			SecuritySession securitySession, StorageContext storageContext)throws BaseTeamsException {
		RetrieveManagedDirectoryTask retrieveManagedDirectory = new RetrieveManagedDirectoryTask(managedDirectoryId);
 		TaskRequest request = new TaskRequest(storageContext);
 		// The result object is cast without a check and returned as it is.
 		TaskResult taskResult = retrieveManagedDirectory.execute(request, securitySession);
		return (ManagedDirectory)taskResult.getResultObject();
	}

	/**
	 * Renders the contact sheet PDF into workingDir and returns it as the only transformed file;
	 * every failure is raised as BaseTeamsException, so a returned result is always successful.
	 */
	@Override
	public ExportJobTransformationResult transformJobContent(
			List<File> transformedFiles, List<TransformerAssetWrapper> assetList,
			File exportXmlFile, File workingDir,
			List<TransformerArgument> argList,
			ExportList exportList,
			ServerPluginResources resources)
			throws BaseTeamsException {
		
		log.trace(">> Transform job content");
		// These defaults stand when no argument gives a non-blank value for them.
		String pdfName = "Contact Sheet.pdf";
		String pdfTitle = "Contact sheet";
		String styleSheet = "contactsheet.xsl";
		String viewPreferences = "";
		File pdfFile;
		log.debug("Getting the values provided by user input and hidden attributes values from transformer arguments.");
		// Options are matched by substring, and the first matching test wins in the order name,
		// title, stylesheet, preference; an argument with a blank default value is skipped, so the
		// default above stays.
		if(argList!= null){
			for(TransformerArgument paramArg: argList){
				String argOption = paramArg.getArgumentOption();
				String defaultValue = paramArg.getDefaultValue();
				if (StringUtils.isBlank(defaultValue)){
					continue;
				}
				else if (argOption.indexOf(NAME_ARG) > -1) {
					pdfName = defaultValue;					
				}
				else if (argOption.indexOf(TITLE_ARG) > -1) {
					pdfTitle = defaultValue;					
				}
				else if (argOption.indexOf(STYLESHEET_ARG) > -1) {
					styleSheet = defaultValue;					
				} 
				else if (argOption.indexOf(PREFERENCE_ARG) > -1) {
					viewPreferences = defaultValue;					
				}
				
			}
		}
		
		// The result starts unsuccessful and is set successful only after the PDF has been
		// written.
		ExportJobTransformationResult result = new ExportJobTransformationResult(false);
		
		if(!pdfName.endsWith(".pdf"))
 			pdfName += ".pdf";
		// pdfName comes from the arguments, so a name such as "../x.pdf" would resolve outside
		// workingDir; the check below rejects any path whose canonical form is not under that
		// directory.
		pdfFile = new File(workingDir, pdfName);
		if (!isInsideDirectory(workingDir, pdfFile)) {
			throw  new BaseTeamsException(
					ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED,"Unable to resolve the PDF file path");
		}
		
		// for locating .xsl file
		File styleSheetDir = new File(SystemProperty.getTeamsHome()+ File.separator + "data" + File.separator
		+ "contactsheet");
		// The stylesheet argument is appended to the same directory as styleSheetDir, so the check
		// below both requires the file to exist and keeps a name such as "../other.xsl" from
		// leaving that directory.
		String stylesheetPath =  SystemProperty.getTeamsHome()+ File.separator + "data" + File.separator
		+ "contactsheet" + File.separator + styleSheet;		
		
		File styleSheetFile = new File(stylesheetPath);
		if (!styleSheetFile.exists() || !isInsideDirectory(styleSheetDir, styleSheetFile)) {
			throw  new BaseTeamsException(
					ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED,"Unable to resolve the XSL file path");
		}
		else{
			
			//Get the fields with preference passed and add it to the list
			log.debug("Getting preference fields of the passed view and adding to list.");
			// The single preference id is sent as a one-element list, and the returned map is
			// looked up by that same id.
			TeamsIdentifier prefId= new TeamsIdentifier(viewPreferences);
			List<TeamsIdentifier> preferenceIdList = new ArrayList<TeamsIdentifier>();
			preferenceIdList.add(prefId);
			
			Map<TeamsIdentifier, List<UserPreferenceData>> userPreferenceDataMap = null;
			RetrieveUserPreferenceDataTask retrieveUserPreferenceDataTask = new RetrieveUserPreferenceDataTask(resources.getSecuritySession().getUserId(),preferenceIdList);
			TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> taskResult =
			retrieveUserPreferenceDataTask.execute(new TaskRequest(resources.getStorageContext()), resources.getSecuritySession());
			
			// A null task result leaves the map null, and the ternary below then gives an empty
			// list.
			if(taskResult != null) {
				userPreferenceDataMap = taskResult.getResultObject();
			}
			// When the task returns a map, get(prefId) may be null for an unknown preference, and
			// nothing is added in that case.
			List<UserPreferenceData> preferenceDataList = (userPreferenceDataMap!=null)?userPreferenceDataMap.get(prefId):new ArrayList<UserPreferenceData>();		
			if(preferenceDataList != null)
				userPreferenceDataList.addAll(preferenceDataList);
			
			//Generating the xml file and converting it into pdf
			try {
			// The XML is written first because the stylesheet transformation reads it from disk;
			// the XML and the PDF both land in workingDir.
			File assetXML = generateXMLFile(assetList, workingDir, pdfTitle, viewPreferences );
			generatePDF(assetXML, styleSheetFile, pdfFile);
			
			result.setTransformationSuccessful(true);
			result.addTransformedFile(pdfFile);
			}catch(FileNotFoundException e){
				throw new BaseTeamsException( ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED,
						"Unable to generate xml as the xml output path cannot be resolved. ",e);
			} catch(BaseTeamsException e) {
				throw e;
			}
		}
		log.trace("<< Transform job content");
		return result;
	}
	
	/**
	 * Get the values for a scalar field
	 * @param mtValue
	 * @return
	 */
	private String getValueForField(MetadataValue mtValue){
		String value = null;
		if (mtValue.isCascadingDomainValue()) {
			CascadingDomainValue cascadingDomainValue = (CascadingDomainValue) mtValue.getValue();
			Map<Integer, DomainValue> elementValues = cascadingDomainValue.getElementValues();
			List<DomainValue> domainValues = new ArrayList<DomainValue>();
			// Element values are taken in the iteration order of the map; null elements and null
			// display values are skipped, so elements "Europe" and "France" give "Europe,France".
			for (Integer i : elementValues.keySet()) {
			    domainValues.add(elementValues.get(i));
			}
			StringBuilder cascadingString = new StringBuilder();
			for (DomainValue domainValue : domainValues) {
			    if (domainValue != null) {
			        String displayValue = domainValue.getDisplayValue();
			        if (displayValue != null) {
			            cascadingString.append(displayValue);
			            cascadingString.append(",");
			        }
			    }
			}
			// Removes the trailing comma left by the loop. If no element has a non-null display
			// value, the builder is empty and is left as it is.
			if (cascadingString.length() > 0)
				cascadingString.setLength(cascadingString.length() - 1);
			value = cascadingString.toString();
		} else if (mtValue.isDomainValue()) {
			DomainValue dv = (DomainValue) mtValue.getValue();
			value = dv.getDisplayValue();
		}else{
			// Every other value, including a null value, is read through getStringValue; callers
			// in this class turn a null result into an empty string or a skipped field.
			value = mtValue.getStringValue();
		}
		return value;
	}
	
	/**
	 * Get the values for a tabular field
	 * @param metaDataTable
	 * @return
	 */
	private String getValuesForTabularField(MetadataTable metaDataTable){
		// Builds one string that covers every column: each column's row values are joined and
		// terminated, and the columns are concatenated in the order getAllMetadataFields returns
		// them.
		MetadataField[] metadataTableFields = metaDataTable.getAllMetadataFields();
		List<String> tabularCascadingStrings = new ArrayList<String>();
		List<String> tabularDomainStrings = new ArrayList<String>();
		List<String> scalarFieldInTabular = new ArrayList<String>();
		StringBuilder tempString = new StringBuilder();
		String finalValue = "";
		boolean isDomainValue = false;
		boolean isCascadingValue = false;
		boolean isScalar = false;
				
		for(MetadataField metadataTableField: metadataTableFields){								
			// Every field of the table is cast to MetadataTableField, so any other field type
			// would throw ClassCastException.
			MetadataTableField tableField = (MetadataTableField) metadataTableField;
			MetadataValue[] values = tableField.getValues();
			// The flags are reset for each column, so a column only emits the sections for the
			// kinds of values it held.
			isDomainValue = false;
			isCascadingValue = false;
			isScalar = false;
			for(MetadataValue value: values){	
				// Null rows keep their position: an empty entry for a domained column and a lone
				// ";" for a cascading one, while a null scalar row adds nothing but still marks
				// the column as scalar.
				if (value.isNullValue()) {
					if (tableField.isDomained()){
						tabularDomainStrings.add("");
						isDomainValue = true;						
					}else if(tableField.getCascadingGroupId() != null){
						tabularCascadingStrings.add(";");
						isCascadingValue = true;
					}else{						
						isScalar = true;						
					}
				}
				else if(value.isDomainValue() && !value.isNullValue()) {
					DomainValue domainValue = (DomainValue) value.getValue();
					tabularDomainStrings.add(domainValue.getDisplayValue());
					isDomainValue = true;
					continue;
				}
				else if(value.isCascadingDomainValue() && !value.isNullValue()){
					CascadingDomainValue cascadingDomainValue = (CascadingDomainValue) value.getValue();
					Map<Integer, DomainValue> domainValuesMap = cascadingDomainValue.getElementValues();
					// Element values come from values() in the map's iteration order; a row whose
					// elements display "A" and "B" becomes "A,B;".
					List<DomainValue> domainValues = new ArrayList<DomainValue>(domainValuesMap.values());
					StringBuilder cascadingString = new StringBuilder();
					for (DomainValue domainValue: domainValues) {
						if (domainValue != null){
							String displayValue = domainValue.getDisplayValue();
							if (displayValue != null) {
								cascadingString.append(domainValue.getDisplayValue());
								cascadingString.append(",");
							}
						}
					}
					// Drops the trailing comma before the ";" row terminator. A cascading value
					// with no non-null display values leaves an empty builder here, which is
					// left as it is.
					if (cascadingString.length() > 0)
						cascadingString.setLength(cascadingString.length() - 1);
					cascadingString.append(";");
					tabularCascadingStrings.add(cascadingString.toString());
					isCascadingValue = true;										
				}else if (value.getStringValue() != null) {					
					scalarFieldInTabular.add(value.getStringValue());
					isScalar = true;
				}
			}
			tempString = new StringBuilder();
			// Domain rows are joined with commas, a blank row becomes a single space, and the
			// column ends with ";"; for example rows "Red" and null give "Red, ;".
			if (isDomainValue) {
				if(tabularDomainStrings.size() > 0){
					for (String s: tabularDomainStrings){
						if(StringUtils.isNotBlank(s))
							tempString.append(s);
						else	
							tempString.append(" ");
						tempString.append(',');
					}
					// Removes the comma after the last row; the list is not empty here, so there
					// is always a comma to remove.
					tempString.deleteCharAt(tempString.length()-1); 
					tempString.append(";");
					// removeAll on the list itself empties it; the lists are shared across
					// columns, so they must be empty before the next column starts.
					tabularDomainStrings.removeAll(tabularDomainStrings);
				}else{
					tempString.append(",");
				}
			}
			// Cascading rows already carry their own ";" terminators, so they are concatenated as
			// they are; for example "A,B;" and ";" give "A,B;;".
			if (isCascadingValue) {
				for (String s: tabularCascadingStrings){
					tempString.append(s);
				}
				tabularCascadingStrings.removeAll(tabularCascadingStrings);
			}
			// Scalar rows follow the domain pattern, but a column whose rows were all null has an
			// empty list and contributes just ",".
			if (isScalar) {
				if(scalarFieldInTabular.size() > 0){
					for (String s: scalarFieldInTabular){
						if(StringUtils.isNotBlank(s))
							tempString.append(s);
						else
							tempString.append(" ");
						tempString.append(',');
					}
					tempString.deleteCharAt(tempString.length()-1); 
					tempString.append(";");
					scalarFieldInTabular.removeAll(scalarFieldInTabular);
				}else{
					tempString.append(",");
				}
			}
			// Column strings are added with no extra separator; the terminators above are the only
			// boundaries.
			finalValue += tempString.toString();									
		}
	return finalValue;
	}
	

	/**
	 * Checks whether the field is selected in the user's preference for the given metadata model
	 * @param fieldName
	 * @param modelId
	 * @return
	 */
	private boolean isPreferedField(String fieldName, String modelId){
		// Reads the shared userPreferenceDataList, so transformJobContent must have loaded it
		// first; an empty list makes every field non-preferred.
		List<UserPreferenceData> preferenceDataList = this.userPreferenceDataList;
		boolean isPreferedField = false;
		if(preferenceDataList != null && preferenceDataList.size()>0){
			 for (UserPreferenceData preferenceData : preferenceDataList) {
				 // Each entry must have at least one value, and the first value is the metadata
				 // model id the entry applies to.
				 String prefModelId = preferenceData.getValues().get(0);
				 if(modelId.equals(prefModelId)){
					 // The field name is searched in the values of every sub-preference of a
					 // matching entry; the break only leaves the innermost loop, but the result
					 // stays true once it is set.
					 List<UserPreferenceData> subPreferences = preferenceData.getSubPreferences();
					 if(subPreferences != null){
						 for(UserPreferenceData subPreference: subPreferences){
							 if(subPreference != null){
								List<String> preferedFieldNames = subPreference.getValues();
								for(String prefField: preferedFieldNames){
									 if (fieldName.equals(prefField)){
										 isPreferedField = true;
										 break;
									 }
								}
							}
						}
					}
				}
			}
		}
		return isPreferedField;
	}
	
	/**
	 * Generate the XML file
	 * @param assetList
	 * @param workingDir
	 * @param pdfTitle
	 * @param viewPreferences
	 * @return
	 * @throws FileNotFoundException
	 * @throws BaseTeamsException
	 */
	private File generateXMLFile(List<TransformerAssetWrapper> assetList, File workingDir, String pdfTitle, String viewPreferences) throws FileNotFoundException,BaseTeamsException{
		log.debug("Generating xml file: " + XML_FILE_NAME);
		// The XML always has the same name, so a later call with the same working directory
		// overwrites it.
		File file = new File(workingDir, XML_FILE_NAME);
		ObjectFactory factory = new ObjectFactory();
		Assets assets = factory.createAssets();
		List<AssetExport> assetExportList = assets.getAssetExport();
		assets.setTitle(pdfTitle);
		
		//Get the asset one by one from the asset list and add it to assetExport objects and create the tags
		AssetExport assetExport;
		for( TransformerAssetWrapper assetWrapper : assetList ) {
			Asset asset = assetWrapper.getAsset();
			//Get the metadata model id of the asset
			String metadataModelId = asset.getMetadataModelId().getId();
			log.debug("Creating assetExport objects for xml");
			assetExport = factory.createAssetExport();
			RenditionContentInfo renditions = asset.getRenditionContent();
			long contentSize = asset.getContentSize();
			
			//Get the name of preview and thumbnail from the rendition content of asset
			String previewFile = ((renditions != null) && (renditions.getPreviewContent() != null)) ? renditions.getPreviewContent().getName() : null;
			String thumbnailFile = ((renditions != null) && (renditions.getThumbnailContent() != null)) ? renditions.getThumbnailContent().getName() : null;
			
			try {
				if (previewFile != null) {
					// replace space with url encoded value (%20)
					previewFile = URLEncoder.encode(previewFile, "UTF-8");
					// URLEncoder encodes a space as "+", which is turned into "%20" for use in a
					// path; for example "my pic.jpg" becomes "my%20pic.jpg".
					previewFile = previewFile.replaceAll("\\+", "%20");
				}
				if (thumbnailFile != null) {
					thumbnailFile = URLEncoder.encode(thumbnailFile, "UTF-8");
					thumbnailFile = thumbnailFile.replaceAll("\\+", "%20");
				}
			}catch(UnsupportedEncodingException e) {
				throw new BaseTeamsException(
						ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED, 
						"Error occurred while encoding the name of the file.", e);
			}
			
			//Get the location of the assets from the workingDir
			String assetLocation = workingDir.getAbsolutePath();
			// Backslashes become "/" so the path can be joined with FILE_SEPARATOR; for example
			// C:\work\job becomes C:/work/job.
			assetLocation = assetLocation.replaceAll("\\\\", FILE_SEPARATOR);
			
			
			//Add the name of the preview and thumbnail into the assetList
			if (previewFile != null)
				assetExport.setPreview(assetLocation+FILE_SEPARATOR+previewFile);
			else if(thumbnailFile != null)
				assetExport.setPreview(assetLocation+FILE_SEPARATOR+thumbnailFile);
			else
				assetExport.setPreview("");
			if (thumbnailFile != null)
				assetExport.setThumbnail(assetLocation+FILE_SEPARATOR+thumbnailFile);
			else
				assetExport.setThumbnail("");
			
			// The list stays empty when the asset has no metadata, so no metadata element is
			// created and the loop below adds nothing; addPropertyTag relies on setMetadata having
			// run.
			List<MetadataElement> allMtFields = new ArrayList<MetadataElement>();
			
			//Getting the metadata fields of the asset
			MetadataCollection metadataCollection = asset.getMetadata();
			if(metadataCollection != null && metadataCollection.size() > 0){
				allMtFields = metadataCollection.getScalarFieldsAndMetadataTablesList();
				assetExport.setMetadata(factory.createMetadata());
				log.debug("Creating property tags property-value tags and populating with field names and values");
			}
			
			//Adding the tags for the metadata fields
			for (MetadataElement mtElement: allMtFields) {	
				boolean isTabular = false;
				// Defaults to true, so a table is included when no view preference is set.
				boolean isTabularMainFieldPreferred = true;
				MetadataField mtField=null;
				MetadataTable mtTableField=null;
				String fieldValue = null;
				String type = "SCALAR";
				if (mtElement instanceof MetadataField) {
					mtField = (MetadataField) mtElement;
					fieldValue = getValueForField(mtField.getValue());
				}else if(mtElement instanceof MetadataTable) {
					mtTableField = (MetadataTable) mtElement;
					fieldValue= getValuesForTabularField(mtTableField);
					// Preference filtering applies only when a preference id was given; otherwise
					// every displayable table field is written.
					if(StringUtils.isNotBlank(viewPreferences)){
						if(!isPreferedField(mtTableField.getId().toString(), metadataModelId)){
							isTabularMainFieldPreferred = false;
						}
					}
					isTabular = true;
				}
					
				// A blank combined value skips the whole element, and for a table this also skips
				// its columns.
				if(StringUtils.isNotBlank(fieldValue)){
					if(isTabular){
						MetadataTableField mtf[] = mtTableField.getTableFields();
						// Each displayable column becomes its own TABLEFIELD property and is
						// filtered by the same preference check as the table.
						for(int i=0; i<mtf.length; i++){
							boolean isDisplayable = mtf[i].isDisplayable();
							if(isDisplayable){
								if(StringUtils.isNotBlank(viewPreferences)){
									//Check if it is preffered field to be added to pdf 
									if(!isPreferedField(mtf[i].getId().toString(), metadataModelId)){									
										
										continue;
									}
								}
								
								MetadataValue values[] = mtf[i].getValues();
								String allRowsValues = "";
								// Rows are joined with commas in row order; for example rows "x",
								// null and "z" give "x,,z".
								for(int j=0;j<values.length;j++){
									if(j==0){
										// Row values are joined with commas. getValueForField may
										// return null, which is written as an empty string.
										allRowsValues = StringUtils.defaultString(getValueForField(values[j]));
									}else{
										allRowsValues += "," + StringUtils.defaultString(getValueForField(values[j]));
									}
								}
								// Only an all-blank string is skipped, so a value such as ",," is
								// not blank and is kept.
								if(StringUtils.isNotBlank(allRowsValues)){
									addPropertyTag(factory,allRowsValues, mtf[i].getName(),"TABLEFIELD", assetExport);
								}
							}
						}
						type = "TABLE";
					}
					// Scalar fields are always written without a preference check; a table's own
					// TABLE property, holding the combined string, is added after its columns and
					// only when the table is preferred.
					if(!isTabular || isTabular && isTabularMainFieldPreferred){
						addPropertyTag(factory,fieldValue, mtElement.getName(),type, assetExport );
					}
				}
			}
			// adding the assetExport objects to the list
			assetExportList.add(assetExport);
		}
		
		// The stream is closed in finally even when marshalling fails; a failure to close is
		// logged and not thrown.
		FileOutputStream fos = null;
		try{
			// The context is built from the generated package, which must hold the JAXB classes
			// for Assets and its children.
			JAXBContext context = JAXBContext.newInstance("com.eldanex.server.transformer.impl.generated");
			Marshaller marshaller = context.createMarshaller();  
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			// code to write to the file
			log.debug("Marshalling the content to xml file");
			fos = new FileOutputStream(file);
			marshaller.marshal( assets, fos);
				
		} catch ( JAXBException jaxbe ) {
			throw  new BaseTeamsException( ErrorCode.TRANSFORMATIONS.PDF_CONTACT_SHEET_TRANSFORMATION_FAILED, "Error occurred while marshalling the values to xml. ", jaxbe);
        }finally{
        	if(fos!=null){
        		try {
					fos.close();
				} catch (IOException e) {
					log.error( "Error occurred while closing the output stream to xml. ", e);
				}
        	}
        }
		return file;
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test. The added trailing separator keeps /data/cs from matching /data/cs2/x, and the base
	 * directory itself counts as outside. Any IOException while resolving a path also counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Transforms the XML with the XSL stylesheet through FOPUtility to write pdfFile; a
	 * BaseTeamsException from it passes through unchanged.
	 */
	private void generatePDF(File assetXML, File styleSheetFile, File pdfFile) throws BaseTeamsException{
		try{
			//Generating the pdf
			log.debug("Generating pdf " + pdfFile.getName());
			FOPUtility.convertFO2PDF(assetXML, styleSheetFile, pdfFile);
		}catch (BaseTeamsException  e){
			throw e;
		}
	}
	
	/**
	 * Adds the name of metadata fields and their values as tag to the asset
	 * 
	 * @param factory
	 * @param value
	 * @param prompt
	 * @param type
	 * @param assetExport
	 */
	private void addPropertyTag(ObjectFactory factory, String value, String prompt, String type, AssetExport assetExport
	){
		log.debug(">>addPropertyTag");
		Property prop = factory.createProperty();
		prop.setType(type);
		prop.setPrompt(prompt);
		PropertyValue propertyValue = factory.createPropertyValue();
		propertyValue.setDisplayValue(value); 
		propertyValue.setFieldValue(value);
		prop.getPropertyValue().add(propertyValue);
		// generateXMLFile must have set the asset's metadata before this call, or getMetadata()
		// returns null and this line throws NullPointerException.
		assetExport.getMetadata().getProperty().add(prop);
		log.debug("<<addPropertyTag");
	}

}
