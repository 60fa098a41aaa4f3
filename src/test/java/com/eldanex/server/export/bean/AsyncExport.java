package com.eldanex.server.export.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.CollectExportListAssetsTask;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.eldanex.test.ImportedAssets;

/**
 * An asynchronous export of two imported assets as ExportBean hands it on (ExportMessageBean's message): the export
 * list, the request and the job data with the assets it collected and the job's result (id, directories).
 */
final class AsyncExport
{
	final ExportList list = new ExportList(null, false, null, null);
	final ExportRequest request = new ExportRequest();
	final ExportJobData jobData;

	AsyncExport(String prefix) throws Exception
	{
		SecuritySession session = DeployedServer.session();
		for (AssetIdentifier id : ImportedAssets.importAssets(prefix, 2))
		{
			list.getElementList().add(new AssetExportElement(id));
		}
		ExportContentRequest content = new ExportContentRequest();
		content.setExportMasterContent(true);
		request.setContentRequest(content);
		request.setProcessAsynchronously(true);
		ExportResult result = DeployedServer.bean("ExportBean", ExportService.class).submitExportJob(list, request, session);
		ExportJobData data = new ExportJobData();
		data.setJobId(result.getJobId().asLong());
		data.setExportResult(result);
		jobData = (ExportJobData) InServer.task(CollectExportListAssetsTask.class, session, list, request, data);
	}
}
