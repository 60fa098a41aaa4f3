package com.eldanex.server.security.session.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * Reads the installed licence for {@link LicenseInfoManager}. The licence is issued and signed
 * by the vendor; this build holds no means of verifying such a licence, so the reader refuses:
 * with no licence file installed, and equally with a file it cannot verify. Nothing is ever
 * filled in from an unverified file, and there is no default licence.
 */
public final class NastyLicenseFileUtil
{
	private static final Log log = LogFactory.getLog(NastyLicenseFileUtil.class);

	/** System property naming the licence file. */
	public static final String LICENSE_FILE_PROPERTY = "teams.license.file";

	/** Where the licence file lies under TEAMS_HOME when the property is not set. */
	public static final String DEFAULT_LICENSE_PATH = "config" + File.separator + "license" + File.separator + "teams.lic";

	private NastyLicenseFileUtil()
	{
	}

	/**
	 * Fills info (type at index 1, user count at 2, trial days at 3, trial start at 4) from the
	 * verified licence.
	 * @throws BaseTeamsException always in this build: when no licence file is installed, and when
	 *         the installed file cannot be verified
	 */
	public static void getInfo(String[] info) throws BaseTeamsException
	{
		File file = getLicenseFile();
		if (file == null || !file.isFile() || !file.canRead())
		{
			log.error("No licence installed" + (file == null ? "" : " at " + file.getAbsolutePath()));
			throw new BaseTeamsException("message.error.license.not.found", "No licence is installed"
					+ (file == null ? " (TEAMS_HOME is not set)." : " (" + file.getAbsolutePath() + ")."));
		}
		log.error("The licence at " + file.getAbsolutePath() + " cannot be verified in this build");
		throw new BaseTeamsException("message.error.license.invalid", "The licence at " + file.getAbsolutePath()
				+ " cannot be verified.");
	}

	/**
	 * @return the licence file named by the setting, else the one under TEAMS_HOME, else null
	 */
	static File getLicenseFile()
	{
		String path = System.getProperty(LICENSE_FILE_PROPERTY);
		if (path != null && path.trim().length() > 0)
		{
			return new File(path.trim());
		}
		String home = SystemProperty.getTeamsHome();
		return home == null ? null : new File(home, DEFAULT_LICENSE_PATH);
	}
}
