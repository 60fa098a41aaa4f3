/*
 * Imports EXIF, IPTC and XMP custom embedded-metadata tag configurations into the existing set. It
 * first loads the stored configurations of each type, then sorts each imported tag into new,
 * overwritten or skipped by matching it against the stored ones. Each type's adds and removes are
 * then passed to one UpdateCustomTagsTask per type, in the order EXIF, IPTC, XMP. The isOverwrite
 * flag decides whether a matching stored tag is replaced or the imported one is ignored, and every
 * decision is logged with the formats declared below.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EXIFCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.IPTCCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.XMPCustomEmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.embedded.metadata.task.RetrieveEXIFCustomEmbeddedMetadataConfigsTask;
import com.eldanex.server.embedded.metadata.task.RetrieveIPTCCustomEmbeddedMetadataConfigsTask;
import com.eldanex.server.embedded.metadata.task.RetrieveXMPCustomEmbeddedMetadataConfigsTask;
import com.eldanex.server.embedded.metadata.task.UpdateCustomTagsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportEmbeddedMetadataCustomTagsTask extends AdminImportBaseTask<Boolean> {

	/**
	 * Log formats for EXIF and IPTC decisions; they carry both tag id and tag name because those
	 * two values together identify a duplicate for these types.
	 */
	protected static final String CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_NEW = "Import Configuration -> [Type: %s] -> [Tag Id: %s; Tag Name: %s]: new config.";
	protected static final String CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_OVERWRITE = "Import Configuration -> [Type: %s] -> [Tag Id: %s; Tag Name: %s]: overwrite.";
	protected static final String CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_SKIP = "Import Configuration -> [Type: %s] -> [Tag Id: %s; Tag Name: %s]: skip.";
	
	/**
	 * XMP log formats carry only the tag name, since XMP duplicates are matched on name alone.
	 */
	protected static final String CUSTOM_TAGS_XMP_IMPORT_INFO_NEW = "Import Configuration -> [Type: %s] -> [Tag Name: %s]: new config.";
	protected static final String CUSTOM_TAGS_XMP_IMPORT_INFO_OVERWRITE = "Import Configuration -> [Type: %s] -> [Tag Name: %s]: overwrite.";
	protected static final String CUSTOM_TAGS_XMP_IMPORT_INFO_SKIP = "Import Configuration -> [Type: %s] -> [Tag Name: %s]: skip.";

	
	/**
	 * Imported configurations per type, as handed to the constructor; executeTask only reads them
	 * and never changes the lists.
	 */
	List<EXIFCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsEXIF = null;
	List<IPTCCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsIPTC = null;
	List<XMPCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsXMP = null;
		
    private static final Log log = LogFactory.getLog(AdminImportEmbeddedMetadataCustomTagsTask.class);

    public AdminImportEmbeddedMetadataCustomTagsTask(
			List<EXIFCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsEXIF,
			List<IPTCCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsIPTC,
			List<XMPCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsXMP,
			boolean isOverwrite) {
		this.embeddedMetadataCustomTagsEXIF = embeddedMetadataCustomTagsEXIF;
		this.embeddedMetadataCustomTagsIPTC = embeddedMetadataCustomTagsIPTC;
		this.embeddedMetadataCustomTagsXMP = embeddedMetadataCustomTagsXMP;
		
		// Sets the isOverwrite flag inherited from AdminImportBaseTask, which executeTask reads to
		// choose between replacing and skipping a stored tag with the same key.
		this.isOverwrite = isOverwrite;
	}
    

    /**
     * Imports the EXIF, IPTC and XMP custom tags, replacing existing ones when overwriting
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	
		// When all three imported lists count as empty, the method returns a TaskResult with no
		// result object set, so nothing is read from or written to storage.
		if (isConfigurationEmpty(embeddedMetadataCustomTagsEXIF) && isConfigurationEmpty(embeddedMetadataCustomTagsIPTC) && isConfigurationEmpty(embeddedMetadataCustomTagsXMP)) {
			return new TaskResult<Boolean>();
		}

		// Each type gets an add list and a remove list; an overwrite puts the stored tag in the
		// remove list and the imported tag in the add list, so both lists are handed to the update
		// together.
		List<EXIFCustomEmbeddedMetadataConfiguration> customTagsToAddEXIF = new ArrayList<EXIFCustomEmbeddedMetadataConfiguration>();
		List<EXIFCustomEmbeddedMetadataConfiguration> customTagsToRemoveEXIF = new ArrayList<EXIFCustomEmbeddedMetadataConfiguration>();
		List<IPTCCustomEmbeddedMetadataConfiguration> customTagsToAddIPTC = new ArrayList<IPTCCustomEmbeddedMetadataConfiguration>();
		List<IPTCCustomEmbeddedMetadataConfiguration> customTagsToRemoveIPTC = new ArrayList<IPTCCustomEmbeddedMetadataConfiguration>();
		List<XMPCustomEmbeddedMetadataConfiguration> customTagsToAddXMP = new ArrayList<XMPCustomEmbeddedMetadataConfiguration>();
		List<XMPCustomEmbeddedMetadataConfiguration> customTagsToRemoveXMP = new ArrayList<XMPCustomEmbeddedMetadataConfiguration>();
		
    	List<EXIFCustomEmbeddedMetadataConfiguration> existingCustomTagsEXIF;
    	List<IPTCCustomEmbeddedMetadataConfiguration> existingCustomTagsIPTC;
    	List<XMPCustomEmbeddedMetadataConfiguration> existingCustomTagsXMP;
    	// All three stored sets are loaded before any update runs, so a retrieval failure stops
    	// the import before anything is written.
    	try {
    		RetrieveEXIFCustomEmbeddedMetadataConfigsTask retrieveEXIFCustomEmbeddedMetadataConfigsTask = new RetrieveEXIFCustomEmbeddedMetadataConfigsTask();
    		RetrieveIPTCCustomEmbeddedMetadataConfigsTask retrieveIPTCCustomEmbeddedMetadataConfigsTask = new RetrieveIPTCCustomEmbeddedMetadataConfigsTask();
    		RetrieveXMPCustomEmbeddedMetadataConfigsTask retrieveXMPCustomEmbeddedMetadataConfigsTask = new RetrieveXMPCustomEmbeddedMetadataConfigsTask();
    		
    		existingCustomTagsEXIF = retrieveEXIFCustomEmbeddedMetadataConfigsTask.execute(request, session).getResultObject();
    		existingCustomTagsIPTC = retrieveIPTCCustomEmbeddedMetadataConfigsTask.execute(request, session).getResultObject();
    		existingCustomTagsXMP = retrieveXMPCustomEmbeddedMetadataConfigsTask.execute(request, session).getResultObject();
    	}
		catch (BaseTeamsException bte) {
		    // The same exception is rethrown after the log entry and after the error text is
		    // attached through addErrorMessageToExceptionData.
		    log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Embedded Metadata Custom Tags") + bte.getMessage());
		    String errorText = "Error retrieving existing Embedded Metadata Custom Tags";
		    addErrorMessageToExceptionData(bte, errorText, true);
			throw bte;			
		}

		// Example: with three imported EXIF tags, one of which matches a stored tag, overwrite on
		// gives three adds and one remove, while overwrite off gives two adds, no removes and one
		// skip log line.
		for (EXIFCustomEmbeddedMetadataConfiguration customTagEXIF : embeddedMetadataCustomTagsEXIF) {
			EXIFCustomEmbeddedMetadataConfiguration existingCustomTagEXIF = getDuplicateCustomTagEXIF(customTagEXIF, existingCustomTagsEXIF);
			
			if (existingCustomTagEXIF == null) {
				customTagsToAddEXIF.add(customTagEXIF);
				log.info(String.format(CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_NEW, "Embedded Metadata EXIF Custom Tags", customTagEXIF.getTagId(), customTagEXIF.getTagName()));
				continue;
			}
			
			// Overwrite removes the matched stored instance, not the imported one, so the remove
			// list holds objects that came from the retrieve task.
			if (isOverwrite) {
				customTagsToRemoveEXIF.add(existingCustomTagEXIF);
				customTagsToAddEXIF.add(customTagEXIF);
				log.info(String.format(CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_OVERWRITE, "Embedded Metadata EXIF Custom Tags", customTagEXIF.getTagId(), customTagEXIF.getTagName()));
			}
			else {
				log.info(String.format(CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_SKIP, "Embedded Metadata EXIF Custom Tags", customTagEXIF.getTagId(), customTagEXIF.getTagName()));
			}
		}
		
		// Same classification as EXIF, with the id-and-name match from getDuplicateCustomTagIPTC.
		for (IPTCCustomEmbeddedMetadataConfiguration customTagIPTC : embeddedMetadataCustomTagsIPTC) {
			IPTCCustomEmbeddedMetadataConfiguration existingCustomTagIPTC = getDuplicateCustomTagIPTC(customTagIPTC, existingCustomTagsIPTC);
			
			if (existingCustomTagIPTC == null) {
				customTagsToAddIPTC.add(customTagIPTC);
				log.info(String.format(CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_NEW, "Embedded Metadata IPTC Custom Tags", customTagIPTC.getTagId(), customTagIPTC.getTagName()));
				continue;
			}
			
			if (isOverwrite) {
				customTagsToRemoveIPTC.add(existingCustomTagIPTC);
				customTagsToAddIPTC.add(customTagIPTC);
				log.info(String.format(CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_OVERWRITE, "Embedded Metadata IPTC Custom Tags", customTagIPTC.getTagId(), customTagIPTC.getTagName()));
			}
			else {
				log.info(String.format(CUSTOM_TAGS_EXIF_IPTC_IMPORT_INFO_SKIP, "Embedded Metadata IPTC Custom Tags", customTagIPTC.getTagId(), customTagIPTC.getTagName()));
			}
		}
		
		// Same classification again, but getDuplicateCustomTagXMP matches on tag name only, so two
		// XMP tags with equal names always collide.
		for (XMPCustomEmbeddedMetadataConfiguration customTagXMP : embeddedMetadataCustomTagsXMP) {
			XMPCustomEmbeddedMetadataConfiguration existingCustomTagXMP = getDuplicateCustomTagXMP(customTagXMP, existingCustomTagsXMP);
			
			if (existingCustomTagXMP == null) {
				customTagsToAddXMP.add(customTagXMP);
				log.info(String.format(CUSTOM_TAGS_XMP_IMPORT_INFO_NEW, "Embedded Metadata XMP Custom Tags", customTagXMP.getTagName()));
				continue;
			}
			
			if (isOverwrite) {
				customTagsToRemoveXMP.add(existingCustomTagXMP);
				customTagsToAddXMP.add(customTagXMP);
				log.info(String.format(CUSTOM_TAGS_XMP_IMPORT_INFO_OVERWRITE, "Embedded Metadata XMP Custom Tags", customTagXMP.getTagName()));
			}
			else {
				log.info(String.format(CUSTOM_TAGS_XMP_IMPORT_INFO_SKIP, "Embedded Metadata XMP Custom Tags", customTagXMP.getTagName()));
			}
		}
		
		// Clearing the Hibernate session detaches every entity it currently holds, including the
		// stored configurations just retrieved, so the update tasks start with an empty
		// first-level cache.
		request.getStorageContext().getHibernateSession().clear();
		
		// The update is skipped when a type has nothing to add or remove, for example when every
		// imported tag was a skipped duplicate.
		if (customTagsToAddEXIF.size() > 0 || customTagsToRemoveEXIF.size() > 0) {
			try {
	    		// The typed lists are cast to raw List to fit the UpdateCustomTagsTask
	    		// constructor, which is why executeTask suppresses unchecked and rawtypes
	    		// warnings.
	    		UpdateCustomTagsTask updateCustomTagsEXIFTask = new UpdateCustomTagsTask("EXIF", (List) customTagsToAddEXIF, (List) customTagsToRemoveEXIF);
	    		updateCustomTagsEXIFTask.execute(request, session);
			}
			catch (BaseTeamsException bte) {
			    // If a later type's update fails, the updates already run for earlier types are
			    // not undone here; the exception is rethrown with a type-specific message.
			    log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Embedded Metadata") + bte.getMessage());
			    String errorText = "Error updating Embedded Metadata EXIF Custom Tags";
			    addErrorMessageToExceptionData(bte, errorText, true);
				throw bte;			
			}
		}

		// IPTC update runs only after the EXIF update has finished without an exception.
		if (customTagsToAddIPTC.size() > 0 || customTagsToRemoveIPTC.size() > 0) {
			try {
	    		UpdateCustomTagsTask updateCustomTagsIPTCTask = new UpdateCustomTagsTask("IPTC", (List) customTagsToAddIPTC, (List) customTagsToRemoveIPTC);
	    		updateCustomTagsIPTCTask.execute(request, session);
			}
			catch (BaseTeamsException bte) {
			    log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Embedded Metadata") + bte.getMessage());
			    String errorText = "Error updating Embedded Metadata IPTC Custom Tags";
			    addErrorMessageToExceptionData(bte, errorText, true);
				throw bte;			
			}
		}

		// XMP is the last update; reaching the code after it means every needed update completed.
		if (customTagsToAddXMP.size() > 0 || customTagsToRemoveXMP.size() > 0) {
			try {
	    		UpdateCustomTagsTask updateCustomTagsXMPTask = new UpdateCustomTagsTask("XMP", (List) customTagsToAddXMP, (List) customTagsToRemoveXMP);
	    		updateCustomTagsXMPTask.execute(request, session);
			}
			catch (BaseTeamsException bte) {
			    log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Embedded Metadata") + bte.getMessage());
			    String errorText = "Error updating Embedded Metadata XMP Custom Tags";
			    addErrorMessageToExceptionData(bte, errorText, true);
				throw bte;			
			}
		}
		
		// True is returned whenever the early return was not taken, even if every imported tag was
		// skipped and no update ran.
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		result.setResultObject(true);
		return result;
    }
    
	/**
	 * Returns the first stored EXIF tag whose tag id and tag name both equal the imported tag's,
	 * or null if none does. Example: an imported tag with id A and name Caption matches a stored
	 * tag with id A and name Caption, but not one with id A and name Title, so that import is
	 * treated as new.
	 */
	private EXIFCustomEmbeddedMetadataConfiguration getDuplicateCustomTagEXIF(
			EXIFCustomEmbeddedMetadataConfiguration newCustomTag,
			List<EXIFCustomEmbeddedMetadataConfiguration> existingCustomTags) {
		for (EXIFCustomEmbeddedMetadataConfiguration existingCustomTag : existingCustomTags) {
			if (existingCustomTag.getTagId().equals(newCustomTag.getTagId()) 
					&& existingCustomTag.getTagName().equals(newCustomTag.getTagName())) {
				return existingCustomTag;
			}
		}
		return null;
	}
	
	/**
	 * IPTC counterpart of getDuplicateCustomTagEXIF, using the same id-and-name rule and the same
	 * first-match, null-if-none result.
	 */
	private IPTCCustomEmbeddedMetadataConfiguration getDuplicateCustomTagIPTC(
			IPTCCustomEmbeddedMetadataConfiguration newCustomTag,
			List<IPTCCustomEmbeddedMetadataConfiguration> existingCustomTags) {
		for (IPTCCustomEmbeddedMetadataConfiguration existingCustomTag : existingCustomTags) {
			if (existingCustomTag.getTagId().equals(newCustomTag.getTagId()) 
					&& existingCustomTag.getTagName().equals(newCustomTag.getTagName())) {
				return existingCustomTag;
			}
		}
		return null;
	}
		
	/**
	 * Matches on tag name only; the first stored XMP tag with an equal name is returned, and null
	 * means the imported tag is new.
	 */
	private XMPCustomEmbeddedMetadataConfiguration getDuplicateCustomTagXMP(
			XMPCustomEmbeddedMetadataConfiguration newCustomTag,
			List<XMPCustomEmbeddedMetadataConfiguration> existingCustomTags) {
		for (XMPCustomEmbeddedMetadataConfiguration existingCustomTag : existingCustomTags) {
			if (existingCustomTag.getTagName().equals(newCustomTag.getTagName())) {
				return existingCustomTag;
			}
		}
		return null;
	}
}
