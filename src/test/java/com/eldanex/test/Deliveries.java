package com.eldanex.test;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.SystemProperty;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.system.SystemConfigurationData;
import com.eldanex.system.SystemSettingsSearchResponse;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.transformer.interfaces.TransformerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Export deliveries as they are set up: a transformer that an administrator installs through TransformerBean, a delivery
 * template of it with the user's values, the settings an administrator makes or adds, an export of assets; and the FTP and SFTP servers of scripts/start.sh that
 * deliveries upload to: this host as the clients find it (teams.server.host of $TEAMS_HOME/config/teams-client.properties),
 * the ports and login of scripts/settings.sh (FTP_PORT, SFTP_PORT, FTP_USER, FTP_PASSWORD, with the same defaults), and
 * their folders.
 */
public final class Deliveries
{
	public static final String FTP_PORT = env("FTP_PORT", "2121");
	public static final String SFTP_PORT = env("SFTP_PORT", "2222");
	public static final String USER = env("FTP_USER", "teamsftp");
	public static final String PASSWORD = env("FTP_PASSWORD", "teamsftp-1");

	private Deliveries()
	{
	}

	private static String env(String name, String defaultValue)
	{
		String value = System.getenv(name);
		return value != null && !value.isEmpty() ? value : defaultValue;
	}

	/** This host, as the clients find the server. */
	public static String host() throws Exception
	{
		Properties client = new Properties();
		try (InputStream in = new FileInputStream(new File(SystemProperty.getTeamsHome(), "config/teams-client.properties")))
		{
			client.load(in);
		}
		return client.getProperty("teams.server.host");
	}

	/** The folder of a server of scripts/start.sh (ftp, sftp) under $WILDFLY_BASE, else beside $TEAMS_HOME. */
	public static File folder(String server)
	{
		String base = System.getenv("WILDFLY_BASE");
		return new File(base != null ? base : new File(SystemProperty.getTeamsHome()).getAbsoluteFile().getParent(), server);
	}

	/**
	 * Installs a transformer of the class: a delivery (named location) transformer, else an export job transformer; its
	 * arguments (numbered 1, 2, ... in this order) editable text, each with the option given at its place, if any.
	 */
	public static TeamsIdentifier transformer(Class<?> implementation, boolean delivery, String[] names, String... options) throws Exception
	{
		SecuritySession session = DeployedServer.session();
		String unique = Long.toString(System.nanoTime());
		TransformerInfo info = new TransformerInfo();
		info.setId(new TeamsIdentifier("TEST." + implementation.getSimpleName().toUpperCase() + "." + unique));
		info.setName(implementation.getSimpleName() + "-" + unique);
		info.setImplementationClass(implementation.getName());
		info.setNamedLocationTransformer(delivery);
		info.setExportJobTransformer(!delivery);
		TransformerService transformers = DeployedServer.bean("TransformerBean", TransformerService.class);
		TransformerInfo added = transformers.addTransformerInfo(info, session);
		for (int i = 0; i < names.length; i++)
		{
			TransformerArgument argument = new TransformerArgument();
			argument.setTransformerID(added.getId());
			argument.setLegacyTransformerId(new TeamsNumberIdentifier(added.getLegacyId()));
			argument.setName(names[i]);
			argument.setRequired(false);
			argument.setArgumentOption(i < options.length ? options[i] : null);
			argument.setDataType(named(transformers.retrieveAllArgumentDataTypes(session).values(), "STRING"));
			argument.setOptionType(named(transformers.retrieveAllArgumentOptionTypes(session).values(), "TEXT"));
			argument.setDisplay(named(transformers.retrieveAllArgumentDisplayModes(session).values(), "EDITABLE"));
			transformers.addTransformerArgument(argument, session);
		}
		return added.getId();
	}

	/** A delivery template of the transformer with the user's values of its arguments 1, 2, ... (null: no value given). */
	public static DeliveryTemplate template(TeamsIdentifier transformerId, String... values) throws Exception
	{
		DeliveryTemplate template = new DeliveryTemplate();
		template.setTransformerId(transformerId);
		template.setName("template-" + System.nanoTime());
		template.setId(DeployedServer.bean("TransformerBean", TransformerService.class).addTransformerInstance(template, DeployedServer.session()));
		List<TransformerInstanceValue> given = new ArrayList<TransformerInstanceValue>();
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null)
			{
				given.add(new TransformerInstanceValue(i + 1, values[i]));
			}
		}
		template.setAttributeValues(given);
		return template;
	}

	/** An export of the assets' master content (no job transformer). */
	public static ExportRequest request()
	{
		ExportRequest request = new ExportRequest();
		ExportContentRequest content = new ExportContentRequest();
		content.setExportMasterContent(true);
		request.setContentRequest(content);
		return request;
	}

	/** Exports the assets at once (ExportBean.submitExportJob) as the session's user; the export's folder is named after the list, else its id. */
	public static ExportResult export(String name, List<AssetIdentifier> ids, ExportRequest request, SecuritySession session) throws Exception
	{
		ExportList list = new ExportList(name, false, null, null);
		for (AssetIdentifier id : ids)
		{
			list.getElementList().add(new AssetExportElement(id));
		}
		return DeployedServer.bean("ExportBean", ExportService.class).submitExportJob(list, request, session);
	}

	/** Sets a setting (component, key, name) through SystemBean, as an administrator does. */
	public static void setting(String component, String key, String name, String value) throws Exception
	{
		SecuritySession session = DeployedServer.session();
		SystemService system = DeployedServer.bean("SystemBean", SystemService.class);
		for (SystemSettingsSearchResponse found : system.searchSystemSettings(name, session).getSystemSettingsSearchResponses())
		{
			if (found.getComponentName().equals(component) && found.getKeyName().equals(key) && found.getName().equals(name))
			{
				for (SystemConfigurationData setting : system.retrieveSystemSettingsComponentById(new TeamsNumberIdentifier(found.getComponentId()),
					session).getSystemConfigurationDataList())
				{
					if (setting.getName().equals(name))
					{
						setting.setValue(value);
						system.addOrUpdateSystemSetting(setting, session);
					}
				}
			}
		}
	}

	/**
	 * Adds a setting that does not ship (component, key, name) to its component through SystemBean, as an administrator
	 * does; closing the answer removes it again.
	 */
	public static AutoCloseable addedSetting(String component, String key, String name, String value) throws Exception
	{
		SecuritySession session = DeployedServer.session();
		SystemService system = DeployedServer.bean("SystemBean", SystemService.class);
		TeamsNumberIdentifier componentId;
		try (Connection db = Database.connect(); ResultSet row = Database.prepare(db,
			"SELECT ID FROM SYSTEM_SETTINGS_COMPONENT WHERE COMPONENT = ? AND KEY_NAME = ?", component, key).executeQuery())
		{
			row.next();
			componentId = new TeamsNumberIdentifier(row.getLong(1));
		}
		SystemConfigurationData setting = new SystemConfigurationData();
		setting.setComponentId(componentId);
		setting.setName(name);
		setting.setValue(value);
		system.addOrUpdateSystemSetting(setting, session);
		return () -> system.deleteSystemSetting(componentId, system.retrieveSystemSettingsComponentById(componentId, session)
			.getSystemConfigurationDataList().stream().filter(s -> s.getName().equals(name)).collect(Collectors.toList()), session);
	}

	/** The type of the given name among the shipped ones. */
	private static <T> T named(Collection<T> types, String name)
	{
		return types.stream().filter(type -> name.equals(type.toString())).findFirst().get();
	}
}
