package com.eldanex.export;

import com.eldanex.content.ContentResult;
import com.eldanex.links.Link;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The working data of one export job as it passes between its steps: the job id, the assets gathered and their files, the links to export, content still being fetched, the descriptor files written and the result.
 */
public class ExportJobData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<ExportAsset> exportAssetList = new ArrayList<ExportAsset>();
	private ExportResult exportResult = new ExportResult();
	private long jobId;
	private Collection<Link> linkCollection = new ArrayList<Link>();
	private List<ContentResult> retrievedContent;
	private File xmlFile;
	private boolean workingAreaUsed;
	private File csvFile;

	public List<ExportAsset> getExportAssetList()
	{
		return exportAssetList;
	}

	public void setExportAssetList(List<ExportAsset> exportAssetList)
	{
		this.exportAssetList = exportAssetList;
	}

	public ExportResult getExportResult()
	{
		return exportResult;
	}

	public void setExportResult(ExportResult exportResult)
	{
		this.exportResult = exportResult;
	}

	public long getJobId()
	{
		return jobId;
	}

	public void setJobId(long jobId)
	{
		this.jobId = jobId;
	}

	public Collection<Link> getLinkCollection()
	{
		return linkCollection;
	}

	public void setLinkCollection(Collection<Link> linkCollection)
	{
		this.linkCollection = linkCollection;
	}

	public List<ContentResult> getRetrievedContent()
	{
		return retrievedContent;
	}

	public void setRetrievedContent(List<ContentResult> retrievedContent)
	{
		this.retrievedContent = retrievedContent;
	}

	public File getXmlFile()
	{
		return xmlFile;
	}

	public void setXmlFile(File xmlFile)
	{
		this.xmlFile = xmlFile;
	}

	public boolean isWorkingAreaUsed()
	{
		return workingAreaUsed;
	}

	public void setWorkingAreaUsed(boolean workingAreaUsed)
	{
		this.workingAreaUsed = workingAreaUsed;
	}

	public void setCsvFile(File csvFile)
	{
		this.csvFile = csvFile;
	}

	/**
	 * Adds links to those exported with the job; a link already held (same id) is not added twice.
	 */
	public void addLinks(List<Link> links)
	{
		if (links == null)
		{
			return;
		}
		for (Link link : links)
		{
			boolean held = false;
			if (link.getId() != null)
			{
				for (Link other : linkCollection)
				{
					if (link.getId().equals(other.getId()))
					{
						held = true;
						break;
					}
				}
			}
			if (!held)
			{
				linkCollection.add(link);
			}
		}
	}
}
