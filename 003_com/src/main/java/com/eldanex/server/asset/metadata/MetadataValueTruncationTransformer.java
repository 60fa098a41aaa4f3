package com.eldanex.server.asset.metadata;

import com.eldanex.asset.Asset;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.server.metadata.transformer.ValueTransformer;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to truncate the metadata values of given asset entities and metadata elements
 * if the data length of the metadata values exceeds the column length of the corresponding metadata fields.
 *
 */
public class MetadataValueTruncationTransformer
    implements ValueTransformer
{
  /** The logger. */
  private static final Log log = LogFactory.getLog(MetadataValueTruncationTransformer.class);

  /* (non-Javadoc)
   * @see com.eldanex.server.metadata.transformer.ValueTransformer#applyTransformation(java.util.List, com.eldanex.asset.Asset[], com.eldanex.server.storage.StorageContext)
   */
  public void
    applyTransformation( List<MetadataElement>  metadataElements,
                         Asset[]                assets,
                         StorageContext         context )
  {
    log.trace(">>Applying value transformation for the transformer instance:" + MetadataValueTruncationTransformer.class);

    // A null or empty element list leaves values untouched.
    if (metadataElements != null && metadataElements.size() > 0 )
    {
      for (MetadataElement element : metadataElements)
      {
        // Only MetadataField elements are truncated; other element kinds are skipped.
        MetadataField field = (element instanceof MetadataField) ? (MetadataField)element : null;

        if(field != null)
        {
          String dataType = field.getDataType();
          // Only CHAR fields are truncated, matched case-insensitively; other data types keep any
          // length.
          if(StringUtils.isNotEmpty(dataType) && dataType.equalsIgnoreCase("CHAR"))
          {
            if (field.isTabular())
            {

              // A tabular field holds many values, and each one is truncated on its own.
              MetadataValue[] tabularFieldValues = ((MetadataTableField)field).getValues();

              if(tabularFieldValues != null && tabularFieldValues.length > 0)
              {
                for (MetadataValue value : tabularFieldValues)
                {
                  setTruncatedMDValue(field, value, assets );
                }
              }
            }
            else
            {
              setTruncatedMDValue(field, field.getValue(), assets );
            }
          }
        }
      }
    }

    log.trace("<<Applying value transformation for the transformer instance:" + MetadataValueTruncationTransformer.class);
  }


  /**
   * Set truncated metadata value.
   *
   * @param field the field definition
   * @param mdValue the metadata value
   * @param assets the assets, used for logging
   */
  private void setTruncatedMDValue( MetadataField field, MetadataValue mdValue, Asset[]  assets )
  {
    if(mdValue != null)
    {
      String mdStringValue = mdValue.getStringValue();
      if(StringUtils.isNotEmpty(mdStringValue))
      {
        int dataLength = mdStringValue.length();
        // Compares character count with the field's data length, e.g. a 12-character value in a
        // 10-length column becomes its first 10 characters.
        if(dataLength > field.getDataLength())
        {
          String truncatedValue = mdStringValue.substring(0,field.getDataLength());
          // Changes the value in place, so the caller's element sees the truncated text.
          mdValue.setValue(truncatedValue);

          // Logs the full original value with the asset details so dropped text can be traced.
          log.warn("Truncating data for the field '"+field.getId() +
              "' as the metadata field value exceeds the length of the column '" + field.getColumnName() + "' of the table '" +field.getTableName()+ "'" +
              "\n\tDatabase Column size :" + field.getDataLength() +
              "\n\tMetadata Original Value :" +mdStringValue +
              "\n\tMetadata value after truncation :" + truncatedValue +
              "\n\tAsset Info :" + "\n" + buildAssetInfoForLogging(assets));
        }
      }
    }
  }

  /**
   * Builds the asset info for logging.
   *
   * @param assets the assets
   * @return the string
   */
  private String buildAssetInfoForLogging(Asset[] assets)
  {
    StringBuffer assetInfo = new StringBuffer();
    // Every asset passed in is listed, not only the one owning the value.
    for (Asset asset : assets)
    {
      assetInfo.append("\tUOI_ID='" + asset.getAssetId().toString())
      .append("' Name='")
      .append(asset.getName()).append("'").append("\n");
    }
    // drop the trailing line break, if any
    return assetInfo.length() > 0 ? assetInfo.substring(0,assetInfo.length()-1) : "";
  }
}
