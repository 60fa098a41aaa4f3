/*
 * Decides whether a thumbnail-and-preview transformation still needs to run for an asset.
 * preCondition returns false only when the asset's rendition info holds a thumbnail file and
 * either a preview or a PDF preview file that exists on disk and is non-empty. Every other case
 * returns true, including missing rendition info, missing content entries and absent or empty
 * files.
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
	public boolean preCondition(Asset asset, File transformationFile, String mimeType)
	{
		log.info(">>>ThumbnailAndPreviewContentPreProcess::preCondition");
		
		// Starts as true, so each branch that finds null rendition data falls through to running
		// the transformation.
		boolean continueTransformation = true;
		RenditionContentInfo rendInfo = asset.getRenditionContent();
		if ( rendInfo != null )
		{
			ContentInfo thumbnailContent = rendInfo.getThumbnailContent();
			ContentInfo previewContent = rendInfo.getPreviewContent();
			ContentInfo pdfPreviewContent = rendInfo.getPdfPreviewContent();
			
			// Needs a thumbnail plus at least one preview kind; a thumbnail with only a PDF
			// preview still goes on to the file checks.
			if ( thumbnailContent != null && ( previewContent != null || pdfPreviewContent != null) )
			{
				File thumbnailFile = thumbnailContent.getFile();
				File previewFile = null;
				File pdfPreviewFile = null;
				
				if (previewContent != null)
					previewFile = previewContent.getFile();
				
				if (pdfPreviewContent != null)
					pdfPreviewFile = pdfPreviewContent.getFile();
				
				// If the Thumbnail file and any of the Preview files exist AND their file size is greater than ZERO
				if ( ( thumbnailFile != null && thumbnailFile.exists() && thumbnailFile.length() > 0)
						&& ( ( previewFile  != null && previewFile.exists() && previewFile.length() > 0)
						|| ( pdfPreviewFile  != null && pdfPreviewFile.exists() && pdfPreviewFile.length() > 0) ) )
				{
					// A zero-length file counts as missing, so an empty thumbnail alongside a full
					// preview still leaves this true.
					continueTransformation = false;
					
					log.info("Thumbnail and Preview file exists, so do not Execute this Transformation..." );	
					log.info("preCondition returned FALSE");
				}
				else
				{
					log.info("Thumbnail and/or Preview files does exists, So Execute this Transformation..." );	
					log.info("preCondition returned TRUE");					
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
