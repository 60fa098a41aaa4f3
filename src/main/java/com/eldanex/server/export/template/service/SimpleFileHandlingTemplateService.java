/*
 * Serves file handling templates from a SimpleFileHandlingTemplateStorageManager that its
 * constructor installs. A descriptor list is cut to the delivery template's default when the
 * export job has a delivery template whose default is in that list. For each exported asset it
 * takes the content type from the export information, or loads the asset when that is missing, and
 * looks the type up in the template's content type map. If that finds nothing it falls back to the
 * "Other" entry, and the chosen id is matched against the template's asset file handling
 * templates.
 */
package com.eldanex.server.export.template.service;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.AssetExportInformation;
import com.eldanex.export.ExportJob;
import com.eldanex.export.templates.AssetFileHandlingTemplate;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.FileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplateDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.export.template.BaseFileHandlingTemplateService;
import com.eldanex.server.export.template.FileHandlingTemplateStorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleFileHandlingTemplateService extends BaseFileHandlingTemplateService {

    /**
     * Map key tried when the asset's own content type yields no template.
     */
    public static String OTHER_CONTENT_TYPE = "Other";
    
    public SimpleFileHandlingTemplateService(){
        super();
        
        // Every instance starts with a new SimpleFileHandlingTemplateStorageManager, a
        // package-private class that only this package can construct.
        setFileHandlingTemplateStorageManager( new SimpleFileHandlingTemplateStorageManager() );
    }
    
    @Override
    public List<FileHandlingTemplateDescriptor> retrieveFileHandlingTemplateDescriptors(
            ExportJob exportJob, TaskRequest request, SecuritySession session) {
        List<FileHandlingTemplateDescriptor> list = super.retrieveFileHandlingTemplateDescriptors ( exportJob,  request,  session);
        
        DeliveryTemplate template = exportJob.getDeliveryTemplate();
        // With no delivery template, or when its default matches no descriptor, the inherited list
        // is returned whole. Example: descriptors A, B and C with default B give a new one-element
        // list [B].
        if( template != null ){
            for (FileHandlingTemplateDescriptor f : list){
                if ( f.getId().equalsId( template.getDefaultFileHandlingTemplate() ) ){
                    list = new ArrayList (1);
                    list.add( f );
                    return list;
                }
            }
        }
        return list;
    }
    

    @Override
    public AssetFileHandlingTemplate determineAssetFileHandlingTemplate(
            FileHandlingTemplate exportJobTemplate,
            AssetExportInformation assetExportInformation, TaskRequest taskRequest,
            SecuritySession authenticationContext) throws BaseTeamsException {

        AssetFileHandlingTemplate result = null;

        // Any other template type throws an unchecked RuntimeException rather than a
        // BaseTeamsException.
        if (exportJobTemplate instanceof SimpleFileHandlingTemplate) {

            SimpleFileHandlingTemplate simpleFileHandlingTemplate = (SimpleFileHandlingTemplate) exportJobTemplate;
            String contentType = getContentTypeOfAssetInformation(assetExportInformation,
                    taskRequest, authenticationContext);

            result = selectAssetTemplateFromContentType(simpleFileHandlingTemplate, contentType);
            // Null here means the content type has no map entry or its id matches no asset
            // template; the fallback can also give null, which is returned as is.
            if (result == null) {
                result = selectAssetTemplateFromContentType(simpleFileHandlingTemplate,
                        OTHER_CONTENT_TYPE);
            }
            

            return result;
        } else {

            throw new RuntimeException(
                    "SimpleFileHandlingTemplateService supports SimpleFileHandlingTemplates.  But received :"
                            + exportJobTemplate.getClass().getName());
        }

    }

    private AssetFileHandlingTemplate selectAssetTemplateFromContentType(
            SimpleFileHandlingTemplate simpleFileHandlingTemplate, String contentType) {
        AssetFileHandlingTemplate result = null;
        // A null template or a null map both yield null.
        if (simpleFileHandlingTemplate != null) {
            // Select the AssetFileHandlingTemplate that matches the content
            // types
            if (simpleFileHandlingTemplate.getContentTypeToAssetFileHandlingTemplate() != null) {
                String assetInfoId = simpleFileHandlingTemplate
                        .getContentTypeToAssetFileHandlingTemplate().get(contentType);
                Collection<AssetFileHandlingTemplate> assetTemplates = simpleFileHandlingTemplate
                        .getAssetFileHandlingTemplates();
                // The loop does not stop at a match, so if several asset templates share the id,
                // the last one wins.
                for (AssetFileHandlingTemplate assetFileHandlingTemplate : assetTemplates) {
                    if (assetFileHandlingTemplate.getId().equals(assetInfoId)) {
                        result = assetFileHandlingTemplate;
                    }
                }
            }
        }
        return result;
    }

    private String getContentTypeOfAssetInformation(AssetExportInformation assetExportInformation,
            TaskRequest taskRequest, SecuritySession authenticationContext)
            throws BaseTeamsException {

        // A content type already set on the export information is used without loading the asset.
        String result = assetExportInformation.getAssetContentType();

        if (result == null) {
            AssetIdentifier assetId = assetExportInformation.getAssetId();
            RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(
                    new AssetIdentifier[] { assetId });

            AssetEntity[] assetEntities = retrieveAssetsTask.execute(taskRequest,
                    authenticationContext).getResultObject();
            // When no asset comes back the type stays null, and the caller looks up that null type
            // like any other before trying "Other".
            if (assetEntities != null && assetEntities.length > 0) {
                result = assetEntities[0].getAsset().getContentType();

            }
        }
        return result;
    }

    /**
     * Only delegates to the base setter.
     */
    @Override
    public void setFileHandlingTemplateStorageManager( FileHandlingTemplateStorageManager fileHandlingTemplateStorageManager ) {
        super.setFileHandlingTemplateStorageManager( fileHandlingTemplateStorageManager );
    }

    
}
