package com.eldanex.admin;

import java.io.File;
import java.util.List;

import com.eldanex.common.SystemProperty;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * Helpers of the administration import: where the installation keeps brandings, report UI files and
 * data, and the duplicate checks that decide whether an imported item is new or an update.
 */
public final class AdminImportUtils {

	/** System property naming the branding folder; by default TEAMS_HOME/TEAMSBrandStorage. */
	public static final String BRANDING_DIRECTORY_PROPERTY = "teams.branding.dir";

	/** System property naming the report UI folder; by default TEAMS_HOME/reports/ui. */
	public static final String REPORTS_UI_DIRECTORY_PROPERTY = "teams.reports.ui.dir";

	private AdminImportUtils() {
	}

	/** The installation folder (TEAMS_HOME); null when it is not set. */
	public static String getTeamsHomeFolder() {
		return SystemProperty.getTeamsHome();
	}

	/** The folder holding one sub-folder per branding (made when missing). */
	public static File getBrandingDirectory() {
		return directory(BRANDING_DIRECTORY_PROPERTY, "TEAMSBrandStorage");
	}

	/** The folder holding the report UI files (made when missing). */
	public static File getReportsUiDirectory() {
		return directory(REPORTS_UI_DIRECTORY_PROPERTY, "reports" + File.separator + "ui");
	}

	private static File directory(String property, String underHome) {
		String path = System.getProperty(property);
		File dir;
		if (path != null && path.trim().length() > 0) {
			dir = new File(path.trim());
		} else {
			String home = getTeamsHomeFolder();
			if (home == null) {
				throw new IllegalStateException("Neither " + property + " nor " + SystemProperty.TEAMS_HOME + " is set");
			}
			dir = new File(home, underHome);
		}
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** True when the list holds the name (ignoring case and surrounding blanks). */
	public static boolean isDuplicateName(String name, List<String> existingNames) {
		if (name == null || existingNames == null) {
			return false;
		}
		for (String existing : existingNames) {
			if (existing != null && existing.trim().equalsIgnoreCase(name.trim())) {
				return true;
			}
		}
		return false;
	}

	/** True when the list holds an id with the same value. */
	public static boolean isDuplicateTeamId(TeamsIdentifier id, List<TeamsIdentifier> existingIds) {
		if (id == null || existingIds == null) {
			return false;
		}
		for (TeamsIdentifier existing : existingIds) {
			if (existing != null && existing.asString() != null && existing.asString().equals(id.asString())) {
				return true;
			}
		}
		return false;
	}

	/** True when the list holds a numeric id with the same value. */
	public static boolean isDuplicateTeamsNumberId(TeamsNumberIdentifier id, List<TeamsNumberIdentifier> existingIds) {
		if (id == null || existingIds == null) {
			return false;
		}
		for (TeamsNumberIdentifier existing : existingIds) {
			if (existing != null && existing.asLong() == id.asLong()) {
				return true;
			}
		}
		return false;
	}
}
