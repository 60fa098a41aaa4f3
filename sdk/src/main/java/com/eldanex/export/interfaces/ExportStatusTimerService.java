/*
 * Declares one call that takes an export request, its job data, the export list and a login name,
 * returns nothing and declares no checked exception.
 */
package com.eldanex.export.interfaces;

import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;

/**
 * The remote business interface of ExportStatusTimerBean (com.eldanex.server.export.bean).
 */
public interface ExportStatusTimerService
{
	public void monitorExportContent(ExportRequest exportRequest, ExportJobData exportJobData, ExportList exportList, String loginName);
}
