/*
 * Loads file handling templates from XML files in a directory under the Teams home directory and
 * keeps those that pass validation and have a unique name and id. The kept templates are cached as
 * one collection in CacheManager. Lookups and descriptor listing read that cache and call
 * initialize on a miss, so the first call while the cache is empty reads the directory. Each file
 * is deserialized as a SimpleFileHandlingTemplate by a shared JAXB serializer. Duplicates are
 * found by two comparators that record, while sorting, every template that compares equal to
 * another, and every such template is dropped.
 */
package com.eldanex.server.export.template.service;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.serialization.BeanXMLSerializer;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.AssetFileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplate;
import com.eldanex.export.templates.FileHandlingTemplateDescriptor;
import com.eldanex.server.export.template.FileHandlingTemplateStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SimpleFileHandlingTemplateStorageManager implements FileHandlingTemplateStorageManager {

	/**
	 * Key within the "EXPORT_TEMPLATES" cache region; cacheFileHandlingTemplate writes and
	 * getCachedFileHandlingTemplate reads the same pair.
	 */
	private static final String CACHE_KEY = "FILE_HANDLING";
	
    private static final Log log = LogFactory.getLog(SimpleFileHandlingTemplateStorageManager.class);

    private static BeanXMLSerializer serializer = new JAXBSerializer();

    /**
     * Resolves the directory named by the EXPORT/SERVER/FILE_HANDLING_TEMPLATE_DIR preference, or
     * its default, against the Teams home directory and returns the absolute path. A missing
     * directory is logged and created, and mkdir makes only the last level of the path.
     */
    public String getStorageDirectory() {

        File teamshome = TeamsConstants.TEAMS_HOME_DIR;

        String storageDirectory = Preferences.getPreference("EXPORT", "SERVER",
            "FILE_HANDLING_TEMPLATE_DIR", "data\\exporttemplates");

        File storageDir = new File(teamshome, storageDirectory);
        if (!storageDir.exists()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Create directory to hold file handling templates [");
            builder.append(storageDir.getAbsolutePath());
            builder.append("]");
            log.info(builder.toString());

            storageDir.mkdir();
        }
        return storageDir.getAbsolutePath();
    }

    /**
     * Rebuilds the cached collection from disk. A file that cannot be read, parsed or validated is
     * logged and skipped without stopping the others. The map runs from template to file path so
     * that the duplicate warnings can name the file.
     */
    void initialize() {
        String exportJobTemplateDir = getStorageDirectory();
        Collection<File> fileNames = retrieveFileNamesFromTemplateDirectory(exportJobTemplateDir);

        Map<FileHandlingTemplate, String> fileNameToExportJobTemplateMap = new HashMap<FileHandlingTemplate, String>();
        for (File xmlFile : fileNames) {
            try {

                // commons-io reads the file with the platform default encoding.
                String xml = FileUtils.readFileToString(xmlFile);
                FileHandlingTemplate template = deserializeFileHandlingTemplate(xml);
                validateFileHandlingTemplateRequiredValues(template);
                fileNameToExportJobTemplateMap.put(template, xmlFile.getAbsolutePath());

            } catch (Exception e) {
                StringBuilder builder = new StringBuilder();
                builder.append("Failure to read template file ");
                builder.append(xmlFile.getAbsolutePath());
                log.error(builder.toString(), e);
            }
        }

        // Only templates left after both duplicate checks are logged and cached, and they replace
        // whatever the cache held.
        Collection<FileHandlingTemplate> validTemplates = evaluateFileHandlingTemplateForDuplicates(fileNameToExportJobTemplateMap);

        for (FileHandlingTemplate exportJobTemplate : validTemplates) {
            StringBuilder builder = new StringBuilder();
            builder.append("Adding export template with name: ");
            builder.append(exportJobTemplate.getName());
            log.info(builder.toString());
        }

        cacheFileHandlingTemplate(validTemplates);
    }

    @Override
    public FileHandlingTemplate retrieveTemplate(TeamsIdentifier fileHandlingTemplateId) {
        // A null id returns null without touching the cache; otherwise the first cached template
        // with an equal id is returned, or null if there is none.
        if (fileHandlingTemplateId != null) {
            Collection<FileHandlingTemplate> fileHandlingTempaltes = getCachedFileHandlingTemplate();
            for (FileHandlingTemplate fileHandlingTemplate : fileHandlingTempaltes) {
                if (fileHandlingTemplateId.equals(fileHandlingTemplate.getId())) {
                    return fileHandlingTemplate;
                }
            }
        }

        return null;
    }

    @Override
    public List<FileHandlingTemplateDescriptor> retrieveExportJobTemplateDescriptors() {
        List<FileHandlingTemplateDescriptor> fileHandlingTemplateDescriptorList = new ArrayList<FileHandlingTemplateDescriptor>();
        // Reading the cache may trigger initialize and so a full directory scan.
        Collection<FileHandlingTemplate> fileHandlingTemplates = getCachedFileHandlingTemplate();
        for (FileHandlingTemplate fileHandlingTemplate : fileHandlingTemplates) {
            // Descriptors carry only the id, name and description.
            FileHandlingTemplateDescriptor fileHandlingTemplateDescriptor = new FileHandlingTemplateDescriptor();
            fileHandlingTemplateDescriptor.setId(fileHandlingTemplate.getId());
            fileHandlingTemplateDescriptor.setName(fileHandlingTemplate.getName());
            fileHandlingTemplateDescriptor.setDescription(fileHandlingTemplate.getDescription());
            fileHandlingTemplateDescriptorList.add(fileHandlingTemplateDescriptor);
        }
        return fileHandlingTemplateDescriptorList;

    }

    /**
     * Both filters accept everything, so every file in the directory and its subdirectories is
     * returned whatever its extension, and each is later parsed as a template.
     */
    Collection<File> retrieveFileNamesFromTemplateDirectory(String directoryLocation) {

        File file = new File(directoryLocation);

        return FileUtils.listFiles(file, TrueFileFilter.INSTANCE,
            TrueFileFilter.INSTANCE);
    }

    /**
     * Rejects a template with no name, no id or an empty asset template collection, each with its
     * own message key. A null asset template collection throws NullPointerException instead, which
     * initialize catches and logs in the same way.
     */
    void validateFileHandlingTemplateRequiredValues(FileHandlingTemplate fileHandlingTemplate)
            throws BaseTeamsException {
        if (fileHandlingTemplate.getName() == null) {
            throw new BaseTeamsException("NO NAME PROVIDED",
                "Please provide an ExportJobTemplateDescriptor for the ExportJobTemplate");
        }

        if (fileHandlingTemplate.getId() == null) {
            throw new BaseTeamsException("NO TEMPLATE DESCRIPTOR ID PROVIDED",
                "Please provide an unique identifier for the ExportJobTemplate");
        }

        if (fileHandlingTemplate.getName() == null) {
            throw new BaseTeamsException("NO TEMPLATE DESCRIPTOR NAME PROVIDED",
                "Please provide an unique name for the ExportJobTemplate");
        }

        if (fileHandlingTemplate.getAssetFileHandlingTemplates().size() == 0) {
            throw new BaseTeamsException("NO ASSET INFORMATION TEMPLATE PROVIDED",
                "Please provide a asset information templates");

        }

    }

    /**
     * Returns the map's key set, a live view, after removing the duplicates from it, which also
     * removes their entries from the map. A template is dropped when any other template has the
     * same name or the same id, so both members of a pair go. Example: if a.xml and b.xml are both
     * named "Photos", each gets a warning and neither is kept.
     */
    Collection<FileHandlingTemplate> evaluateFileHandlingTemplateForDuplicates(
            Map<FileHandlingTemplate, String> fileNameToFileHandlingTemplateMap) {
        Collection<FileHandlingTemplate> templates = fileNameToFileHandlingTemplateMap.keySet();
        List<FileHandlingTemplate> teamplateList = new ArrayList<FileHandlingTemplate>(templates);
        // check for same names.
        // This will invoke comparator so need a copy if another comparator is
        // needed
        Collection<FileHandlingTemplate> inValidTemplates = new NameFilter()
                .getDuplicateNamedTemplates(teamplateList);

        for (FileHandlingTemplate fileHandlingTemplate : inValidTemplates) {
            String fileName = fileNameToFileHandlingTemplateMap.get(fileHandlingTemplate);
            StringBuilder builder = new StringBuilder();
            builder.append("FileHandlingTemplate [");
            builder.append(fileName);
            builder.append("] has the same name as another template.");
            log.warn(builder.toString());
        }

        // Removing from the key set also removes from the passed map; the sorted copy still holds
        // these templates for the id pass.
        templates.removeAll(inValidTemplates);

        // check for duplicate ids
        inValidTemplates = new TemplateIdFilter().getDuplicateNamedTemplates(teamplateList);
        for (FileHandlingTemplate fileHandlingTemplate : inValidTemplates) {
            String fileName = fileNameToFileHandlingTemplateMap.get(fileHandlingTemplate);
            StringBuilder builder = new StringBuilder();
            builder.append("FileHandlingTemplate [");
            builder.append(fileName);
            builder.append("] has the same id as another template.");
            log.warn(builder.toString());
        }
        templates.removeAll(inValidTemplates);

        return templates;
    }

    /**
     * Stores the collection as given, replacing any earlier entry under the same key.
     */
    void cacheFileHandlingTemplate(Collection<FileHandlingTemplate> exportJobTemplates) {
        CacheManager.getInstance().setCachedObject("EXPORT_TEMPLATES",
            CACHE_KEY, exportJobTemplates);
    }

    Collection<FileHandlingTemplate> getCachedFileHandlingTemplate() {

        // On a miss, initialize scans the directory and the collection is read back from the
        // cache.
        Collection<FileHandlingTemplate> templates = (Collection<FileHandlingTemplate>) CacheManager
                .getInstance().getCachedObject("EXPORT_TEMPLATES",
                    CACHE_KEY);

        if (templates == null) {
            initialize();
            templates = (Collection<FileHandlingTemplate>) CacheManager.getInstance()
                    .getCachedObject("EXPORT_TEMPLATES", CACHE_KEY);

        }

        return templates;
    }

    /**
     * Both serialize methods pass the bean as given to the shared JAXB serializer.
     */
    String serializeFileHandlingTemplate(FileHandlingTemplate template) {
        return serializer.serializeBean(template);
    }

    String serializeAssetFileHandlingTemplate(AssetFileHandlingTemplate template) {
        return serializer.serializeBean(template);
    }

    /**
     * Always binds to SimpleFileHandlingTemplate so that the content type map is filled, and
     * returns the result as its FileHandlingTemplate supertype.
     */
    FileHandlingTemplate deserializeFileHandlingTemplate(String xml) {
        return (FileHandlingTemplate) serializer.deserializeBean(xml,
            SimpleFileHandlingTemplate.class);
    }

    AssetFileHandlingTemplate deserializeAssetFileHandlingTemplate(String xml) {
        AssetFileHandlingTemplate template = serializer
                .deserializeBean(xml, AssetFileHandlingTemplate.class);
        return template;
    }

    /**
     * Comparator with a side effect: every pair it finds equal during the sort goes into
     * duplicateNames, which the method returns after sorting the list in place by name. Each
     * instance keeps its set, so a new instance is made for each check.
     */
    class NameFilter implements Comparator<FileHandlingTemplate> {
        private HashSet<FileHandlingTemplate> duplicateNames = new HashSet<FileHandlingTemplate>();

        public Collection<FileHandlingTemplate> getDuplicateNamedTemplates(
                List<FileHandlingTemplate> fileHandlingTemplates) {
            Collections.sort(fileHandlingTemplates, this);

            return duplicateNames;
        }

        @Override
        public int compare(FileHandlingTemplate o1, FileHandlingTemplate o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();
            int result = 0;

            // Null names sort before non-null ones, and two null names count as equal and so as
            // duplicates.
            if (name1 != null && name2 != null) {
                result = name1.compareTo(name2);
            } else if (name1 == null && name2 == null) {
                result = 0;
            } else if (name1 == null) {
                result = -1;
            } else {
                result = 1;
            }

            // Adding both sides means no copy of a repeated name survives; the set relies on the
            // templates' own equals and hashCode.
            if (result == 0) {
                duplicateNames.add(o1);
                duplicateNames.add(o2);
            }

            return result;
        }
    }

    /**
     * Follows the same scheme as NameFilter but compares ids by their asString text; its
     * duplicateNames set collects templates with equal ids.
     */
    class TemplateIdFilter implements Comparator<FileHandlingTemplate> {
        private HashSet<FileHandlingTemplate> duplicateNames = new HashSet<FileHandlingTemplate>();

        public Collection<FileHandlingTemplate> getDuplicateNamedTemplates(
                List<FileHandlingTemplate> fileHandlingTemplates) {
            Collections.sort(fileHandlingTemplates, this);
            return duplicateNames;
        }

        @Override
        public int compare(FileHandlingTemplate o1, FileHandlingTemplate o2) {
            int result = 0;
            String id1 = null;

            if (o1.getId() != null) {
                id1 = o1.getId().asString();
            }

            String id2 = null;

            if (o2.getId() != null) {
                id2 = o2.getId().asString();
            }

            // Null ids sort first and two null ids count as equal, though validation has already
            // kept templates with null ids out of the map.
            if (id1 != null && id2 != null) {
                result = id1.compareTo(id2);
            } else if (id1 == null && id2 == null) {
                result = 0;
            } else if (id1 == null) {
                result = -1;
            } else {
                result = 1;
            }

            if (result == 0) {
                duplicateNames.add(o1);
                duplicateNames.add(o2);
            }

            return result;
        }
    }

}
