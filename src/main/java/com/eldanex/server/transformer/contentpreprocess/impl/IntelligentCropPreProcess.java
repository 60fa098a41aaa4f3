package com.eldanex.server.transformer.contentpreprocess.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.transformer.ContentPreProcess;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gate run before the smart crop transformation: it passes only bitmap content, and only while the
 * media analysis system setting is off.
 */
public class IntelligentCropPreProcess implements ContentPreProcess
{

	private static final Log log = LogFactory.getLog(IntelligentCropPreProcess.class);
	private static final String BITMAP_CONTENT_TYPE = "BITMAP";
	private static final String COMPONENT_NAME="MEDIAANALYSIS";
	private static final String KEY_NAME="GENERAL";
	private static final String PROPERTY_NAME="MEDIAANALYSIS_ENABLED";

	/**
	* This precondition returns true only for Bitmap content when media analysis is disabled.
	* If other content type asset being offered to this transformer, it will return false.
	*/
	@Override
	public boolean preCondition(Asset asset, File transformationFile, String mimeType)
	{
		log.trace(">>>IntelligentCropPreProcess");
		
		//1. check whether the asset is an image
		//filter the assets having Content Type Bitmap
		TaskRequest request = new TaskRequest();
		String contentType = null;
		
		
        try {
        	// If the mime type lookup throws, the transformation is skipped instead of the
        	// exception being raised.
        	contentType = ContentUtils.getContentTypeForMimeType(mimeType, request);
		} catch (BaseTeamsException e) 
		{
			log.error("Unable to return associated content type against mime type :" + e.getLocalizedMessage());
			return false;
		} finally {
			// The storage context opened by the request is closed on every path, including the
			// early return; a failed close is logged and does not change the result.
			try {
				request.getStorageContext().close();
			} catch (BaseTeamsException e) {
				log.error("Error in closing connection :" + e.getLocalizedMessage());
			}
		}

		// The comparison ignores case, and a null content type counts as not bitmap.
		if (!StringUtils.equalsIgnoreCase(BITMAP_CONTENT_TYPE, contentType))
		{
			log.debug("Skipping SmartCrop Transformation as asset is not an image");
			return false;
		}
		
		//2. check for media analysis system preference is enabled or not.
		//If its enabled then do not create smart crops
		String value = SystemSettingTaskHelper.getSystemSetting(COMPONENT_NAME, KEY_NAME, PROPERTY_NAME, "false");
		// When the setting is missing, the default "false" is used, so cropping runs; any value
		// other than "true", in any case, also lets it run.
		if (StringUtils.equalsIgnoreCase("true", value))
        {
			log.info("Media Analysis is enabled, skipping the execution of IntelligentCrop Transformer");
			return false;
        }
		
		log.trace("<<<IntelligentCropPreProcess");
		return true;
	}

}
