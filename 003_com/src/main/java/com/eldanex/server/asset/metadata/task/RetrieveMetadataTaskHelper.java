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
 * Static helpers for copying retrieved metadata values into model collections and resolving them
 * to domain or cascading domain values.
 */
public final class RetrieveMetadataTaskHelper {

    private static final Log log = LogFactory.getLog(RetrieveMetadataTaskHelper.class);

    /**
     * Copies the metadata values from src to dest.  Only copies the
     * values from the fields with the same ids.  Ignores the metadata fields
     * and values which appear in src but not in dest.  Ignores the metadata  
     * fields and values which appear in dest but not in src.
     * @param sourceMap the source metadata collection map
     * @param destMap the destination metadata collection map
     * @param request the processing context request
     * @param session the session
     */
    protected static void copyMetadataValuesBetweenMaps(AssetIdMap<MetadataCollection> sourceMap, 
                                                        AssetIdMap<MetadataModel> destMap, 
                                                        TaskRequest request,
                                                        SecuritySession session)
        throws BaseTeamsException{

        log.debug(">>copyMetadataValuesBetweenMaps()");
        boolean debug = log.isDebugEnabled();

        //for each asset...
        for (Iterator sourceAssetIds=sourceMap.getAssetIdSet().iterator(); sourceAssetIds.hasNext();){

            //get the ids of the source assets
            AssetIdentifier sourceAssetId = (AssetIdentifier) sourceAssetIds.next();
            if (debug){
                log.debug("Processing asset "+sourceAssetId);
            }

            //retrieve the metadata collections
            MetadataCollection srcCollection;
            MetadataCollection destCollection;
            srcCollection = sourceMap.getAssociatedObjectForAssetId(sourceAssetId);
            // The destination is looked up by the source asset id, so assets present only in
            // destMap are never visited.
            destCollection = destMap.getAssociatedObjectForAssetId(sourceAssetId);

            //if there is destination metadata for the asset...
            if (destCollection != null){

                // Iteration runs over the destination fields, so source fields with no matching id
                // in the destination are ignored.
                MetadataField[] fields = destCollection.getAllMetadataFields();

                //for each field, set the value from source to destination
                for (int fldIndex=0; fldIndex < fields.length; fldIndex++){

                    if (debug){
                        log.debug("Processing field "+fields[fldIndex].getId());
                    }

                    MetadataField destField = fields[fldIndex];
                    // This assumes srcCollection is not null; an asset id in sourceMap mapped to
                    // null would fail here.
                    MetadataField srcField = (MetadataField) srcCollection.findElementById(destField.getId()); 

                    if (srcField == null){
                        if (debug){
                            log.debug("Unable to set value on field ["+destField.getId()+"].  Skipping field.");
                        }
                        continue;
                    }
                    else if (fields[fldIndex].isTabular()){
                        log.debug("Found tabular field");
                        int rowCount = ((MetadataTableField) srcField).getRowCount();
                        for (int row=0; row < rowCount; row++){
                            MetadataValue mv = ((MetadataTableField) srcField).getValueAt(row);
                            // Raw values in a domained column are replaced by domain values so the
                            // destination row holds the domain form.
                            if (mv != null && srcField.isDomained() && !mv.isDomainValue()){
                                log.debug("Getting domain value...");
                                DomainValue dv = getDomainValue(srcField, mv, request, session);
                                mv.setValue(dv);
                            }
                            // An empty-string cascading group id counts as no cascading group.
                            if (mv != null && 
                                srcField.getCascadingGroupId() != null && 
                                !srcField.getCascadingGroupId().getTeamsId().equals("") && 
                                !mv.isCascadingDomainValue()){
                                CascadingDomainValue cdv = getCascadingDomainValue(srcField, mv, request, session);
                                mv.setValue(cdv);
                            }
                            ((MetadataTableField) destField).addValue(mv);
                            if (debug){
                                log.debug("Added value "+mv+" for row "+row);
                            }
                        }
                    }
                    else{
                        MetadataValue srcMetadataValue = srcField.getValue();
                        // For scalar fields the domain and cascading checks use the destination
                        // field's settings, while the tabular branch uses the source field's.
                        if (srcMetadataValue != null && 
                            destField != null && 
                            destField.isDomained() && 
                            !srcMetadataValue.isDomainValue()) {
                            log.debug("Getting domain value...");
                            DomainValue dv = getDomainValue(destField, srcMetadataValue, request, session);
                            // This mutates the source value object, which is then shared with the
                            // destination field.
                            srcMetadataValue.setValue(dv);
                        }
                        if (srcMetadataValue != null && 
                            destField != null && 
                            destField.getCascadingGroupId() != null && 
                            !destField.getCascadingGroupId().getTeamsId().equals("") && 
                            !srcMetadataValue.isCascadingDomainValue()){
                            CascadingDomainValue cdv = getCascadingDomainValue(destField, srcMetadataValue, request, session);
                            srcMetadataValue.setValue(cdv);
                        }
                        destField.setValue(srcMetadataValue);
                        if (debug){
                            log.debug("Set scalar value "+srcMetadataValue);
                        }
                    }
                }
            }
        }

        log.debug("<<copyMetadataValuesBetweenMaps()");
    }

    /**
     * Returns a domain value corresponding to the specified field.  Returns
     * null only if the value in <code>mv</code> is null.
     * @param field the field to retrieve the domain value for
     * @param mv the raw metadata value
     * @param request the request to load from
     * @param session the security session
     * @return  the corresponding domain value (possibly null)
     */
    protected static DomainValue getDomainValue(MetadataField field, 
                                                MetadataValue mv, 
                                                TaskRequest request, 
                                                SecuritySession session)
        throws BaseTeamsException {

        DomainValue dv = MetadataFieldTaskHelper.retrieveDomainValueForFieldValue(field.getDomainId(), mv.getValue(), request, session);
        // A null lookup with a non-null raw value still returns a DomainValue wrapping the raw
        // value, so the caller never loses the value. Null is returned only when the raw value
        // itself is null.
        if (dv == null){
            if (mv.getValue() == null){
                log.debug("Returning null domain value.");
            }
            else{
                StringBuffer msg = new StringBuffer("Unable to load domain value for value ");
                msg.append((Object) mv.getValue());
                msg.append(" for domain with id ");
                msg.append(field.getDomainId());
                log.warn(msg);
                dv = new DomainValue(mv.getValue(), null);
            }
        }

        return dv;
    }

    /**
     * Returns a cascading domain value corresponding to the specified field.  Returns 
     * null if the value in <code>mv</code> is null or no cascading domain value
     * could be loaded for it.
     * @param field the field to retrieve the domain value for
     * @param mv the raw metadata value
     * @param request the request to load from
     * @param session the security session
     * @return  the corresponding domain value (possibly null)
     */
    protected static CascadingDomainValue getCascadingDomainValue(MetadataField field, 
                                                                  MetadataValue mv, 
                                                                  TaskRequest request, 
                                                                  SecuritySession session)
        throws BaseTeamsException {

        log.trace(">>getCascadingDomainValue()");

        CascadingDomainValue dv = null;
        // A null raw value skips the lookup and returns null.
        if (mv.getValue() != null){
            dv = MetadataFieldTaskHelper.retrieveCascadingDomainValueForFieldValue(field.getCascadingGroupId(), mv.getValue(), request, session);
            // Unlike getDomainValue, a failed lookup returns null, and the caller then sets that
            // null as the value.
            if (dv == null){
                log.debug("Returning null cascading domain value.");
                StringBuffer msg = new StringBuffer("Unable to load cascading domain value for value ");
                msg.append((Object) mv.getValue());
                msg.append(" for cascading group with id ");
                msg.append(field.getCascadingGroupId());
                log.warn(msg);
            }
        }

        log.trace("<<getCascadingDomainValue()");
        return dv;
    }



}
