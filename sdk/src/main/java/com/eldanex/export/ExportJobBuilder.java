package com.eldanex.export;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.transformer.TransformerArguments;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an {@link ExportJob} step by step, and turns the job (after file handling templates have worked on it) back into the export list and export request the export runs on.
 */
public class ExportJobBuilder
{
	private final ExportJob exportJob = new ExportJob();

	/**
	 * Sets what is exported of one asset of the job.
	 */
	public static class AssetExportInformationBuilder
	{
		private final AssetExportInformation information;

		AssetExportInformationBuilder(AssetExportInformation information)
		{
			this.information = information;
		}

		public AssetExportInformationBuilder setExportMasterContent(boolean exportMasterContent)
		{
			information.setExportMasterContent(exportMasterContent);
			return this;
		}

		public AssetExportInformationBuilder setExportPreviewContent(boolean exportPreviewContent)
		{
			information.setExportPreviewContent(exportPreviewContent);
			return this;
		}

		public AssetExportInformationBuilder setUseLatestVersion(boolean useLatestVersion)
		{
			information.setUseLatestVersion(useLatestVersion);
			return this;
		}

		public AssetExportInformationBuilder setIncludeAllSubFiles(boolean includeAllSubFiles)
		{
			information.setIncludeAllSubFiles(includeAllSubFiles);
			return this;
		}

		public AssetExportInformationBuilder addTransformerArguments(TransformerArguments transformerArguments)
		{
			if (information.getTransformerArguments() == null)
			{
				information.setTransformerArguments(new ArrayList<TransformerArguments>());
			}
			information.getTransformerArguments().add(transformerArguments);
			return this;
		}

		public AssetExportInformationBuilder addAllSubFiles(List<TeamsIdentifier> subFileContentIds)
		{
			if (information.getSubFiles() == null)
			{
				information.setSubFiles(new ArrayList<TeamsIdentifier>());
			}
			information.getSubFiles().addAll(subFileContentIds);
			return this;
		}
	}

	/**
	 * Adds an asset to the job.
	 *
	 * @return the builder of what is exported of the asset
	 */
	public AssetExportInformationBuilder addAssetExportInformation(AssetIdentifier assetId)
	{
		AssetExportInformation information = new AssetExportInformation(assetId);
		exportJob.getAssetExportInformation().add(information);
		return new AssetExportInformationBuilder(information);
	}

	public ExportJobBuilder setDeliveryTemplate(DeliveryTemplate deliveryTemplate)
	{
		exportJob.setDeliveryTemplate(deliveryTemplate);
		return this;
	}

	public ExportJobBuilder addAllPackagingTransformations(List<TransformerArguments> transformations)
	{
		if (exportJob.getPackagingTransformations() == null)
		{
			exportJob.setPackagingTransformations(new ArrayList<TransformerArguments>());
		}
		exportJob.getPackagingTransformations().addAll(transformations);
		return this;
	}

	public ExportJobBuilder addAllLinkTypeIdentifier(List<TeamsIdentifier> linkTypeIds)
	{
		if (exportJob.getLinkTypeIdentifiers() == null)
		{
			exportJob.setLinkTypeIdentifiers(new ArrayList<TeamsIdentifier>());
		}
		exportJob.getLinkTypeIdentifiers().addAll(linkTypeIds);
		return this;
	}

	public ExportJobBuilder setLinkLevel(int linkLevel)
	{
		exportJob.setLinkLevel(Integer.valueOf(linkLevel));
		return this;
	}

	public ExportJobBuilder setAllLinkTypes(boolean allLinkTypes)
	{
		exportJob.setAllLinkTypes(allLinkTypes);
		return this;
	}

	public ExportJobBuilder setIncludeManifestInXML(boolean includeManifestInXML)
	{
		exportJob.setIncludeManifestInXML(includeManifestInXML);
		return this;
	}

	public ExportJobBuilder setIncludePreviewContentInManifest(boolean includePreviewContentInManifest)
	{
		exportJob.setIncludePreviewContentInManifest(includePreviewContentInManifest);
		return this;
	}

	public ExportJobBuilder setIncludePropertiesInXML(boolean includePropertiesInXML)
	{
		exportJob.setIncludePropertiesInXML(includePropertiesInXML);
		return this;
	}

	/**
	 * @return the job built (the same object on every call, so changes made to it show in the list and request)
	 */
	public ExportJob getExportJob()
	{
		return exportJob;
	}

	/**
	 * @return the export list of the job as it stands
	 */
	public ExportList getExportList()
	{
		return ExportJobHelper.createExportList(exportJob);
	}

	/**
	 * @return the export request of the job as it stands
	 */
	public ExportRequest getExportRequest()
	{
		return ExportJobHelper.createExportRequest(exportJob);
	}
}
