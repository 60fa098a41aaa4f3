/*
 * Decides whether a thumbnail-and-preview transformation runs by inspecting the asset's existing
 * rendition files. It returns false only when both rendition ContentInfo entries exist and at
 * least one of their files is non-empty; any missing rendition data returns true.
 */
package com.eldanex.server.transformer.contentpreprocess.impl;

import com.eldanex.asset.Asset;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.transformer.ContentPreProcess;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThumbnailAndPreviewContentPreProcess implements ContentPreProcess
{
	private static final Log log = LogFactory.getLog(ThumbnailAndPreviewContentPreProcess.class);
	
	@Override
	public boolean preCondition(Asset asset, File transformationFile, String mimeType) {
		log.info(">>>ThumbnailAndPreviewContentPreProcess::preCondition");
		// Defaults to true so that each branch below where rendition data is absent lets the
		// transformation run.
		boolean continueTransformation = true;
		RenditionContentInfo rendInfo = asset.getRenditionContent();
		
		if(rendInfo != null)
		{
			ContentInfo thumbnailContent = rendInfo.getThumbnailContent();
			ContentInfo previewContent = rendInfo.getPreviewContent();
			// If either ContentInfo is null, neither file is examined and the result stays true.
			if(thumbnailContent != null && previewContent != null)
			{
				// Example: a 2048-byte thumbnail file with a missing preview file makes the first
				// clause false, so the else branch sets the result to false; both files missing or
				// zero-length gives true.
				File thumbnailFile = thumbnailContent.getFile();
				File previewFile = previewContent.getFile();
				//Do not run the transformation if either the thumbnail
				//file or preview file exists and has content.
				if((thumbnailFile == null || !thumbnailFile.exists() || thumbnailFile.length() <= 0) 
						&& (previewFile == null || !previewFile.exists() || previewFile.length() <= 0))
				{
					log.info("Thumbnail and/or Preview files does exists, So Execute this Transformation...");
					log.info("preCondition returned TRUE");
				}
				else
				{
					//Graceful skip if file exists and filesize is greater than 0	
					continueTransformation = false;
					log.info("Thumbnail and Preview file exists, so do not Execute this Transformation...");
					log.info("preCondition returned FALSE");
				}	
				
				
			}
			else
			{
				log.info("ContentInfo for Thumbnail or Preview is NULL");
				log.info("preCondition returned TRUE");
			}
			
		}
		else
		{
			log.info("RenditionContentInfo for Thumbnail or Preview is NULL");
			log.info("preCondition returned TRUE");
		}

		log.info("<<<ThumbnailAndPreviewContentPreProcess::preCondition");
		return continueTransformation;
	}

}
