/*
 * Starts the export business process for an export job context, or for e-mail URL deliveries only
 * saves the export URL. executeTask first gives the export request a delivery template and
 * collects asset ids from the export list. It then either returns early with a placeholder result
 * or resolves the process definition id. Before starting the process it fills in the context's
 * delivery template and asset ids, using loaded asset entities with containers and deleted assets
 * removed. validateRequestAndParameters rejects empty lists and content requests that ask for
 * supporting files without the master file.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.ProcessDefinitionId;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.services.ExportTemplateServices;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.export.task.SaveExportURLTask;
import com.eldanex.server.export.template.RetreiveDeliveryTemplateTask;
import com.eldanex.transformer.TransformerConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class InitiateExportProcessTask extends TeamsTask
{
	/**
	 * Null when built with the single-argument constructor; executeTask then resolves it through
	 * getDefaultExport and keeps it in this field, so a later execute reuses the same id.
	 */
	private ProcessDefinitionId _processDefinitionId;
	private ExportJobProcessContext _exportJobProcessContext;

	public InitiateExportProcessTask(ProcessDefinitionId processDefinitionId,
			ExportJobProcessContext exportJobProcessContext)
	{
		_processDefinitionId = processDefinitionId;
		_exportJobProcessContext = exportJobProcessContext;
	}

	public InitiateExportProcessTask(
			ExportJobProcessContext exportJobProcessContext)
	{
		_exportJobProcessContext = exportJobProcessContext;
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		ExportRequest exportRequest = _exportJobProcessContext
				.getExportRequest();
		ExportList exportList = _exportJobProcessContext.getExportList();
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();

		// This must happen before the transformer check below, which dereferences
		// getDeliveryTemplate() without a null check; the preference default is used when no
		// BPM/SERVER/DEFAULT_DELIVERY_TEMPLATE value is configured.
		if( exportRequest.getDeliveryTemplate() == null )
		{
			String deliveryTemplateIdString = Preferences.getPreference(
					"BPM", "SERVER", "DEFAULT_DELIVERY_TEMPLATE",
					"ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT");

			DeliveryTemplate deliveryTemplate = ExportTemplateServices.getInstance()
					.retrieveDeliveryTemplate(
							new TeamsIdentifier(deliveryTemplateIdString),
							session);
			exportRequest.setDeliveryTemplate(deliveryTemplate);
		}
		
		// Only AssetExportElement entries contribute ids and other element kinds are skipped, so a
		// list holding no asset elements leaves assetIds empty.
		for (ExportElement element : exportList.getElementList())
		{
			if (element instanceof AssetExportElement)
			{
				assetIds.add(((AssetExportElement) element).getAssetId());
			}
		}

		// e-mail URL deliveries only save the export URL and start no process
		if (exportRequest.getDeliveryTemplate().getTransformerId() != null
				&& TransformerConstants.TRANSFORMER_ID_EMAIL_URL.equals(exportRequest
						.getDeliveryTemplate().getTransformerId().asString()))
		{
			// The URL is saved for the request's delivery template and all collected ids; the
			// returned instance id "0" with result code 0 signals success without any process
			// instance.
			SaveExportURLTask task = new SaveExportURLTask(
					exportRequest.getDeliveryTemplate(), assetIds, true, null);
			task.execute(request, session);

			InstantiateProcessResult processResult = new InstantiateProcessResult();
			processResult.setProcessInstanceId(new ProcessInstanceId("0"));

			TaskResult<InstantiateProcessResult> taskResult = new TaskResult<InstantiateProcessResult>();

			taskResult.getResultDetails().setResultObject(processResult);
			taskResult.getResultDetails().setResultCode(0);

			return taskResult;
		}

		// A definition id passed to the constructor takes precedence over the name-based lookup.
		if (_processDefinitionId == null)
        {
            _processDefinitionId = getDefaultExport(request, session);
        }

        // Built here but executed only at the end, after the context has received its delivery
        // template and asset ids.
        InstantiateProcessTask processTask = new InstantiateProcessTask(
				_processDefinitionId, _exportJobProcessContext, true);
		
		// Add Default Download Template if its null
		DeliveryTemplate deliveryTemplate = _exportJobProcessContext.getDeliveryTemplate();
		// This is the context's own delivery template, separate from the export request's template
		// handled above; when absent, it is loaded through RetreiveDeliveryTemplateTask using the
		// same preference key and default.
		if( deliveryTemplate == null )
		{
			String deliveryTemplateIdString = Preferences.getPreference(
					"BPM", "SERVER", "DEFAULT_DELIVERY_TEMPLATE",
					"ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT");
			
			TeamsIdentifier deliveryTemplateId = new TeamsIdentifier(deliveryTemplateIdString);
			deliveryTemplate = (DeliveryTemplate)(new RetreiveDeliveryTemplateTask(deliveryTemplateId)).execute(request, session).getResultObject();
		}		
		_exportJobProcessContext.setDeliveryTemplate(deliveryTemplate);

		AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();
		// Thumbnails are not needed because these entities are only used to filter ids.
		loadRequest.setResolveThumbnailsForContainers(false);

		RetrieveAssetsAndDataTask retrieveAssets = new RetrieveAssetsAndDataTask(assetIds.toArray(new AssetIdentifier[0]), loadRequest);
		TaskResult<AssetEntity[]> taskResult = retrieveAssets.execute(request, session);
		AssetEntity[] assetEntities = taskResult.getResultObject();

		
		// Example: for loaded assets A (plain), B (container) and C (plain but deleted), only A's
		// id is kept.
		List<AssetIdentifier> assetIdsToExport = new ArrayList<AssetIdentifier>();
		
		for (AssetEntity assetEntity : assetEntities)
		{
			// Skips containers and deleted assets; the resulting list is passed on to the
			// process.
			if(!(assetEntity instanceof ContainerEntity) && !assetEntity.getAsset().isDeleted())
			{
				assetIdsToExport.add(assetEntity.getAsset().getAssetId());
			}
		}

		// set asset ids
		if( _exportJobProcessContext.getAssetIds() == null || _exportJobProcessContext.getAssetIds().isEmpty() )
		{
			// Asset ids already supplied in the context win; the filtered list is used only when
			// the context list is null or empty.
			_exportJobProcessContext.setAssetIds(assetIdsToExport);
		}

		TaskResult<InstantiateProcessResult> result = processTask.execute(
				request, session);
		
		return result;
	}

	/**
	 * Example: a content request with supporting content true and master content false fails,
	 * while both true, master only, or a null content request pass.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		ExportList exportList = _exportJobProcessContext.getExportList();
		ExportRequest exportRequest = _exportJobProcessContext
				.getExportRequest();
		super.assertParameterNotNull("ExportList", exportList);
		super.assertParameterNotNull("ExportRequest",
				_exportJobProcessContext.getExportRequest());

		if ((exportList.getElementList() == null)
				|| (exportList.getElementList().isEmpty()))
		{
			throw new BaseTeamsException(
					"message.error.common.invalid-request",
					"Cannot export an empty export list");
		}
		else
		{
			ExportContentRequest contentReq = exportRequest.getContentRequest();
			if (contentReq != null
					&& contentReq.isExportSupportingContent()
					&& !contentReq.isExportMasterContent())
			{
				throw new BaseTeamsException(
						"message.error.common.invalid-request",
						"The export content request is invalid:"
								+ " cannot export supporting files without exporting master file");
			}
		}
	}

	/**
	 * Resolves the definition by name: a non-blank process name on the export request wins,
	 * otherwise the BPM/SERVER/DEFAULT_EXPORT preference is used, defaulting to "DefaultExport";
	 * e.g. a name of "  " is blank and falls back to the preference.
	 */
	private ProcessDefinitionId getDefaultExport(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// get default export process name
		String defaultExportName = Preferences.getPreference(
				"BPM", "SERVER", "DEFAULT_EXPORT", "DefaultExport");

		defaultExportName = StringUtils.isBlank(_exportJobProcessContext
				.getExportRequest().getProcessName()) ? defaultExportName
				: _exportJobProcessContext.getExportRequest().getProcessName();

		ProcessDefinition processDefinition = (ProcessDefinition) new RetrieveProcessDefinitionByNameTask(
				defaultExportName, _exportJobProcessContext).execute(request,
				session).getResultObject();
		ProcessDefinitionId processDefinitionId = processDefinition.getId();

		return processDefinitionId;
	}

}
