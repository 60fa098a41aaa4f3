/*
 * Declares, with the same signatures as ExportTemplateService, the template calls for local
 * callers: building an ExportRequest and ExportList from a job, applying and listing file handling
 * templates, fetching delivery templates and transformer instances, running delivery into a
 * managed directory, and adding or removing delivery templates. Ids from the descriptor lists are
 * TeamsIdentifier values of the kind the retrieve methods take back.
 */
package com.eldanex.export.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportJob;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateDescriptor;
import com.eldanex.export.templates.FileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplateDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.transformer.TransformerInstance;

import java.util.List;
import java.util.Map;

/**
 * The local business interface of ExportTemplateBean (com.eldanex.server.export.template.bean).
 */
public interface ExportTemplateServiceLocal
{
	public ExportRequest createExportRequest(ExportJob exportJob, SecuritySession session) throws BaseTeamsException;

	public ExportList createExportList(ExportJob exportJob, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns an ExportJob for the given template id and job.
	 */
	public ExportJob applyExportJobTemplate(TeamsIdentifier fileHandlingTemplateDescriptorId, ExportJob exportJob, SecuritySession session) throws BaseTeamsException;

	public List<FileHandlingTemplateDescriptor> retrieveFileHandlingTemplateDescriptors(ExportJob exportJob, SecuritySession session) throws BaseTeamsException;

	public FileHandlingTemplate retrieveFileHandlingTemplate(TeamsIdentifier fileHandlingTemplateDescriptorId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Like the file handling variant, the list is requested per ExportJob.
	 */
	public List<DeliveryTemplateDescriptor> retrieveDeliveryTemplateDescriptors(ExportJob exportJob, SecuritySession session) throws BaseTeamsException;

	public TransformerInstance retrieveTransformerInstance(TeamsIdentifier transformerInstanceId, SecuritySession session) throws BaseTeamsException;

	public DeliveryTemplate retrieveDeliveryTemplate(TeamsIdentifier deliveryTemplateDescriptorId, SecuritySession session) throws BaseTeamsException;

	/**
	 * A Boolean object result, so callers must allow for null as well as true and false.
	 */
	public Boolean performDelivery(TeamsIdentifier managedDirectoryId, DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a map of strings, unlike performDelivery's Boolean, for the same directory and
	 * template inputs.
	 */
	public Map<String, String> deliverAssets(TeamsIdentifier managedDirectoryId, DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException;

	/**
	 * Joins job transformations and delivery in one call; runJobTransformers turns the
	 * transformation step on or off.
	 */
	public Map<String, String> runJobtransformationsAnddeliverAssets(TeamsIdentifier exportDirectoryId, ExportList exportList, ExportJobData exportJobData, DeliveryTemplate deliveryTemplate, ExportRequest exportRequest, boolean runJobTransformers, SecuritySession session) throws BaseTeamsException;

	public TeamsIdentifier addDeliveryTemplate(DeliveryTemplate deliveryTemplate, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes the TeamsIdentifier that addDeliveryTemplate returns.
	 */
	public void deleteDeliveryTemplate(TeamsIdentifier deliveryTemplateId, SecuritySession session) throws BaseTeamsException;
}
