/*
 * Decides whether the guarded transformation should run by checking for a usable thumbnail.
 * preCondition follows the chain from the asset to its rendition content, then to the thumbnail
 * content, then to that content's file. It returns false only when that file exists and holds
 * data. A missing link anywhere in the chain, or an empty file, leaves the answer true.
 */
package com.eldanex.server.transformer.contentpreprocess.impl;

import com.eldanex.asset.Asset;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.transformer.ContentPreProcess;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThumbnailContentPreProcess implements ContentPreProcess
{

	private static final Log log = LogFactory.getLog(ThumbnailContentPreProcess.class);

	@Override
	public boolean preCondition(Asset asset, File transformationFile, String mimeType) {
		log.info(">>>ThumbnailContentPreProcess::preCondition");
		// Starts at true; only the branch with an existing, non-empty thumbnail file sets it to
		// false.
		boolean continueTransformation = true;
		RenditionContentInfo rendInfo = asset.getRenditionContent();
		
		if(rendInfo != null)
		{
			ContentInfo ci = rendInfo.getThumbnailContent();
			if(ci != null)
			{
				// A file of 0 bytes counts as missing, so the transformation runs. An existing
				// 2048-byte file makes it skip.
				File thumbnailFile = ci.getFile();
				//Do not run the transformation if the thumbnail file
				//exists and has content.
				if((thumbnailFile == null || !thumbnailFile.exists() || thumbnailFile.length() <= 0))
				{
					log.info("Thumbnail file does exists, So Execute this Transformation...");
					log.info("preCondition returned TRUE");
				}
				else
				{
					//Graceful skip if file exists and filesize is greater than 0	
					continueTransformation = false;
					log.info("Thumbnail file exists, so do not Execute this Transformation...");
					log.info("preCondition returned FALSE");
				}	
				
				
			}
			else
			{
				log.info("ContentInfo for Thumbnail is NULL");
				log.info("preCondition returned TRUE");
			}
			
		}
		else
		{
			log.info("RenditionContentInfo for Thumbnail is NULL");
			log.info("preCondition returned TRUE");
		}

		log.info("<<<ThumbnailContentPreProcess::preCondition");
		return continueTransformation;
	}

	
}
