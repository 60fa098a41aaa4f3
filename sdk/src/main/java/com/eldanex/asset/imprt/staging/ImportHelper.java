package com.eldanex.asset.imprt.staging;

import java.io.Serializable;

/**
 * The import helper of com.eldanex.asset.imprt.staging (the members its callers use).
 */
public class ImportHelper implements Serializable
{
	private static final long serialVersionUID = 1L;


	// TODO callers also use: method setupAssetContentStagingDirectory(ImportJob,String); method stageFile(ByteArrayInputStream,File,String); method stageFile(InputStream,File,String)
}
