/*
 * Carries the state of an export process on top of the asset list it inherits: the export job id,
 * the request, the export list, the delivery template, the export's result, and the transfer
 * scheme name and file pointer. ProcessContextFactory creates it for EXPORT_PROCESS_CONTEXT
 * through its no-argument constructor and then records the initiator in the inherited process
 * data. All fields start null and are stored as given.
 */
package com.eldanex.bpm.context;

import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.templates.DeliveryTemplate;

/**
 * The context of an export process: the export request, list and delivery template, and the export's outcome.
 */
public class ExportJobProcessContext extends AssetListProcessContext<ExportJobProcessContext>
{

	private static final long serialVersionUID = 1L;

	private String exportJobId;
	private ExportRequest exportRequest;
	private ExportList exportList;
	private DeliveryTemplate deliveryTemplate;
	private ExportResult exportResult;
	/**
	 * The transfer scheme name and file pointer parallel the transferSchemeName and
	 * transferSchemeFilePointer fields of ProcessDetails, but nothing here copies one into the
	 * other.
	 */
	private String exportTransferSchemeName;
	private String exportTransferSchemeFilePointer;

	public String getExportJobId()
	{
		return exportJobId;
	}

	public void setExportJobId(String exportJobId)
	{
		this.exportJobId = exportJobId;
	}

	public ExportRequest getExportRequest()
	{
		return exportRequest;
	}

	public void setExportRequest(ExportRequest exportRequest)
	{
		this.exportRequest = exportRequest;
	}

	public ExportList getExportList()
	{
		return exportList;
	}

	public void setExportList(ExportList exportList)
	{
		this.exportList = exportList;
	}

	public DeliveryTemplate getDeliveryTemplate()
	{
		return deliveryTemplate;
	}

	public void setDeliveryTemplate(DeliveryTemplate deliveryTemplate)
	{
		this.deliveryTemplate = deliveryTemplate;
	}

	public ExportResult getExportResult()
	{
		return exportResult;
	}

	public void setExportResult(ExportResult exportResult)
	{
		this.exportResult = exportResult;
	}

	public String getExportTransferSchemeName()
	{
		return exportTransferSchemeName;
	}

	public void setExportTransferSchemeName(String exportTransferSchemeName)
	{
		this.exportTransferSchemeName = exportTransferSchemeName;
	}

	public String getExportTransferSchemeFilePointer()
	{
		return exportTransferSchemeFilePointer;
	}

	public void setExportTransferSchemeFilePointer(String exportTransferSchemeFilePointer)
	{
		this.exportTransferSchemeFilePointer = exportTransferSchemeFilePointer;
	}
}
