/*
 * Declares the export calls a client can make: a direct legacy export, submitting a job and
 * polling its status, starting an export process from an explicit list or from a selection
 * context, exporting assets as a URL string and resolving such a string back to assets, and
 * staging content into a managed directory. Every method takes the caller's SecuritySession and
 * reports failure as BaseTeamsException.
 */
package com.eldanex.export.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetIdTransformerMap;
import com.eldanex.export.ContentTypeTransformerMap;
import com.eldanex.export.ExportJobStatus;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.StartExportProcessResponse;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;

import java.util.List;

/**
 * The remote business interface of ExportBean (com.eldanex.server.export.bean).
 */
public interface ExportService
{
	/**
	 * Returns a full ExportResult, whereas the start methods below return only a Long or a
	 * response object.
	 */
	public ExportResult performLegacyExport(ExportList exportList, ExportRequest preferences, SecuritySession session) throws BaseTeamsException;

	public ExportResult submitExportJob(ExportList exportList, ExportRequest preferences, SecuritySession session) throws BaseTeamsException;

	/**
	 * The job is keyed by a TeamsNumberIdentifier, not by the Long that the start methods return.
	 */
	public ExportJobStatus retrieveExportJobStatus(TeamsNumberIdentifier jobId, SecuritySession session) throws BaseTeamsException;

	public Long startExportProcess(ExportList exportList, ExportRequest exportRequest, SecuritySession session) throws BaseTeamsException;

	/**
	 * Builds the export from a SelectionContext instead of an ExportList, with transformers chosen
	 * through the per-content-type map list.
	 */
	public Long startExportProcessFromContext(SelectionContext context, List<ContentTypeTransformerMap> contentTypeToTransformerArgMap, ExportRequest preferences, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes the same inputs as startExportProcessFromContext plus per-asset transformer maps, and
	 * returns a StartExportProcessResponse in place of a bare Long.
	 */
	public StartExportProcessResponse startExportProcessFromContextWithCounts(SelectionContext context, List<ContentTypeTransformerMap> contentTypeToTransformerArgMap, List<AssetIdTransformerMap> assetIdTransformerMapList, ExportRequest preferences, SecuritySession session) throws BaseTeamsException;

	public String exportAsURL(DeliveryTemplate deliveryTemplate, List<AssetIdentifier> assetIds, boolean isSendURLAsEmail, AssetURLGenerator assetURLGenerator, SecuritySession session) throws BaseTeamsException;

	public List<AssetIdentifier> retrieveAssetsForExportURLId(String exportURLId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Has no return value, so a caller learns of failure only through the thrown
	 * BaseTeamsException.
	 */
	public void stageContentToDirectory(List<AssetIdentifier> assetIds, List<ContentDataRequest> contentRequestList, ManagedDirectory stagingDir, SecuritySession session) throws BaseTeamsException;
}
