package com.eldanex.server.asset.metadata;

import com.eldanex.asset.Asset;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.server.metadata.transformer.ValueTransformer;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This transformer checks whether length of the metadata values doesn't exceed
 * the column length in the database table. fields whose values exceed the 
 * datalength then the values are truncated so that they don't throw an exception
 */
public class MetadataValueTruncationTransformer 
implements ValueTransformer{

    private static final Log log = LogFactory
    .getLog(MetadataValueTruncationTransformer.class);    

    @Override
    public void applyTransformation(List<MetadataElement> metadataElements,
    		Asset[] assets, 
    		StorageContext context) {

    	log.trace(">>Applying value transformation for the transformer " +
			"instance:" + MetadataValueTruncationTransformer.class);
    	if(metadataElements != null && metadataElements.size() > 0){    		
    		for (MetadataElement element : metadataElements) {
				MetadataField field = 
					(element instanceof MetadataField) ? 
							(MetadataField)element : null;
				if(field != null)
				{
					// If it is a character field then we need to do a 
					// string based comparison between the Data length of the
					// field and the metadata value string
					String dataType = field.getDataType();
					// Only fields whose data type is CHAR, in any case, are truncated; other types
					// pass through unchanged.
					if(StringUtils.isNotEmpty(dataType)
						&& dataType.equalsIgnoreCase("CHAR"))
					{
						// If it is not a tabular field 
						if(!field.isTabular())
						{	
							// The base value and each of its multilingual values are checked
							// separately, because every locale's text must fit the same column.
							setTruncatedMDValue(field, field.getValue(), assets);
							// Handle multilingual values
							if(field.getValue() != null)
								setTruncatedMulitlingualValues(field, field.getValue().
										getMultilingualValues(), assets);
						}
						// If it is a tabular field
						else
						{
							// Iterate over the rows and handle the same check 
							// for all the rows of the tabular field
							MetadataValue[] tabularFieldValues = 
								((MetadataTableField)field).getValues();
							if(tabularFieldValues != null 
									&& tabularFieldValues.length > 0 )
							{
								// Tabular rows are checked only through their string value;
								// multilingual values of table rows are not examined here.
								for (MetadataValue value : tabularFieldValues) 
								{
									setTruncatedMDValue(field, value, assets);									
								}
							}						
						}
					}
				}
			}
    	}
    	log.trace("<<Applying value transformation for the transformer " +
    			"instance:" + MetadataValueTruncationTransformer.class);
	}

	private void setTruncatedMDValue(MetadataField field, 
			MetadataValue mdValue, Asset[] assets) 
	{
		if(mdValue != null)
		{
			String mdStringValue = mdValue.getStringValue();
			if(StringUtils.isNotEmpty(mdStringValue))
			{
				int dataLength = mdStringValue.length();
				// Values at or under the column length are left untouched; only strictly longer
				// ones are cut, so a 10-character value in a 10-character column is kept whole.
				if(dataLength > field.getDataLength())
				{
					// Truncate the string length from beginning to the permitted
					// length
					String truncatedValue = mdStringValue.substring(0, 
							field.getDataLength());
					// Set the truncated value
					mdValue.setValue(truncatedValue);
					// log the warning message containing the field information
					log.warn("Truncating data for the field '"+
								field.getId()+"' as the metadata field value " +
								"exceeds the length of the column '"+
								field.getColumnName()+"' of the table '"+
								field.getTableName()+"'" +
								"\n\tDatabase Column size :"+
								field.getDataLength()+
								"\n\tMetadata Original Value :"+
								mdStringValue+
								"\n\tMetadata value after truncation :"+
								truncatedValue +
								"\n\tAsset Info :\n" +
								buildAssetInfoForLogging(assets));
				}
			}
		}
	}
	
	private void setTruncatedMulitlingualValues(MetadataField field, 
			List<MultilingualMetadataValue> multilingualValueList,
			Asset[] assets ) 
	{
		if(multilingualValueList != null)
		{
			for (MultilingualMetadataValue multilingualValue : 
				multilingualValueList) 
			{
				String stringValue = multilingualValue.getValue();
				// Null and empty strings are skipped, so they never reach the length comparison.
				if(StringUtils.isNotEmpty(stringValue))
				{
					int dataLength = stringValue.length();
					if(dataLength > field.getDataLength())
					{
						// Keeps the first getDataLength() characters, for example "ABCDEFGH" with
						// a length of 5 becomes "ABCDE". The length is counted in Java chars, not
						// database bytes.
						String truncatedValue = stringValue.
							substring(0, field.getDataLength());
						multilingualValue.setValue(truncatedValue);
						// log the warning message containing the field information
						log.warn("Truncating multilingual data for the locale '"+
									multilingualValue.getLocaleId() +"' in the field '"+
									field.getId()+"' as the multilingual field value " +
										"exceeds the length of the column '"+
										field.getColumnName()+"' of the table '"+
										field.getTableName()+"'" +
										"\n\tDatabase Column size :"+
										field.getDataLength()+
										"\n\tMetadata Original Value :"+
										stringValue+
										"\n\tMetadata value after truncation :"+
										truncatedValue +
										"\n\tAsset Info :\n" +
										buildAssetInfoForLogging(assets));
					}
				}
			}
		}
	}
	 
	/**
	 * Builds one line per asset for the warning text, for example two assets give two tab-indented
	 * lines joined by a single line break. An empty array gives an empty string.
	 */
	private String buildAssetInfoForLogging(Asset[] assets){
		StringBuffer assetInfo = new StringBuffer();
		for (Asset asset : assets) {
			assetInfo.append("\tUOI_ID='"
					+ asset.getAssetId().toString())
					.append("' Name='").append(
							asset.getName()).append("'")
							.append("\n");
		}
		// Drop the trailing line break, if any
		return assetInfo.length() > 0 ? assetInfo.substring(0, assetInfo.length() - 1) : "";
	}

}
