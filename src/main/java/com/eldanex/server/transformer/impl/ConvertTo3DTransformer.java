/*
 * Sends an asset's source file to a remote transformation service and attaches the results to the
 * asset: a glTF 3D rendition, a JPEG thumbnail, a JPEG preview, and any other output files as
 * supporting content. submitTransformationRequestForImport builds the request with
 * prepareImportTransformationRequest and hands it to the inherited submit call.
 * processTransformationResponseForImport later reads the service response and the output
 * directory. The two phases share the TransformationJobData: preparation replaces its working
 * directory with a newly created output subdirectory, and response processing lists that
 * subdirectory, so preparation must run first on the same job data object.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.dmts.EncodeType;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.Rendition;
import com.eldanex.dmts.ScaleMode;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationResult;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.BaseEncodeParams;
import com.eldanex.dmts.params.SizeParams;
import com.eldanex.dmts.params.TransformationParams;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseImageRemoteTransformer;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remote import transformer for 3D sources: the request side asks for up to three operations, and
 * the response side turns the files the service writes back into rendition and supporting content
 * on the asset.
 */
public class ConvertTo3DTransformer extends BaseImageRemoteTransformer implements RemoteImportTransformer {

	    private static final Log log = LogFactory.getLog(ConvertTo3DTransformer.class);
	    
	    @Override
	    public void processTransformationResponseForImport(String transformationResponse, TransformationJobData transformationJobData,
	            AssetEntity assetEntity, List<TransformerArgument> argList, ServerPluginResources serverPluginResources) throws BaseTeamsException {
	        log.trace(">>processTransformationResponseForImport()");
	        TransformationJobResponse    response      = JacksonSerializationUtil.deserializeString(transformationResponse, new
	                TransformationJobResponse());
	        
	        // These hold bare file names such as "model-S.jpg", compared case-insensitively with
	        // the directory listing; a null name never matches, since equalsIgnoreCase(null)
	        // returns false.
	        String thumbnailName= null, previewName = null;
	        
            // Only tagged preview and thumbnail results are kept; the glTF operation is sent
            // without a tag, so its output is found later by file extension, not from this list.
            List<TransformationResult> operationResultList = response.getOperationResults()
                .stream()
                .filter(operation -> TransformationTag.PREVIEW.value.equals(operation.getTag()) || 
                		TransformationTag.THUMBNAIL.value.equals(operation.getTag()))
                .collect(Collectors.toList());

            
            
            // If the service returned several preview results, findFirst means only the first one
            // is used.
            TransformationResult preview = operationResultList.stream()
                .filter(operation -> TransformationTag.PREVIEW.value.equals(operation.getTag()))
                .findFirst()
                .orElse(null);
            File generatedFile=null;
            
            if(preview != null) {
            	List<Rendition> renditionList = preview.getRenditions();
            	
            	// Only the first rendition is used.
            	String renditionHref=  (renditionList!=null && !renditionList.isEmpty()) ? 
            			renditionList.get(0).getHref():null;
            	
            	if(StringUtils.isNotBlank(renditionHref)) {
            		generatedFile=new File(renditionHref);
            	}
            	
            	// Example: an href of "out/job/model-S.jpg" gives previewName "model-S.jpg"; a
            	// blank href leaves the name as the raw href value.
            	previewName = (generatedFile != null) ?  generatedFile.getName() : renditionHref;
    			// Reset so that a thumbnail with a blank href does not reuse the preview's File
    			// and end up with the preview's name.
    			generatedFile = null;
            }
            
            TransformationResult thumbnail = operationResultList.stream()
                .filter(operation -> TransformationTag.THUMBNAIL.value.equals(operation.getTag()))
                .findFirst()
                .orElse(null);
            if(thumbnail != null) {
            	List<Rendition> renditionList = thumbnail.getRenditions();
            	// Only the first rendition is used.
            	String renditionHref=  (renditionList!=null && !renditionList.isEmpty()) ? 
            			renditionList.get(0).getHref():null;
            	if(StringUtils.isNotBlank(renditionHref)) {
            		generatedFile=new File(renditionHref);
            	}
            	
            	thumbnailName = (generatedFile != null) ?  generatedFile.getName() : renditionHref;
            	generatedFile = null;
            }
            
            
            // This directory holds the outputs of the transformation
            File   destDir     = transformationJobData.getWorkingDir();
            // listFiles returns null when the path is not a directory or cannot be read, which
            // leads to the exception below; an empty directory gives an empty array, so nothing is
            // added and no error is raised.
            File[] subFiles  = destDir.listFiles();

	        if(subFiles != null) {
	            Asset        asset                       = assetEntity.getAsset();
	            //  Names of supporting files already on the asset, used to skip adding them again.
	            List<ContentInfo> contentInfoList      = asset.getAssetContentInfo().getSupportingContentList();
	            List<String> subFilenames = new ArrayList<>();
	            // When the asset has no supporting list, a new list is set on the asset so that
	            // files appended to it below stay attached to the asset.
	            if(contentInfoList != null && !contentInfoList.isEmpty()) {
	            	for(ContentInfo contentInfo : contentInfoList)
	            		subFilenames.add(contentInfo.getName());
	            }
	            else {
	            	contentInfoList = new ArrayList<>();
	                asset.getAssetContentInfo().setSupportingContentList(contentInfoList);
	            }
                
	            generatedFile = null;
	            // Process all files in the output directory.
	            for (int i=0; i<subFiles.length; i++) {
	                // getExtension returns an empty string for names with no dot, and the glTF
	                // check is case-sensitive, so "MODEL.GLTF" is treated like any other file and
	                // becomes supporting content.
	                String extension=FilenameUtils.getExtension(subFiles[i].getName());
	                
	                if(extension.equals("gltf")) {
	                	// glTF files go back as the 3D preview rendition
                        RenditionContentInfo rendInfo = asset.getRenditionContent();
                        
                        if(rendInfo == null) {
                            rendInfo = new RenditionContentInfo();
                            asset.setRenditionContent(rendInfo);
                        }

                        ContentInfo ci       = new ContentInfo();
                        // The inherited rename helper gets the job's original-to-renamed map and
                        // the "-3D" suffix; the File it returns, not the listed one, is stored and
                        // named.
                        generatedFile = renameGeneratedFileToOriginal(subFiles[i], transformationJobData.getOriginalToRenamedFiles(), null,"-3D");
	                	ci.setFile(generatedFile);
	                	ci.setMimeType("model/gltf+json");
	                	ci.setName(generatedFile.getName());
	                    ci.getContentData().setTempFile(true);
	                    ci.setContentManagerId(this.contentManagerId);
	                    ci.setContentKind("3DRENDITION");
	                    // Each glTF file overwrites the 3D content, so with several of them the
	                    // last one in the listing order wins, and that order is not specified by
	                    // listFiles.
	                    rendInfo.setPreview3DContent(ci);
	                    
	                    log.debug("Found output gltf file " + generatedFile.getAbsolutePath());
	                }
	                else {
	                	// Other files are either the preview, the thumbnail or supporting content.
	                	generatedFile=subFiles[i];
	                	   
		                // A file whose name matches neither the preview nor the thumbnail name
		                // becomes supporting content; matched files skip this block and are
		                // handled below.
		                if(!subFiles[i].getName().equalsIgnoreCase(previewName) &&
		                		!subFiles[i].getName().equalsIgnoreCase(thumbnailName)) {
		                	
			                // Make sure not to add the file again if it has already been added.
			                if(subFilenames.contains(subFiles[i].getName())) {
			                	// Skipping the rest of this iteration loses nothing, because a
			                	// file that reaches this point is neither the preview nor the
			                	// thumbnail.
			                	continue;
			                }
			                
			                ContentInfo supportingContent = new ContentInfo();
			                supportingContent.setFile(subFiles[i]);
			                // This is a case-sensitive suffix test without the dot, so "a.jpg"
			                // gets image/jpeg while "a.JPG" gets application/octet-stream.
			                if(subFiles[i].getName().endsWith("jpg")) {
			                	supportingContent.setMimeType("image/jpeg");
			                }
			                else {
			                	supportingContent.setMimeType("application/octet-stream");
			                }
		                    supportingContent.setName(subFiles[i].getName());
		                    supportingContent.getContentData().setTempFile(true);
		                    supportingContent.setContentManagerId(this.contentManagerId);
		                    supportingContent.setContentKind("SUPPORTING");
		                    contentInfoList.add(supportingContent);
		                }
		                
	                    // The rendition content is created on demand for every non-glTF file,
	                    // including supporting files.
	                    RenditionContentInfo rendInfo = asset.getRenditionContent();
	                    
	                    if(rendInfo == null) {
	                        rendInfo = new RenditionContentInfo();
	                        asset.setRenditionContent(rendInfo);
	                    }

	                    if(subFiles[i].getName().equalsIgnoreCase(previewName)) {
		                    ContentInfo previewContentInfo = new ContentInfo();
		                    // The preview file goes through the same inherited rename helper, with
		                    // the "-S" suffix.
		                    generatedFile = renameGeneratedFileToOriginal(subFiles[i], transformationJobData.getOriginalToRenamedFiles(), null,"-S");
		                    previewContentInfo.setFile(generatedFile);
		                    // Any extension other than png is labelled JPEG; the request asks for
		                    // JPG encoding, so that is the usual case.
		                    if(FilenameUtils.getExtension(generatedFile.getName()).
		                    		equalsIgnoreCase("png")) {
			                    previewContentInfo.setMimeType("image/png");
		                    }
		                    else {
			                    previewContentInfo.setMimeType("image/jpeg");
		                    }
		                    // The stored name is rebuilt from the asset's name, for example asset
		                    // "chair.fbx" with output "x-S.jpg" gives "chair-S.jpg". This also
		                    // replaces previewName for the files checked after this one.
		                    previewName = FilenameUtils.getBaseName(assetEntity.getAsset().getName())
		                    		.concat("-S.")
				                    .concat(FilenameUtils.getExtension(generatedFile.getName()));
		                    previewContentInfo.setName(previewName);
		                    previewContentInfo.getContentData().setTempFile(true);
		                    previewContentInfo.setContentManagerId(this.contentManagerId);
		                    previewContentInfo.setContentKind("PREVIEW");
		                    rendInfo.setPreviewContent(previewContentInfo);
		                }
	                    // This is a separate check, not an else, so if the preview and thumbnail
	                    // names were equal, one file would fill both slots.
	                    if(subFiles[i].getName().equalsIgnoreCase(thumbnailName)) {
		                    ContentInfo thumbnailContentInfo = new ContentInfo();
		                    generatedFile = renameGeneratedFileToOriginal(subFiles[i], transformationJobData.getOriginalToRenamedFiles(), null,"-T");
		                    thumbnailContentInfo.setFile(generatedFile);
		                    if(FilenameUtils.getExtension(generatedFile.getName()).
		                    		equalsIgnoreCase("png")) {
		                    	thumbnailContentInfo.setMimeType("image/png");
		                    }
		                    else {
		                    	thumbnailContentInfo.setMimeType("image/jpeg");
		                    }
		                    // Same naming rule as the preview, with "-T": asset "chair.fbx" and
		                    // output "x-T.jpg" give "chair-T.jpg".
		                    thumbnailName = FilenameUtils.getBaseName(assetEntity.getAsset().getName())
				                    .concat("-T.")
				                    .concat(FilenameUtils.getExtension(generatedFile.getName()));
		                    thumbnailContentInfo.setName(thumbnailName);
		                    thumbnailContentInfo.getContentData().setTempFile(true);
		                    thumbnailContentInfo.setContentManagerId(this.contentManagerId);
		                    thumbnailContentInfo.setContentKind("THUMBNAIL");
		                    rendInfo.setThumbnailContent(thumbnailContentInfo);
		                    
		                    log.debug("Found output thumbnail file " + generatedFile.getAbsolutePath());
	                    }
	                    // This runs for every non-glTF file, so the preview and thumbnail are also
	                    // logged here.
	                    log.debug("Found supporting file " + generatedFile.getAbsolutePath());
	                }
	            }
	        } else {
	            String msg = "Can't find transformed output file in folder " + destDir.getAbsolutePath();
	            log.warn(msg);
	            // The message key is passed along with the folder path so the failure can be
	            // reported.
	            throw new BaseTeamsException("message.error.import.image.transformation-failed", msg);
	        }

	        log.trace("<<processImportTransformationResponse()");
	    }
	    
	    /**
	     * Skips the 3D conversion when the storage manager already holds a 3D preview id for the
	     * asset. It then creates the output subdirectory and builds an optional glTF conversion, a
	     * JPG thumbnail and a JPG preview, each with its file suffix. Any failure, including a
	     * directory that fails the path check, is wrapped as a submit failure.
	     */
	    public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData, Asset asset, List<TransformerArgument> argList, ServerPluginResources serverPluginResources)
	            throws BaseTeamsException {
	        log.trace(">>prepareImportTransformationRequest()");

	        try {
	            boolean    generate3DPreview = true;
	            TeamsIdentifier preview3DId = AssetEntityStorageManager.getInstance()
	            		.get3DPreviewId(asset.getAssetId(), serverPluginResources.getStorageContext());
	                        
	            if(preview3DId != null) {
	                // A preview has already been generated.  Don't regenerate it here.
	                generate3DPreview = false;
	            }
	            
	            //  Create subdirectory for outputs
	            File    workingDir    = transformationJobData.getWorkingDir();
	            String  subdirName    = transformationJobData.getTransformationSubDirectory();
	            
	            // Guard against path traversal
	            File    subDir        = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(Paths.get(workingDir.getAbsolutePath(), subdirName).toString()));
	            // createDirectories does nothing when the directory already exists, and throws if
	            // the path exists as a plain file.
	            Files.createDirectories(subDir.toPath());
	            
	            SizeParams previewSizeParams = new SizeParams();
	            ScaleMode previewScaleMode = ScaleMode.FIT;
	            // The preview box is 768 wide by 1024 high in FIT mode, a 3:4 portrait ratio.
	            previewSizeParams.setHeight(1024);
	            previewSizeParams.setWidth(768);
	            previewSizeParams.setScaleMode(previewScaleMode);
	            
	            SizeParams thumbnailSizeParams = new SizeParams();
	            ScaleMode thumbnailScaleMode = ScaleMode.FIT;
	            // The thumbnail box is 375 by 500, the same 3:4 ratio as the preview, since
	            // 375/500 = 768/1024 = 0.75.
	            thumbnailSizeParams.setHeight(500);
	            thumbnailSizeParams.setWidth(375);
	            thumbnailSizeParams.setScaleMode(thumbnailScaleMode);
	            
	            TransformationParamsList  paramList          = new TransformationParamsList();
	            TransformationJobRequest  transformationJobRequest   = new TransformationJobRequest();

	            // Add 3d preview if necessary
	            if(generate3DPreview) {
		            TransformationParams gltfParams =  new TransformationParams();
		            // No tag is set on this operation, which is why the response handler finds the
		            // glTF output by its ".gltf" extension.
		            gltfParams.setType(TransformationType.CONVERT_3D.value);
		            BaseEncodeParams gltfEncodeParams = new BaseEncodeParams();
		            gltfEncodeParams.setEncodeType(EncodeType.GLTF.value);
		            gltfParams.setEncodeParams(gltfEncodeParams);
		            gltfParams.setFileSuffix("-3D");
		            paramList.add(gltfParams);
	            }

	            // Add thumbnail
	            TransformationParams thumbnailParams =  new TransformationParams();
	            thumbnailParams.setType(TransformationType.IMAGE_RENDER.value);
	            thumbnailParams.setSizeParams(thumbnailSizeParams);
	            // This one encode-params object is shared by the thumbnail and the preview, so
	            // changing it affects both.
	            BaseEncodeParams jpgEncodeParams = new BaseEncodeParams();
	            jpgEncodeParams.setEncodeType(EncodeType.JPG.value);
	            thumbnailParams.setEncodeParams(jpgEncodeParams);
	            thumbnailParams.setFileSuffix("-T");
	            thumbnailParams.setTag(TransformationTag.THUMBNAIL.value);
	            
	            // Add preview image
	            TransformationParams previewParams =  new TransformationParams();
	            previewParams.setType(TransformationType.IMAGE_RENDER.value);
	            previewParams.setSizeParams(previewSizeParams);
	            previewParams.setEncodeParams(jpgEncodeParams);
	            previewParams.setFileSuffix("-S");
	            previewParams.setTag(TransformationTag.PREVIEW.value);
	            
	            // The list order is 3D (when requested), thumbnail, then preview; the response
	            // side matches results by tag, not by position.
	            paramList.add(thumbnailParams);
	            paramList.add(previewParams);
	            
	            FileData fileData = new FileData();
	            // Source file to be sent to the transformation service.
	            fileData.setDownloadUrl(getFileRelativePathForDMTS(transformationJobData.getTransformContent().getFile().getAbsolutePath()));
	            fileData.setFilename(transformationJobData.getTransformContent().getFile().getName());

	            transformationJobRequest.setOperationParams(paramList);
	            transformationJobRequest.setSourceFile(fileData);
	            // Outputs are uploaded into the new subdirectory, which becomes the job's working
	            // directory on the next line.
	            transformationJobRequest.setUploadUrl(getFileRelativePathForDMTS(subDir.getAbsolutePath()));
	            // This runs only after every step above has succeeded, so an earlier exception
	            // leaves the job's working directory unchanged; response processing lists this
	            // subdirectory.
	            transformationJobData.setWorkingDir(subDir);
	            
	            log.trace("<<prepareImportTransformationRequest()");
	            return    transformationJobRequest;
	        } catch(Exception e) {
	            log.error("An error occured performing 3d transformation: " + e);
	            // Every exception, including a BaseTeamsException from the path check, is
	            // rewrapped with the submit-failed error code.
	            throw new BaseTeamsException(ErrorCode.TRANSFORMATION.TRANSFORMATION_SUBMIT_FAILED, e.getMessage(), e);
	        }
	    }

	    /**
	     * This transformer sets no import arguments, so the hook is left empty.
	     */
	    @Override
	    protected void setImportArgs(String contentKind, String srcFileName, String extension) throws BaseTeamsException {
	        // Not used in this case.
	    }
	    
	    @Override
	    public TransformationJobResponse submitTransformationRequestForImport(TransformationJobData transformationJobData, Asset asset, List<TransformerArgument> argList, ServerPluginResources serverPluginResources)
	            throws BaseTeamsException {
	         //Now making the generic transformation request to DMTS
	        TransformationJobRequest           transformRequest = prepareImportTransformationRequest(transformationJobData, asset, argList, serverPluginResources);
	         
	        // The request must be prepared first because preparation creates the output
	        // subdirectory and redirects the job's working directory to it before submission.
	        TransformationJobResponse          response         = super.submitTransformationRequest(transformationJobData, transformRequest, asset, argList, serverPluginResources);
	        return response;
	    }
	}
