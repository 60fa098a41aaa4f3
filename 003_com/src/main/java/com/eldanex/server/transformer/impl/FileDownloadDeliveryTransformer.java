/*
 * Sets a managed directory to expire a given number of days from now, marks it downloadable, saves
 * it, then builds a zip of it and attaches download delivery details to the result. initialize
 * must run first: it fills valueMap with each argument's configured option, keyed by argument
 * number. executeTransformer copies that map, lays the instance's values over it, and passes the
 * merged map on to the zip and delivery helpers. The directory service is looked up lazily and
 * cached in a field.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.services.ManagedDirectoryServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.export.transformer.FileDeliveryTransformerHelper;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileDownloadDeliveryTransformer implements ManagedDirectoryTranformer, Transformer {

	private static final Log log = LogFactory.getLog(FileDownloadDeliveryTransformer.class);

	private ManagedDirectoryServices _managedDirectoryServices;

	/**
	 * Argument number to configured argument option; null until initialize runs.
	 */
	private Map<Integer, String> valueMap;
	private TransformerInfo info;

	@Override
	public ManagedDirectoryTransformerResult executeTransformer(
			TeamsIdentifier managedDirectoryId,
			TransformerInstance transformerInstance,
			ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">> executeTransformer");
		ManagedDirectoryTransformerResult namedLocationTransformerResult = new ManagedDirectoryTransformerResult();
		namedLocationTransformerResult.setManagedDirectoryId(managedDirectoryId);
		Map<Integer, String> valueMap = new HashMap<Integer, String>(getValueMap());
		try {

			// This is a per-call copy of the map built in initialize, so instance values override
			// the configured defaults for this call only.
			for (TransformerInstanceValue value : transformerInstance.getAttributeValues()) {
				valueMap.put(value.getArgumentNumber(), value.getValue());
			}
			
			SecuritySession securitySession = serverPluginResources.getSecuritySession();

			ManagedDirectory managedDirectory = getManagedDirectory(
					managedDirectoryId, securitySession);

			List<TransformerInstanceValue> arguments = transformerInstance.getAttributeValues();
			// The day count is taken by list position, the first instance value, not by argument
			// number; an empty list throws here, which the catch below reports as a failed
			// transformation.
			TransformerInstanceValue daysAvailableArgument = arguments.get(0);
			String daysAvailable = daysAvailableArgument.getValue();
			// A non-numeric value throws NumberFormatException, which is handled the same way; "7"
			// puts the expiration seven days after now, and a negative count puts it in the past.
			Integer days = Integer.parseInt(daysAvailable);

			Calendar experation = Calendar.getInstance();
			// Calendar.add carries over month and year boundaries, so adding days near a month's
			// end lands in the next month.
			experation.add(Calendar.DATE, days);
			
			managedDirectory.setExpiration(experation);
			managedDirectory.setDownloadable(true);

			getManagedDirectoryServices().updateManagedDirectory(managedDirectory, securitySession);

			namedLocationTransformerResult.setTransformationSuccessful(true);
		} catch (Exception e) {
			namedLocationTransformerResult.setTransformationSuccessful(false);
			namedLocationTransformerResult.setTransformationErrorMessageKey("Failed to set Expiration Date of Managed Directory.");
		}
		// The zip is built even when the expiration update failed, using argument number 2 as the
		// file name. If initialize has not run, copying valueMap above throws.
		String zipFileName = valueMap.get(2);
		File zipFile = FileDeliveryTransformerHelper.createZipFileForDownload(managedDirectoryId, zipFileName,
			serverPluginResources);
		// Delivery info is set only when the helper returns an existing file; otherwise the result
		// carries none, and the success flag is left as it was.
		if (zipFile != null && zipFile.exists()) {
			Map<String, String> deliveryInfo = new HashMap<String, String>();
			// The merged map is passed, so instance values also take part in choosing the transfer
			// scheme.
			FileDeliveryTransformerHelper.checkAndPerformAlternateTransferSchemeForDownload(zipFile, deliveryInfo, valueMap,
					serverPluginResources.getSecuritySession());
			namedLocationTransformerResult.setDeliveryInfo(deliveryInfo);
		}
		log.trace("<< executeTransformer");
		return namedLocationTransformerResult;
	}

	protected ManagedDirectory getManagedDirectory(
			TeamsIdentifier managedDirectoryId, SecuritySession securitySession)
			throws BaseTeamsException
	{
		ManagedDirectory managedDirectory = getManagedDirectoryServices()
				.retrieveManagedDirectory(managedDirectoryId, securitySession);
		return managedDirectory;
	}

	/**
	 * The first call caches the shared service instance, and later calls reuse it; a subclass can
	 * override this to supply another service.
	 */
	protected ManagedDirectoryServices getManagedDirectoryServices()
	{
		if (_managedDirectoryServices == null)
		{
			_managedDirectoryServices = ManagedDirectoryServices.getInstance();
		}
		return _managedDirectoryServices;
	}

	/**
	 * Each call replaces the map; when two arguments share a number, the later one's option wins.
	 */
	@Override
	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap) {
		this.info = info;
		valueMap = new HashMap<Integer, String>();
		for (TransformerArgument value : info.getArguments()) {
			valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
		}
	}

	/**
	 * Returns the field itself, not a copy; executeTransformer copies it before adding instance
	 * values.
	 */
	public Map<Integer, String> getValueMap() {
		return valueMap;
	}

	public TransformerInfo getTransformerInfo() {
		return info;
	}
}
