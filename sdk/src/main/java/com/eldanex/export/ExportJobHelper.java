package com.eldanex.export;

import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.transformer.TransformerArguments;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an {@link ExportJob} into the export list (one asset element per asset and transformation) and the export request (delivery, packaging, content, links, properties) that an export runs on.
 */
public class ExportJobHelper
{
	private ExportJobHelper()
	{
	}

	/**
	 * Builds the export list of a job: for each asset one element per transformation, or a single untransformed element when the asset has none.
	 */
	public static ExportList createExportList(ExportJob exportJob)
	{
		ExportList exportList = new ExportList(null, false, null, null);
		if (exportJob.getAssetExportInformation() == null)
		{
			return exportList;
		}
		for (AssetExportInformation information : exportJob.getAssetExportInformation())
		{
			List<TransformerArguments> transformations = information.getTransformerArguments();
			if (transformations == null || transformations.isEmpty())
			{
				exportList.getElementList().add(createElement(information, null));
			}
			else
			{
				for (TransformerArguments transformation : transformations)
				{
					exportList.getElementList().add(createElement(information, transformation));
				}
			}
		}
		return exportList;
	}

	private static AssetExportElement createElement(AssetExportInformation information, TransformerArguments transformation)
	{
		AssetExportElement element = new AssetExportElement(information.getAssetId());
		element.setIncludeOriginalContentIfTransformed(information.isExportMasterContent());
		element.setIncludePreview(information.isExportPreviewContent());
		element.setIncludeAllSubfiles(information.isIncludeAllSubFiles());
		element.setUseLatestVersion(Boolean.valueOf(information.isUseLatestVersion()));
		if (information.getSubFiles() != null)
		{
			element.setSubfilesContentIdsToExport(new ArrayList<TeamsIdentifier>(information.getSubFiles()));
		}
		element.setExportTransformer(transformation);
		return element;
	}

	/**
	 * Builds the export request of a job: its delivery template and packaging transformations, the content exported (master content when the manifest is on and some asset exports it, preview content when the manifest carries it, sub files when some asset exports them all), the links to follow and whether metadata is loaded.
	 */
	public static ExportRequest createExportRequest(ExportJob exportJob)
	{
		ExportRequest exportRequest = new ExportRequest();
		exportRequest.setDeliveryTemplate(exportJob.getDeliveryTemplate());
		if (exportJob.getPackagingTransformations() != null)
		{
			exportRequest.setExportJobTransformers(new ArrayList<TransformerArguments>(exportJob.getPackagingTransformations()));
		}

		boolean anyMaster = false;
		boolean anySubFiles = false;
		if (exportJob.getAssetExportInformation() != null)
		{
			for (AssetExportInformation information : exportJob.getAssetExportInformation())
			{
				anyMaster |= information.isExportMasterContent();
				anySubFiles |= information.isIncludeAllSubFiles();
			}
		}
		ExportContentRequest contentRequest = new ExportContentRequest();
		contentRequest.setExportMasterContent(exportJob.isIncludeManifestInXML() && anyMaster);
		contentRequest.setExportPreviewContent(exportJob.isIncludePreviewContentInManifest());
		contentRequest.setExportSupportingContent(anySubFiles);
		exportRequest.setContentRequest(contentRequest);

		List<TeamsIdentifier> linkTypes = exportJob.getLinkTypeIdentifiers();
		if (exportJob.isAllLinkTypes() || (linkTypes != null && !linkTypes.isEmpty()))
		{
			ExportLinkRequest linkRequest = new ExportLinkRequest();
			if (!exportJob.isAllLinkTypes())
			{
				linkRequest.setLinkTypesToTraverse(linkTypes.toArray(new TeamsIdentifier[linkTypes.size()]));
			}
			linkRequest.setNumberOfLinkIterations(exportJob.getLinkLevel() != null ? exportJob.getLinkLevel().intValue() : 1);
			exportRequest.setLinkRequest(linkRequest);
		}

		if (exportJob.isIncludePropertiesInXML())
		{
			AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();
			loadRequest.setLoadMetadata(true);
			exportRequest.setAssetDataLoadRequest(loadRequest);
		}
		return exportRequest;
	}
}
