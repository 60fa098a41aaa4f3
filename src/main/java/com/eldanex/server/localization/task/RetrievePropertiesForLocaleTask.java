/*
 * Loads the UI properties file for one locale and returns its entries as a string map. executeTask
 * fetches every UI_PROPERTIES file for the locale, picks the one to use, and hands it to
 * parseProperties. parseProperties reads the file contents as UTF-8 into the shared map. If no
 * file qualifies or its contents are null, the result is an empty map.
 */
package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves and parses the UI properties for the given locale.
 *
 */
public class RetrievePropertiesForLocaleTask extends TeamsTask<Map<String, String>> {

    private static final Log log = LogFactory.getLog(RetrievePropertiesForLocaleTask.class);

    private String localeCode;

    /**
     * Sole constructor
     * @param localeCode the code of the language to retrieve UI properties for (can't be null)
     */
    public RetrievePropertiesForLocaleTask(String localeCode) {
        this.localeCode = localeCode;
    }

    @Override
    protected TaskResult<Map<String, String>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        Map<String, String> propertyMap = new HashMap<String, String>();

        // Retrieve all UI_PROPERTIES localization files for the locale
        List<LocalizationFile> propertyFiles = LocalizationStorageManager.getInstance().retrieveLocalizationFiles(
                localeCode, LocalizationFileType.UI_PROPERTIES, request.getStorageContext());

        // Get enabled custom version of file if available, otherwise the default one
        LocalizationFile enabledFile = null;
        if (propertyFiles != null) {
            for (LocalizationFile file : propertyFiles) {
                // The first non-custom file is kept only while nothing is chosen yet, and any
                // enabled custom file replaces the choice. For example, [default, enabled custom]
                // picks the custom file and [disabled custom, default] picks the default. [enabled
                // custom, default] keeps the custom file because enabledFile is already set. A
                // disabled custom file is never chosen.
                if (!file.isCustom() && enabledFile == null) {
                    enabledFile = file;
                } else if (file.isCustom() && file.isEnabled()) {
                    enabledFile = file;
                }
            }
        }

        // Parse the property set
        if (enabledFile != null) {
            parseProperties(propertyMap, enabledFile);
        }

        TaskResult<Map<String, String>> result = new TaskResult<Map<String, String>>();
        result.setResultObject(propertyMap);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("localeCode", localeCode);
    }

    private void parseProperties(Map<String, String> propertyMap, LocalizationFile enabledFile) {
        // Null contents leave the map empty rather than raising an exception.
        if (enabledFile.getFileContents() == null) {
            return;
        }

        Properties props = new Properties();
        ByteArrayInputStream inStream = null;
        String prop, val;
        try {
            inStream = new ByteArrayInputStream(enabledFile.getFileContents().getBytes("UTF-8"));
            // Encoding the string as UTF-8 and reading it back through a UTF-8 reader keeps
            // characters outside Latin-1, which the byte-stream overload of Properties.load would
            // read as ISO-8859-1.
            props.load(new InputStreamReader(inStream, "UTF-8"));
            for (Object o : props.keySet()) {
                prop = (String) o;
                val = props.getProperty(prop);
                propertyMap.put(prop, val);
            }

        } catch (IOException ie) {
            // A read error makes load fail before any entry is copied, so the map stays empty. The
            // failure is only logged, and the task still returns a result.
            log.warn("IO Exception whilst parsing properties for \"" + enabledFile.getLocaleCode() + "\"", ie);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    // No action required
                }
            }
        }


    }

}
