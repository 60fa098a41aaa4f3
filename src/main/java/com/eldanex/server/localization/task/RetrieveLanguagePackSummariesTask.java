/*
 * Builds one summary per locale code from all stored base localization files. Files are grouped in
 * a map keyed by locale code. The first file seen for a locale supplies the summary's code, name
 * and version, and later files only fill in a version that is still missing. The map's values
 * become the result list.
 */
package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LanguagePackSummary;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns summary information for all language packs.
 *
 */
public class RetrieveLanguagePackSummariesTask extends TeamsTask<List<LanguagePackSummary>> {

    @Override
    protected TaskResult<List<LanguagePackSummary>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // With a null or empty file list this empty list is the result, so callers receive an
        // empty list rather than null.
        List<LanguagePackSummary> summaryList = new ArrayList<LanguagePackSummary>();

        // Retrieve all base localization files
        List<LocalizationFile> existingBaseList = LocalizationStorageManager.getInstance()
                .retrieveBaseLocalizationFiles(null, null, request.getStorageContext());

        // Iterate through these localization files and collate into a map of localeCode to LanguagePackSummary objects
        if (existingBaseList != null && !existingBaseList.isEmpty()) {
            // Because a HashMap collects the summaries, the returned list has no defined order by
            // locale.
            Map<String, LanguagePackSummary> localeCodeSummaryMap = new HashMap<String, LanguagePackSummary>();
            for (LocalizationFile file : existingBaseList) {
                // Grouping by locale code collapses a pack's several files into one summary. For
                // example, files en with no version, en with "2.1" and fr with "1.0" give two
                // summaries, and en gets version "2.1" from its second file.
                LanguagePackSummary summary = localeCodeSummaryMap.get(file.getLocaleCode());

                if (summary == null) {
                    summary = new LanguagePackSummary(file.getLocaleCode(), file.getLocaleName(), file.getFileVersion());
                    localeCodeSummaryMap.put(summary.getLocaleCode(), summary);
                } else {
                    if (summary.getVersion() == null && file.getFileVersion() != null) {
                        summary.setVersion(file.getFileVersion());
                    }
                }
            }

            // Convert map to a list
            summaryList = new ArrayList<LanguagePackSummary>(localeCodeSummaryMap.values());
        }

        // Build and return task result
        TaskResult<List<LanguagePackSummary>> result = new TaskResult<List<LanguagePackSummary>>();
        result.setResultObject(summaryList);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // No action required
    }

}
