package com.eldanex.bpm.context;

import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.bpm.ProcessInstanceContext;

/**
 * The context of an import process: the import job.
 */
public class ImportJobProcessContext extends ProcessInstanceContext
{

	private static final long serialVersionUID = 1L;

	private ImportJob importJob;

	public ImportJob getImportJob()
	{
		return importJob;
	}

	public void setImportJob(ImportJob importJob)
	{
		this.importJob = importJob;
	}

	/** The result of the import, once the process has run it. */
	public AssetImportResult getAssetImportResult()
	{
		return assetImportResult;
	}

	public void setAssetImportResult(AssetImportResult assetImportResult)
	{
		this.assetImportResult = assetImportResult;
	}

	private AssetImportResult assetImportResult;
}
