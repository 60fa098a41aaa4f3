package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class shared by other similar MetadataService Tasks.
 * 
 */
public final class RetrieveMetadataTaskHelper {

    private static final Log log = LogFactory.getLog(RetrieveMetadataTaskHelper.class);    
    
    /**
     * Helper method to copy all the MetadataValues found in the source map, to MetadataFields
     * located in the target map.
     * <br><br>
     * The Metadata in the source map should contain the values which are copied to the target.
     * Both Maps should be keyed by Asset Id against the metadata instances.
     * Fields of the target that have no matching field in the source are skipped.
     * 
     * @param sourceMap - AssetIdMap instance that contains MetadataCollection instances that contain the 
     * source values that should be merged in the target Map.
     * @param destMap - AssetIdMap instance that serves as the final target Map and thus, target of the
     * copy operation.
     * @param request - TaskRequest instance that encapsulates information used by tasks to process their
     * work.
     * @param session - SecuritySession instance 
     * @throws BaseTeamsException - thrown if retrieving a domain or cascading domain value fails.
     */
    protected static void copyMetadataValuesBetweenMaps(AssetIdMap<MetadataCollection> sourceMap, AssetIdMap<MetadataModel> destMap, TaskRequest request, SecuritySession session) 
	throws BaseTeamsException 
    {
     	log.debug(">>copyMetadataValuesBetweenMaps()");
     	boolean debug = log.isDebugEnabled();
	    MetadataCollection srcCollection;
	    MetadataCollection destCollection;
	    MetadataValue mv;
		    
		// Iterate through each asset
		Iterator assetIds = sourceMap.getAssetIdSet().iterator();
		while (assetIds.hasNext()) {
			AssetIdentifier sourceMapAssetId = (AssetIdentifier) assetIds.next();
			if (debug) {
			    log.debug("Processing asset " + sourceMapAssetId);
			}
			// capture MetadataCollections out of each map.
			srcCollection = sourceMap.getAssociatedObjectForAssetId(sourceMapAssetId);
			// The destination map is read through a raw AssetIdMap cast because its entries are
			// used as MetadataCollection, not as the declared MetadataModel type.
			destCollection = (MetadataCollection) ((AssetIdMap) destMap).getAssociatedObjectForAssetId(sourceMapAssetId);
			// Assets present only in the source map are skipped silently; assets present only in
			// the destination map are never visited, since iteration runs over the source ids.
			if (destCollection != null) {
			    // Now attempt to copy the value at each required field.
			    MetadataField[] fields = destCollection.getAllMetadataFields();
					for (int fldIndex = 0; fldIndex < fields.length; fldIndex++) {
					    if (debug) {
						log.debug("Processing field " + fields[fldIndex].getId());
					    }
					    MetadataField destField = fields[fldIndex];
					    // Fields are matched by id, so a destination field with no same-id field
					    // in the source keeps its current value. srcCollection is not
					    // null-checked, so every source asset id must map to a collection.
					    MetadataField srcField = (MetadataField)srcCollection.findElementById(destField.getId());
					    if (srcField == null) {
						if (debug) {
						    log.debug("Unable to set value on field [" + destField.getId() + "].  Skipping field.");
						}
					    } else {
						
						 // There is a big difference between copying scalar and tabular
						 // MetadataField values up the chain.
						if (fields[fldIndex].isTabular()) {
							// Append each value found in each row
							log.debug("Found tabular field");
							int rowCount = ((MetadataTableField)srcField).getRowCount();
							for (int row = 0; row < rowCount; row++) {
								mv = ((MetadataTableField)srcField).getValueAt(row);
							
								// Drill down, figure out if we need to set a domain based one.
								// Note now we are using the source (child) field domain id as it is 
								// requested inside a tabular field.
								if ((mv != null) && srcField.isDomained() && !mv.isDomainValue()) {
									log.debug("Getting domain value...");
									DomainValue dv = getDomainValue(srcField, mv, request, session);
									// The resolved value replaces the raw one inside the same
									// MetadataValue object, so the source collection is changed as
									// well.
									mv.setValue(dv);
								}
								
								//Cascading Domain
								if ((mv != null) && (srcField.getCascadingGroupId() != null ) && (!(srcField.getCascadingGroupId().getTeamsId().equals(""))) && !mv.isCascadingDomainValue()) 
								{
									// This check runs after the domain step, so a field with both
									// a domain and a cascading group gets the cascading value
									// last, overwriting the domain value.
									CascadingDomainValue cdv = getCascadingDomainValue(srcField, mv, request, session);
									if (cdv != null) {
										mv.setValue(cdv);
									}
								}
								
								((MetadataTableField)destField).addValue(mv);
								if (debug) {
								    log.debug("Added value " + mv + " for row " + row);
								}
							}
						} else {
						    MetadataValue srcMetadataValue = srcField.getValue();
	
							// Drill down, figure out if we need to set a domain based one.
							
							if ((srcMetadataValue != null) && (destField != null) && destField.isDomained() && !srcMetadataValue.isDomainValue()) {
								log.debug("Getting domain value...");
								DomainValue dv = getDomainValue(destField, srcMetadataValue, request, session);
								srcMetadataValue.setValue(dv);
								
							}
							
							//Cascading Domain
							if ((srcMetadataValue != null) && (destField != null) && (destField.getCascadingGroupId() != null ) && (!(destField.getCascadingGroupId().getTeamsId().equals(""))) && !srcMetadataValue.isCascadingDomainValue()) 
							{
								CascadingDomainValue cdv = getCascadingDomainValue(destField, srcMetadataValue, request, session);
								if (cdv != null) {
									srcMetadataValue.setValue(cdv);
								}
							}						
						    // A null source value is still set, clearing the destination field.
						    destField.setValue(srcMetadataValue);
						    
						    if (debug) {
								log.debug("Set scalar value " + srcMetadataValue);
						    }
						}
					    
					    }
					    
					}
			}
				
		}
		log.debug("<<copyMetadataValuesBetweenMaps()");
    }
    
    /**
     * Helper method to retrieve the DomainValue. If none is found, a DomainValue wrapping the raw value
     * is returned, or null when the value itself is null.
     * 
     * @param field - MetadataField whose domain id is used
     * @param mv - MetadataValue to resolve
     * @param request - TaskRequest instance
     * @param session - SecuritySession instance
     * @return the resolved DomainValue, or null
     * @throws BaseTeamsException
     */
    protected static DomainValue getDomainValue(MetadataField field, MetadataValue mv, TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	
    	DomainValue dv = MetadataFieldTaskHelper.retrieveDomainValueForFieldValue(field.getDomainId(), mv.getValue(), request, session);
    	
    	// When the lookup finds nothing, the raw value is wrapped in a DomainValue instead of
    	// failing, so unknown values survive the copy. Only a null raw value gives a null result.
    	if (dv == null) {
    		
    		if (mv.getValue() == null) {
    			log.debug("Returning null domain value.");
    			
    		} else {
    			// An empty string is wrapped just like any other value, but without a warning.
    			if (!mv.getValue().toString().isEmpty()) {
    			
            	StringBuffer msg = new StringBuffer("Unable to load domain value for value ");
            	msg.append(mv.getValue());
            	msg.append(" for domain with id ").append(field.getDomainId());
            	log.warn(msg);
    			}
			
    		dv = new DomainValue(mv.getValue(),null);			
    		}
    	}
    	
		return dv;    	
    }
    
    /**
     * Helper method to retrieve the CascadingDomainValue.  Returns null if the value is null or no
     * cascading domain value is found.
     * 
     * @param field - MetadataField whose cascading group id is used
     * @param mv - MetadataValue to resolve
     * @param request - TaskRequest instance
     * @param session - SecuritySession instance
     * @return the resolved CascadingDomainValue, or null
     * @throws BaseTeamsException
     */
    protected static CascadingDomainValue getCascadingDomainValue(MetadataField field, MetadataValue mv, TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
    	log.trace(">>getCascadingDomainValue()");
    	
    	CascadingDomainValue dv = null;
    	
    	// A null raw value skips the lookup and returns null; the caller then keeps the value as
    	// it is.
    	if (mv.getValue() != null)
    	{
    		dv = MetadataFieldTaskHelper.retrieveCascadingDomainValueForFieldValue(field.getCascadingGroupId(),mv.getValue(), request, session);

    		// Unlike getDomainValue, a failed lookup is not wrapped; the null is returned and the
    		// caller keeps the field's raw value.
    		if (dv == null)
    		{
    			log.debug("Returning null cascading domain value.");
    			StringBuffer msg = new StringBuffer("Unable to load cascading domain value for value ");
    			msg.append(mv.getValue());
    			msg.append(" for cascading group with id ").append(field.getCascadingGroupId());
    			log.warn(msg);
    		} 
    	} 
		
		log.trace("<<getCascadingDomainValue()");
    	return dv;	
    }    
}
