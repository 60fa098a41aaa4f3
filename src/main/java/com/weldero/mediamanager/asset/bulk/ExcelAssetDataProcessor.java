/*
 * Reads an Excel asset-import sheet and turns each valid data row into an ImportAsset, writing
 * every problem it finds back into the workbook as cell styling and cell comments. Column 0 of the
 * top rows holds the metadata model (row 0), destination container ids (row 1) and business unit
 * (row 2). The configurable header row names metadata fields from column 2 onward, and each later
 * row holds a content path, security policies and field values. Header names resolve to metadata
 * elements through MetadataHandler, cell text comes from getCellDataAsString and is typed by
 * DataConverter, and every failure goes through handleErrorCell, which records the row index in a
 * caller-owned errorRows set shared across calls.
 */
package com.weldero.mediamanager.asset.bulk;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.container.Container;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.mediamanager.asset.AssetImporterJob;
import com.weldero.server.util.RemoteEjbServiceProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelAssetDataProcessor {

	private static final Log log = LogFactory
			.getLog(ExcelAssetDataProcessor.class);	

	private DataFormatter formatter;

	private Workbook wBook;
	private Sheet sheet;
	/**
	 * Row style is applied to the whole row on its first error; cell style is applied to each
	 * offending cell afterwards, so it wins over the row style for that cell.
	 */
	private CellStyle cellStyleErrRow;
	private CellStyle cellStyleErrCell;	
	private AssetImportJobLog jobLog;
	private SecuritySession session;
	private DataConverter dConverter;
	private MetadataHandler mdHandler;
	
	/**
	 * Zero-based index of the header row, read from a system setting with default 3, so data rows
	 * normally start at index 4.
	 */
	int headerRowIndex;	
	int metadataStartColumnIndex;
	/**
	 * Boxed so getLastRowIndex can compute it lazily when it is still null; both constructors set
	 * it, though.
	 */
	Integer lastRowIndex;

	public ExcelAssetDataProcessor(Workbook eBook,
			Sheet eSheet,CellStyle errorRowStyle,CellStyle errorCellStyle,
			DataFormatter dFormatter,DataConverter converter,
			MetadataHandler mHandler,AssetImportJobLog jLog, int lastRowIndex,SecuritySession secSession) {
		// init must run first here as well, so that every field is set before the explicit last
		// row is stored.
		init(eBook,eSheet,errorRowStyle,errorCellStyle,dFormatter,converter,mHandler,jLog,secSession);
		this.lastRowIndex = lastRowIndex;
	}
	
	public ExcelAssetDataProcessor(Workbook eBook,
			Sheet eSheet,CellStyle errorRowStyle,CellStyle errorCellStyle,
			DataFormatter dFormatter,DataConverter converter,
			MetadataHandler mHandler,AssetImportJobLog jLog,SecuritySession secSession) {
		init(eBook,eSheet,errorRowStyle,errorCellStyle,dFormatter,converter,mHandler,jLog,secSession);
		// The scan reads sheet and headerRowIndex, so it only works after init has assigned them.
		this.lastRowIndex = getLastRowNumberFromSheet();
	}

	private void init(Workbook eBook,Sheet eSheet,CellStyle errorRowStyle,
			CellStyle errorCellStyle,DataFormatter dFormatter,
			DataConverter converter,MetadataHandler mHandler,AssetImportJobLog jLog,
			SecuritySession secSession){

		this.formatter = dFormatter;
		this.wBook = eBook;
		this.sheet = eSheet;
		this.cellStyleErrRow = errorRowStyle;
		this.cellStyleErrCell = errorCellStyle;
		this.jobLog = jLog;
		this.dConverter = converter;
		this.mdHandler = mHandler;
		this.session = secSession;

		// Scans for header and data rows start here; a wrong setting makes both the field-name
		// scan and the row-count scan read the wrong row.
		headerRowIndex = SystemSettingTaskHelper.getIntSystemSetting("ASSET",
				"IMPORTER","HEADER_ROW_NUMBER", 3);	
		
		metadataStartColumnIndex = 2;//2 as the first two columns are reserved.
	}


	/**
	 * Validates rows startRow..endRow inclusive without keeping the built assets, and returns true
	 * when at least one row failed, not when all passed. Errors are written into the sheet and
	 * errorRows as a side effect, so the workbook becomes the file the user repairs.
	 */
	public boolean validateRowDataAndGenerateRepairFile(AssetImporterJob job,
			Set<Integer> errorRows,int startRow,int batchSize,
			Map<Integer,MetadataElement> mdHeaderFields, Map<String, SecurityPolicy> secPolicies){

		int endRow; 
		// A batch size of zero or less means run to the last data row; otherwise, e.g. startRow 4
		// and batchSize 10 give endRow 13.
		if(batchSize<=0){
			endRow = lastRowIndex;
		}
		else{			
			endRow = startRow+batchSize-1;				
		}

		jobLog.info("Validating job data between rows "+startRow+" and "+endRow);

		boolean isValidationError = false;
		Row row;		
		// Missing rows are skipped silently; only present rows are validated, with a null model id
		// since the result is discarded.
		for(int i=startRow;i<=endRow;i++){
			row = sheet.getRow(i);
			if(row==null){
				continue;
			}
			ImportAsset impAsset = returnImportAssetAfterValidation(
					job, errorRows, row,mdHeaderFields,secPolicies,null);
			if(impAsset==null){
				isValidationError = true;
			}
		}

		return isValidationError;
	}

	public String getMetadataModel() throws Exception{
		log.debug("Retrieving metadata model information..");
		try{		
			// The model is read as text from cell A1 (row 0, column 0).
			return getCellDataAsString(sheet.getRow(0),0, "CHAR");
		}catch(Exception e){
			throw e; //No error cell rendering required
		}
	}

	/**
	 * Maps each header column index to its metadata field or table; unknown names are only logged
	 * and their columns are left out, so their data is never read.
	 */
	public Map<Integer,MetadataElement> getHeaderDataAsMetadataFieldList(
			Set<Integer> errorRows,List<MetadataElement> allFieldsAndTables){
		Map<Integer,MetadataElement> mdFieldList = new HashMap<Integer,MetadataElement>();
		Row headerRow= sheet.getRow(headerRowIndex);

		// getLastCellNum is one past the last cell, so the final index reads a missing cell, which
		// yields null and is skipped as blank.
		for (int c = metadataStartColumnIndex; c<=headerRow.getLastCellNum(); c++) {			
			String fieldName = getCellDataAsString(headerRow,c,"CHAR");

			if(StringUtils.isNotBlank(fieldName)){
				MetadataElement elem = mdHandler.getFieldOrTableByName(allFieldsAndTables, fieldName);
				if(elem==null){
					jobLog.error("Invalid field name specified in the source file:"+fieldName);
				}else{
					mdFieldList.put(c, elem);
				}
			}
		}		
		return mdFieldList;
	}
	
	/**
	 * Same header scan as getHeaderDataAsMetadataFieldList, but unknown names are marked on the
	 * header cell in the sheet and reported as a true result.
	 */
	public boolean hasInvalidFieldName(Set<Integer> errorRows,List<MetadataElement> allFieldsAndTables){
		boolean ret = false;
		Row headerRow= sheet.getRow(headerRowIndex);

		for (int c = metadataStartColumnIndex; c<=headerRow.getLastCellNum(); c++) {			
			String fieldName = getCellDataAsString(headerRow,c,"CHAR");

			if(StringUtils.isNotBlank(fieldName)){
				MetadataElement elem = mdHandler.getFieldOrTableByName(allFieldsAndTables, fieldName);
				if(elem==null){
					handleErrorCell(session.getLoginName(),headerRowIndex, c, errorRows,
							"Invalid field name");
					ret = true;
				}
			}
		}		
		return ret;
	}

	/**
	 * Resolves the comma-separated ids in cell A2 (row 1) to containers; a blank cell gives an
	 * empty set, which is only logged.
	 */
	public Set<Container> getDestinationContainers(Set<Integer> errorRows)throws BaseTeamsException{
		Set<Container> destContainers = new HashSet<Container>();
		String containerIds = getCellDataAsString(sheet.getRow(1), 0, "CHAR");
		boolean isValidData = true;

		if(StringUtils.isNotBlank(containerIds)){

			// Every id is checked even after a failure, so each bad id gets its own note on the
			// same cell before the single exception below.
			String[] containers =  containerIds.split(",");
			
			for(String cId:containers){

				log.trace("Destination Container id: "+ cId);

				try{	
					Container retrievedContainer = retriveContainerById(cId);

					//A blank or non-existing container id yields a null container
					//rather than an exception, so treat it as invalid here
					if (retrievedContainer == null){
						throw new BaseTeamsException("invalid-container-id",
								"The specificied container id is invalid:"+ cId);
					} else{
						log.trace("Container name: "+ retrievedContainer.getName());
					}
					destContainers.add(retrievedContainer);
				}catch(Exception e){
					isValidData = false;
					jobLog.error("Invalid container id specified:"+cId);				
					handleErrorCell(session.getLoginName(),1,0,errorRows,
							"Invalid container id specified:"+cId);
				}

			}
		}
		
		// Raised only after the loop so that all invalid ids have been recorded in the sheet
		// first.
		if(!isValidData){
			throw new BaseTeamsException("invalid-container-id",
					"One or more invalid container ids specified");
		}
		
		if(destContainers.isEmpty()){
			jobLog.info("No folder specified for importing assets..");
		}

		return destContainers;
	}

	private Container retriveContainerById(String id)throws BaseTeamsException,Exception{

		AssetDataLoadRequest req =  new AssetDataLoadRequest();
		// The container is fetched through the remote container service under this processor's
		// session.
		return RemoteEjbServiceProvider.getContainerRemoteService().  
		getContainer(new AssetIdentifier(id), req, this.session);
	}

	/**
	 * Reads the business unit from cell A3 (row 2); a missing row or blank cell is accepted and
	 * returns null, while an unresolvable value marks the cell and throws.
	 */
	public TeamsIdentifier getBusinessUnitId(Set<Integer> errorRows)throws BaseTeamsException{
		
		TeamsIdentifier businessUnitId = null;
		boolean isValidData = true; // considered null as valid business unit

		Row buRow = sheet.getRow(2);
		if(buRow != null) {

			String businessUnitString = getCellDataAsString(sheet.getRow(2), 0, "CHAR");		
	
			if(StringUtils.isNotBlank(businessUnitString)){
	
				log.trace("Checking business unit id: "+ businessUnitString);
	
				try{	
					businessUnitId = validateBusinessUnitId(businessUnitString);
	
					//A business unit id that matches no domain value yields null
					//rather than an exception, so treat it as invalid here
					if (businessUnitId == null){
						throw new BaseTeamsException("invalid-business-unit-id",
								"The specificied business unit id is invalid: "+ businessUnitString);
					} else{
						log.trace("Validated business unit id: "+ businessUnitId.asString());
					}
				}catch(Exception e){
					isValidData = false;
					jobLog.error("Invalid business unit id specified:"+businessUnitString);
					handleErrorCell(session.getLoginName(),2,0,errorRows,
							"Invalid business unit id specified:"+businessUnitString);
				}
			}
	
			// Any lookup failure, including an ambiguous match thrown by validateBusinessUnitId,
			// is rethrown here as one generic invalid-business-unit error.
			if(!isValidData){
				throw new BaseTeamsException("invalid-business-unit-id",
						"Invalid business unit id specified");
			}
		}	
		if(businessUnitId==null){
			jobLog.info("No business unit specified for importing assets..");
		}

		return businessUnitId;
	}

	/**
	 * Resolves the text in three passes, each run only if the one before found nothing: exact id,
	 * then case-insensitive id, then case-insensitive display name. The two looser passes throw if
	 * more than one value matches, and null is returned when nothing matches.
	 */
	private TeamsIdentifier validateBusinessUnitId(String businessUnitIdString) throws BaseTeamsException,Exception{
		
		List<DomainValue> valueList = null;

		try {		
			log.trace("Retrieving business unit domain ids");
			// Failure to load the domain values is wrapped in its own error code, which
			// getBusinessUnitId then treats as an invalid id.
			valueList = RemoteEjbServiceProvider.getMetadataRemoteService().retrieveAllValidDomainValuesForDomain(
						MetadataConstants.BUSINESS_UNIT_DOMAIN_ID, session);
		} catch (Exception e) {
			throw new BaseTeamsException("retrieve-business-unit-lookup-domain-failed",
					"Unable to retrieve the business unit look up domain",e);
		}

		TeamsIdentifier businessUnitId = null;		
	
		for (DomainValue value : valueList) {
			String id = (String) value.getFieldValue();
			if (businessUnitIdString.equals(id)) {
				businessUnitId = new TeamsIdentifier(id);
				break;
			}
		}

		// No exact match was found, try case insensitive lookup
		if (businessUnitId == null){
			// For example, with ids "BU1" and "bu1" an input of "Bu1" has no exact match and two
			// case-insensitive matches, so the exception below is thrown.
			int matchCount = 0;

			for (DomainValue value : valueList) {
				
				String id = (String) value.getFieldValue();
				
				if (businessUnitIdString.equalsIgnoreCase(id)) {
					businessUnitId = new TeamsIdentifier(id);
					matchCount++;					
				}
			}

			// No unique case insensitive id match has been found
			if (matchCount > 1) {
				log.error("No exact match for the specified business unit id found and multiple case insensitive matches found");
				throw new BaseTeamsException("invalid-business-unit-id",
						"No exact match for the specified business unit id found and multiple case insensitive matches found");
			}
		}		

		// No id match was found, try matching on the business unit name
		if (businessUnitId == null){
			// The returned identifier is still the value's id, not its display name, so a unit
			// given by name resolves to the same id as one given by id.
			int matchCount = 0;

			for (DomainValue value : valueList) {
				
				String id = (String) value.getFieldValue();				
				
				if (businessUnitIdString.equalsIgnoreCase(value.getDisplayValue())) {
					businessUnitId = new TeamsIdentifier(id);
					matchCount++;					
				}
			}

			// No unique name match has been found
			if (matchCount > 1) {
				log.error("No match for the specified business unit id found and multiple matches on business unit name found");
				throw new BaseTeamsException("invalid-business-unit-id",
						"No match for the specified business unit id found and multiple matches on business unit name found");
			}
		}

		return businessUnitId;
	}

	/**
	 * Returns null for a missing row, a missing cell or a blank result, so callers can test for
	 * blank without handling empty strings separately.
	 */
	public String getCellDataAsString(Row row,
			int cellIndex, String expectedDatatype){
		String cellValue = null;
		//Row index starts from zero. 
		//0th and 1st row is assumed for metadata model and container destination data
		if(row!=null && row.getCell(cellIndex)!=null){
			// Formula cells are judged by the type of their cached result, so the value last
			// computed in the spreadsheet is used rather than the formula itself.
			CellType type = row.getCell(cellIndex).getCellType();
			if(type == CellType.FORMULA){
				type = row.getCell(cellIndex).getCachedFormulaResultType();
			}

			//Numeric cells are read as dates only when a date is expected
			if(type==CellType.NUMERIC &&
					expectedDatatype.equalsIgnoreCase("DATE")){
				// Dates come back as epoch milliseconds in text, e.g. "1700000000000", which the
				// converter then parses for DATE fields.
				return String.valueOf(row.getCell(cellIndex).
						getDateCellValue().getTime());									
			}else if(type==CellType.NUMERIC){
				// Other numbers use DataFormatter, so the text matches what the cell displays,
				// including its number format.
				return	formatter.formatCellValue(row.getCell(cellIndex));		
			}else if(type==CellType.STRING){
				
				String val = formatter.formatCellValue(row.getCell(cellIndex,
						Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
				if(StringUtils.isNotBlank(val)){
					return val;
				}
				else{
					return null;
				}
			}else if (type == CellType.BLANK){
				return cellValue;
			}
			else{				
				// Covers the remaining types, such as boolean or error cells; their formatted text
				// has Unicode control and format characters stripped.
				cellValue = formatter.formatCellValue(row.getCell(cellIndex));
				if(StringUtils.isNotBlank(cellValue)){					
					// Remove all the Unicode control and other non-printable characters
					cellValue = cellValue.replaceAll("\\p{C}", "");
					log.trace("Cell value sanitized:"+cellValue);
				}
				return cellValue;
			}
		}
		return cellValue;
	}

	/**
	 * Builds an ImportAsset from one data row, or returns null if any check failed. Every check
	 * still runs after a failure, so all problems in the row are marked in one pass. Column 0 is
	 * the content path, column 1 holds the policies, and the other columns come from
	 * mdHeaderFields.
	 */
	public ImportAsset returnImportAssetAfterValidation(AssetImporterJob job,
			Set<Integer> errorRows,Row row,
			Map<Integer,MetadataElement> mdHeaderFields, Map<String, SecurityPolicy> secPolicies, 
			TeamsIdentifier modelId){
		boolean validationError = false;
		String validationMsg=null;
		int rowIndex = row.getRowNum();
		jobLog.info(">>Processing row:"+ (rowIndex));
		MetadataCollection assetMetadata = new MetadataCollection();
		boolean validateRequiredFields = job.getValidateRequiredFields();		
		String inputPath = getCellDataAsString(row,0, "CHAR");
		String assetName = null;
		File assetPath =null;
		boolean metadataOnlyAsset = false;
		
		// A blank path makes the row a metadata-only asset with no content attached.
		if (StringUtils.isBlank(inputPath)){
			metadataOnlyAsset = true;
		}
		else{
			assetPath = getAssetContentPath(job.getRelativeFilePath(),inputPath);
		}

		if(!metadataOnlyAsset){
			// A null path means the traversal check in getAssetContentPath rejected it, which is
			// reported the same way as a file that does not exist.
			if(assetPath!=null && assetPath.exists()){
				if(assetPath.isDirectory()){
					validationError = true;
					jobLog.error("Asset content path set to folder location: "+inputPath);
					handleErrorCell(session.getLoginName(), rowIndex,0, errorRows,
							"Asset content path set to folder location: "+inputPath);
				}else{
					assetName = assetPath.getName();				
				}
			}else{
				validationError = true;
				jobLog.error("Asset content doesn't exist in the specified location or the path is black listed: "+inputPath);
				handleErrorCell(session.getLoginName(), rowIndex, 0, errorRows,
						"Asset content doesn't exist in the specified location or the path is black listed: "+inputPath);
			}
		}

		List<SecurityPolicy> polsToApply = new ArrayList<SecurityPolicy>();
		boolean invalidSecPol = false;
		String securityPolicies = getCellDataAsString(row,1, "CHAR");
		// Policy names are comma-separated and trimmed before lookup; blank entries such as those
		// from "A,,B" are ignored.
		if(StringUtils.isNotBlank(securityPolicies)){
			String[] secPoliciesList = securityPolicies.split(",");

			SecurityPolicy pol;
			for(String polName:secPoliciesList){
				if(!StringUtils.isBlank(polName)){
					polName=polName.trim();
					pol = secPolicies.get(polName);
					if(pol == null ){
						invalidSecPol = true;
						jobLog.error("Invalid security policy specified:"+polName);
						handleErrorCell(session.getLoginName(), rowIndex, 1,  errorRows,
								"Invalid security policy specified:"+polName);	
					}
					else{
						polsToApply.add(pol);
					}				
				}				
			}

			// When every listed name is invalid, the cell gets this note as well as one note per
			// bad name.
			if(polsToApply.isEmpty()){
				jobLog.error("No valid security policy specified");					
				handleErrorCell(session.getLoginName(), rowIndex, 1, errorRows,
						"No valid security policy specified");									
			}
		}
		else{
			jobLog.error("No security policy specified");
			handleErrorCell(session.getLoginName(), rowIndex, 1, errorRows,
					"No security policy specified");									
		}

		// Any unknown policy fails the row even if other policies in the cell were valid.
		if(invalidSecPol || polsToApply.isEmpty()){
			validationError = true;
		}

		// Each mapped column is parsed and validated in turn; a failure marks that column's cell
		// and moves on to the next column.
		Iterator<Integer> it = mdHeaderFields.keySet().iterator();
		MetadataField clonedField = null;
		while(it.hasNext()){
			int col = it.next();
			MetadataElement elem = mdHeaderFields.get(col);
			try{		
				clonedField = getClonedMetadataFieldFromColumnData(row,col,elem);
			}catch(BaseTeamsException e){
				validationError = true;
				validationMsg = e.getDebugMessage();
				jobLog.error("Metadata field validation failed for the field:"+elem.getName()
						+" whose id is:"+elem.getId());
				
				jobLog.error(validationMsg);
				handleErrorCell(session.getLoginName(), rowIndex, col, errorRows,validationMsg);
				continue;
			}

			MetadataValue value = clonedField.getValue();			
			// Treats both a missing value wrapper and a wrapper holding null as empty; blank cells
			// leave the cloned field without a value.
			boolean isEmptyValue = value==null || 
			(value!=null && value.getValue()==null)?true:false;					

			// The required check applies only when the job asks for it and the field is both
			// required and editable.
			if(validateRequiredFields && clonedField.isRequired()
					&& clonedField.isEditable()){
				if(isEmptyValue){
					validationError = true;
					validationMsg = "Required field can't be null";		
					jobLog.error("Required field can't be null for:"+clonedField.getName());
					handleErrorCell(session.getLoginName(), rowIndex, col, errorRows,validationMsg);
					continue;
				}
			}
			else{
				// Optional empty fields are left out of the asset's metadata instead of being
				// stored as empty values.
				if(isEmptyValue){
					continue;
				}
			}

			if(clonedField.isDomained()){
				try{
					mdHandler.validateDomainedField(clonedField);
				}catch(BaseTeamsException e ){
					validationError = true;
					validationMsg = e.getDebugMessage();	
					jobLog.error("an invalid value specified for domained field:"+clonedField.getName()
							+" with id:"+clonedField.getId());
					handleErrorCell(session.getLoginName(), rowIndex, col, errorRows,validationMsg);
					continue;							
				}
			}

			if(clonedField.getCascadingGroupId()!=null){
				try{
					mdHandler.validateCascadingGroup(clonedField);
				}catch(BaseTeamsException e ){
					validationError = true;
					validationMsg = e.getDebugMessage();		
					jobLog.error("an invalid value specified for cascading field:"+clonedField.getName()
							+"with id:"+clonedField.getId());
					handleErrorCell(session.getLoginName(), rowIndex, col, errorRows,validationMsg);
					continue;						
				}
			}

			// Only fields that passed every check reach the collection, but the asset is built
			// only when the whole row passed.
			assetMetadata.addMetadataElement(clonedField);
		}

		ImportAsset iAsset = null;
		// A new Asset is built on each call; its content points at the resolved file and its name
		// is the file name.
		if(!validationError){
			Asset asset = new Asset();			
			iAsset = new ImportAsset(null, asset);			
			asset.setMetadata(assetMetadata);
			
			if(!metadataOnlyAsset){
				AssetContentInfo assetContent = new AssetContentInfo();			
				assetContent.setMasterContent(new ContentInfo(assetPath));			
				asset.setAssetContentInfo(assetContent);
				asset.setName(assetName);
			}
			else{
				asset.setName(assetName);
			}
			
			asset.setSecurityPolicyList(polsToApply);
			asset.setMetadataModelId(modelId);			
		}

		jobLog.info("<<Processing row:"+(rowIndex));

		return iAsset;
	}

	/**
	 * Parses one column into a deep clone of the field through the given converter; unlike
	 * getClonedMetadataFieldFromColumnData, a value wrapper is set even when the cell is blank.
	 */
	public MetadataField getColumnDataAsMetadataField(Sheet sheet,Row row,
			int columnIndex,MetadataField field, DataConverter converter)throws BaseTeamsException{

		MetadataField clonedField = MetadataUtils.createDeepClone(field);

		// The datatype is looked up first because it changes how the cell is read, e.g. numeric
		// cells become epoch milliseconds for DATE.
		String dataType = converter.getDatatypeByMetadataField(clonedField);
		String fieldValueAsString = getCellDataAsString(row,columnIndex,dataType);	

		MetadataValue value = new MetadataValue();
		boolean isMultiple = clonedField.isTabular();
		Object fValue = converter.getMetadataValueByType(fieldValueAsString, dataType,
				isMultiple, clonedField.getDataLength(), clonedField.getScale());
		value.setValue(fValue);		
		clonedField.setValue(value);

		return clonedField;
	}

	/**
	 * Converts one cell into a deep clone of the header's field, so the shared header definitions
	 * are never given row values.
	 */
	public MetadataField getClonedMetadataFieldFromColumnData(Row row,
			int columnIndex,MetadataElement elem)throws BaseTeamsException{
		MetadataField field = null;
		MetadataField clonedField = null;
		boolean isTabular = false;

		// The table check must come first, because a MetadataTableField is assignable to
		// MetadataField and would otherwise be treated as a scalar field.
		if(elem instanceof MetadataTableField){
			field = (MetadataTableField)elem;
			isTabular = true;							
		}else if(elem instanceof MetadataField){
			field = (MetadataField)elem;					
		}else{
			throw new BaseTeamsException("invalid-field-type",
					"Field can be either scalar or tabular");
		}

		String dataType = dConverter.getDatatypeByMetadataField(field);
		String	fieldValueAsString = getCellDataAsString(row,columnIndex,dataType);					

		clonedField = MetadataUtils.createDeepClone(field);
		// A blank cell returns the clone unchanged; a tabular field gets a list from the converter
		// and each element is added to it in turn.
		if(StringUtils.isNotBlank(fieldValueAsString)){
			if(isTabular){

				List<Object> fValues = (List<Object>) dConverter.getMetadataValueByType(fieldValueAsString,
						dataType,true, field.getDataLength(), field.getScale());
				for(Object val:fValues){
					mdHandler.setOrAddFieldValue(clonedField, val,true);				
				}
			}else {
				Object fValue = dConverter.getMetadataValueByType(fieldValueAsString,
						dataType,false, field.getDataLength(), field.getScale());
				mdHandler.setOrAddFieldValue(clonedField, fValue,false);
			}
		}

		return clonedField;		
	}

	/**
	 * Marks an error in the sheet. The first error in a row, found by checking errorRows and
	 * whether the cell already has a comment, shades every cell up to getLastCellNum and records
	 * the row. The message is then added to the cell's comment, and the cell gets the error-cell
	 * style.
	 */
	public void handleErrorCell(String userName,int rowIndex,int columnIndex,Set<Integer> errorRows,String errorMessage){
		Row errorRow = sheet.getRow(rowIndex);
		Cell errorCell = errorRow.getCell(columnIndex,Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
		CreationHelper factory = wBook.getCreationHelper();
		Comment comment = errorCell.getCellComment();

		// Missing cells are created blank here so that the shading covers gaps in the row too.
		if(!errorRows.contains(rowIndex) && comment==null){
			for (int i = 0; i < errorRow.getLastCellNum(); i++) {

				Cell cCell = errorRow.getCell(i,
						Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				if(cCell!=null){
					cCell.setCellStyle(cellStyleErrRow);	
				}
			}
			errorRows.add(rowIndex);
		}

		String existingComment = null;
		if(comment==null){				
			// A new comment box is anchored one column wide and three rows tall, starting at the
			// offending cell.
			ClientAnchor anchor = factory.createClientAnchor();		    
			anchor.setCol1(errorCell.getColumnIndex());
			anchor.setCol2(errorCell.getColumnIndex()+1);
			anchor.setRow1(errorRow.getRowNum());
			anchor.setRow2(errorRow.getRowNum()+3);
			Drawing drawing = sheet.createDrawingPatriarch();
			comment = drawing.createCellComment(anchor);
		}else{
			existingComment = 
				comment.getString().getString();

		}
		// A message already present as a substring of the comment is not written again, so
		// validating the same row twice leaves one copy.
		if(StringUtils.isNotBlank(existingComment) && existingComment.contains(errorMessage)){
			return; //Avoid writing duplicate messages for the cell.	    	
		}

		RichTextString richText =
			factory.createRichTextString(StringUtils.isNotBlank(existingComment)?
					existingComment+"\n"+errorMessage:errorMessage);		    
		comment.setString(richText);

		comment.setAuthor(userName);
		// Applied after the row shading so that the offending cell keeps its own style.
		errorCell.setCellStyle(cellStyleErrCell);		
	}


	/**
	 * Resolves a content path: it is used as given if it exists, otherwise it is tried under each
	 * root in the ROOT_WORKING_FOLDER setting, joined with the job's relative path. Whatever is
	 * found then passes through the traversal check, and null is returned if it is rejected.
	 */
	private static File getAssetContentPath(String relativeFilePath,String pathSpecified){

		log.trace("Asset path specified:"+ pathSpecified);	
		File masterFile = new File(pathSpecified);

		if(!masterFile.exists()){

			String rootFolderListForFileSearch =
				SystemSettingTaskHelper.getStringSystemSetting("ASSET","IMPORTER",
						"ROOT_WORKING_FOLDER", "");						

			if(StringUtils.isNotBlank(rootFolderListForFileSearch)){
				String[] pathsToSearch = rootFolderListForFileSearch.split(",");
				for(String rPath:pathsToSearch){
					if(StringUtils.isNotBlank(relativeFilePath)){
						// With separator "/", root "/data/" and relative path "jobs/a", the
						// trailing separator is dropped and one is inserted, giving
						// "/data/jobs/a"; an empty relative path leaves the root unchanged.
						rPath = (rPath.charAt(rPath.length()-1)==File.separatorChar)? 
								rPath.substring(0,rPath.length()-1):rPath;	
						rPath = rPath + 
							((relativeFilePath.indexOf(File.separatorChar, 0) != 0) ?
								File.separator + relativeFilePath:relativeFilePath);	
					}
					log.trace("Checking the specified relative path against:"+rPath);
					File rootPath = new File(rPath);
					if(rootPath.exists()){
						// The first root under which the file exists wins; if none does,
						// masterFile is the candidate under the last existing root, or the
						// original path if no root existed.
						masterFile = new File(rootPath.getAbsolutePath()  + File.separator + pathSpecified);
						if(masterFile.exists()){							
							break;
						}
					}
				}
			}
		}
		
		try{
			// Runs on every path, found or not, so a path outside the allowed areas is turned into
			// null and reported by the caller as missing.
			FileUtils.verifyFilePathForDataTraversal(masterFile);
		}
		catch (IOException e) {
			//Path rejected by the traversal check
			masterFile = null;
		}

		return masterFile;		
	}
	
	/**
	 * Returns the index of the last data row by scanning down from the header row and stopping at
	 * the first missing, empty or blank row. Rows after a gap are never counted. E.g. with header
	 * 3, rows 4 to 9 filled and row 10 blank, the result is 9.
	 */
	public int getLastRowNumberFromSheet(){
		int actualRows = sheet.getLastRowNum();
		// Starting value, kept only if the loop records no row: actualRows when the header row
		// lies past the sheet's last row, otherwise 0.
		int lastRow = (headerRowIndex>actualRows)?actualRows:0;
		log.debug("Actual row count in the sheet:"+actualRows);
		Row currentRow = null;

		for(int r=headerRowIndex;r<=actualRows;r++){
			int firstCellIndex = 0;
			int lastCellIndex = 0;
			currentRow = sheet.getRow(r);
			if(currentRow!=null)
			{
				firstCellIndex = currentRow.getFirstCellNum();		
				lastCellIndex = currentRow.getLastCellNum();
			}
			// A row with no cells gives getLastCellNum of -1 and is treated like a missing row.
			if(currentRow==null || lastCellIndex<=0){
				log.trace("Empty row detected at index:"+ r);
				break;								
			}
			// check for blank returns
			else if(isBlankRow(currentRow, firstCellIndex, lastCellIndex)) {
				log.trace("Blank row detected at index:"+ r);
				break;								
			}
			lastRow = r;
		}

		log.debug("Calculated actual row count for processing data:"+lastRow);
		return lastRow;
	}
	
	/**
	 * A row is blank when no cell in the range has non-blank text as read by getCellDataAsString.
	 */
	private boolean isBlankRow(Row row,int firstCellIndex,int lastCellIndex){

		Cell currentCell = null;

		// The inclusive upper bound reaches one past the last cell, and that missing cell is
		// returned as null and skipped.
		for(int i=firstCellIndex;i<=lastCellIndex;i++){
			currentCell = row.getCell(i,Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
			if((currentCell == null) || (currentCell.getCellType()==CellType.BLANK)){
				continue;	
			}else if(StringUtils.isNotBlank(getCellDataAsString(row, i, "CHAR"))){				
				return false;
			}
		}

		return true;
	}

	public int getHeaderRowIndex(){
		return headerRowIndex;
	}
	
	/**
	 * Computes and caches the index on first use if it is still null; later calls return the
	 * cached value even if the sheet has changed since.
	 */
	public int getLastRowIndex(){
		if(lastRowIndex==null){
			lastRowIndex = getLastRowNumberFromSheet();
		}
		return lastRowIndex;
	}
}
