package com.eldanex.common.video;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.SystemProperty;

/**
 * Reads delivery profiles from delivery-profiles.properties (UTF-8), looked for in
 * $TEAMS_HOME/config and then on the class path. Keys of a profile NAME:
 * <pre>
 * NAME.exportTo.content = file | ftp | grassValley
 * NAME.exportTo.metadata = file | ftp
 * NAME.output.N.formatFactory = FACTORY          (optional; an output with one is transcoded)
 * NAME.output.N.destination.M.type = file | ftp | grassValley
 * NAME.output.N.destination.M.PARAM = VALUE      (e.g. path, hostname, username, password)
 * </pre>
 * Outputs and destinations are numbered from 0 without gaps.
 */
public final class DeliveryProfileHelper
{
	private static final Log log = LogFactory.getLog(DeliveryProfileHelper.class);

	/** Name of the delivery profiles file. */
	public static final String FILE_NAME = "delivery-profiles.properties";

	private DeliveryProfileHelper()
	{
	}

	/**
	 * @throws DeliveryProfileException if the profiles cannot be read or name no such profile
	 */
	public static DeliveryProfileDetail getDeliveryProfileDetailForProfileName(String profileName)
			throws DeliveryProfileException
	{
		return getDeliveryProfileDetail(loadProfiles(), profileName);
	}

	/**
	 * Builds the named profile from the given profile definitions.
	 *
	 * @throws DeliveryProfileException if they hold no such profile
	 */
	static DeliveryProfileDetail getDeliveryProfileDetail(Properties profiles, String profileName)
			throws DeliveryProfileException
	{
		if (profileName == null || profileName.trim().length() == 0)
		{
			throw new DeliveryProfileException("No delivery profile name given");
		}
		String prefix = profileName.trim() + ".";
		String content = trimmed(profiles.getProperty(prefix + "exportTo.content"));
		String metadata = trimmed(profiles.getProperty(prefix + "exportTo.metadata"));
		List<DeliveryProfileOutput> outputs = new ArrayList<DeliveryProfileOutput>();
		for (int n = 0;; n++)
		{
			String outputPrefix = prefix + "output." + n + ".";
			String factory = trimmed(profiles.getProperty(outputPrefix + "formatFactory"));
			List<DeliveryProfileDestination> destinations = new ArrayList<DeliveryProfileDestination>();
			for (int m = 0;; m++)
			{
				String destPrefix = outputPrefix + "destination." + m + ".";
				String type = trimmed(profiles.getProperty(destPrefix + "type"));
				if (type == null)
				{
					break;
				}
				HashMap<String, String> parms = new HashMap<String, String>();
				for (String key : profiles.stringPropertyNames())
				{
					if (key.startsWith(destPrefix) && !key.equals(destPrefix + "type"))
					{
						parms.put(key.substring(destPrefix.length()), profiles.getProperty(key).trim());
					}
				}
				destinations.add(new DeliveryProfileDestination(type, parms));
			}
			if (factory == null && destinations.isEmpty())
			{
				break;
			}
			outputs.add(new DeliveryProfileOutput(factory,
					destinations.toArray(new DeliveryProfileDestination[destinations.size()])));
		}
		if (content == null && metadata == null && outputs.isEmpty())
		{
			throw new DeliveryProfileException("Unknown delivery profile [" + profileName + "]");
		}
		return new DeliveryProfileDetail(profileName.trim(), new DeliveryProfileExportTo(content, metadata),
				outputs.toArray(new DeliveryProfileOutput[outputs.size()]));
	}

	private static String trimmed(String value)
	{
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	/**
	 * Reads the profiles file on every call, so edits take effect on the next delivery.
	 */
	private static Properties loadProfiles() throws DeliveryProfileException
	{
		Properties props = new Properties();
		String home = SystemProperty.getTeamsHome();
		File file = home == null ? null : new File(new File(home, "config"), FILE_NAME);
		try
		{
			if (file != null && file.isFile())
			{
				try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
				{
					props.load(reader);
				}
			}
			else
			{
				InputStream in = DeliveryProfileHelper.class.getClassLoader().getResourceAsStream(FILE_NAME);
				if (in == null)
				{
					throw new DeliveryProfileException("No " + FILE_NAME + " in $TEAMS_HOME/config or on the class path");
				}
				try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
				{
					props.load(reader);
				}
			}
		}
		catch (IOException e)
		{
			log.error("Unable to read " + FILE_NAME, e);
			throw new DeliveryProfileException("Unable to read " + FILE_NAME, e);
		}
		return props;
	}
}
