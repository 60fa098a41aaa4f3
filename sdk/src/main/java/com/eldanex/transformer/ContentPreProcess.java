package com.eldanex.transformer;

import com.eldanex.asset.Asset;

import java.io.File;

/**
 * A check run before an import transformation that says whether the transformation is to run.
 */
public interface ContentPreProcess
{

	/**
	 * @return true when the transformation of the file is to run
	 */
	boolean preCondition(Asset asset, File transformationFile, String mimeType);
}
