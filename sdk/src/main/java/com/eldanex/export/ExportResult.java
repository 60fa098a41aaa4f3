package com.eldanex.export;

import com.eldanex.asset.Asset;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of an export job: the assets exported and those that failed (with the result code 0 success, 1 partial, 2 failure), the directories it wrote to and the content paths it wrote.
 */
public class ExportResult extends BulkAssetResult
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier jobId;
	private File exportDir;
	private File workingDir;
	private TeamsIdentifier exportDirectoryId;
	private String exportNamedContentArea;
	private File exportNamedContentAreaDir;
	private String exportRelativeDir;
	private String xmlRelativePath;
	private List<Asset> exportedAssets = new ArrayList<Asset>();
	private List<String> exportedContentPaths = new ArrayList<String>();

	public ExportResult()
	{
	}

	public TeamsNumberIdentifier getJobId()
	{
		return jobId;
	}

	public void setJobId(TeamsNumberIdentifier jobId)
	{
		this.jobId = jobId;
	}

	/**
	 * @return the directory the export is delivered to
	 */
	public File getExportDir()
	{
		return exportDir;
	}

	public void setExportDir(File exportDir)
	{
		this.exportDir = exportDir;
	}

	/**
	 * @return the directory the export is put together in before delivery (null: the export directory)
	 */
	public File getWorkingDir()
	{
		return workingDir;
	}

	public void setWorkingDir(File workingDir)
	{
		this.workingDir = workingDir;
	}

	public TeamsIdentifier getExportDirectoryId()
	{
		return exportDirectoryId;
	}

	public void setExportDirectoryId(TeamsIdentifier exportDirectoryId)
	{
		this.exportDirectoryId = exportDirectoryId;
	}

	public String getExportNamedContentArea()
	{
		return exportNamedContentArea;
	}

	public void setExportNamedContentArea(String exportNamedContentArea)
	{
		this.exportNamedContentArea = exportNamedContentArea;
	}

	public File getExportNamedContentAreaDir()
	{
		return exportNamedContentAreaDir;
	}

	public void setExportNamedContentAreaDir(File exportNamedContentAreaDir)
	{
		this.exportNamedContentAreaDir = exportNamedContentAreaDir;
	}

	public String getExportRelativeDir()
	{
		return exportRelativeDir;
	}

	public void setExportRelativeDir(String exportRelativeDir)
	{
		this.exportRelativeDir = exportRelativeDir;
	}

	public String getXmlRelativePath()
	{
		return xmlRelativePath;
	}

	public void setXmlRelativePath(String xmlRelativePath)
	{
		this.xmlRelativePath = xmlRelativePath;
	}

	public List<Asset> getExportedAssets()
	{
		return exportedAssets;
	}

	public void setExportedAssets(List<Asset> exportedAssets)
	{
		this.exportedAssets = exportedAssets;
	}

	/**
	 * @return the paths, relative to the export directory, of the content files written
	 */
	public List<String> getExportedContentPaths()
	{
		return exportedContentPaths;
	}

	/**
	 * Records one content file written by the export.
	 */
	public void addExportedContentPath(String path)
	{
		exportedContentPaths.add(path);
	}
}
