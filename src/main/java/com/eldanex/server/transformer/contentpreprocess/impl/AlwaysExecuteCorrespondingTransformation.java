/*
 * Implements the ContentPreProcess check so that the guarded transformation always runs.
 * preCondition never reads the asset, file or MIME type it is given; it only logs its entry, its
 * result and its exit.
 */
package com.eldanex.server.transformer.contentpreprocess.impl;

import com.eldanex.asset.Asset;
import com.eldanex.transformer.ContentPreProcess;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlwaysExecuteCorrespondingTransformation implements ContentPreProcess
{

	private static final Log log = LogFactory.getLog(AlwaysExecuteCorrespondingTransformation.class);

	@Override
	public boolean preCondition(Asset asset, File transformationFile, String mimeType) {
		log.info(">>>AlwaysExecuteCorrespondingTransformation::preCondition(Asset asset, File transformationFile, String mimeType)");
		
		log.info("preCondition(Asset asset, File transformationFile, String mimeType) returned TRUE");
		log.info("<<<AlwaysExecuteCorrespondingTransformation::preCondition(Asset asset, File transformationFile, String mimeType)");
		// None of the arguments is read, so every input, null ones included, yields true.
		return true;
	}
	
	
}
