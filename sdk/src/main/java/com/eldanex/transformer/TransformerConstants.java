package com.eldanex.transformer;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ids of the system transformers, the classes behind some of them, and the enumerations used to
 * select transformers (mode, type, public flag, level of detail).
 */
public class TransformerConstants
{
	/** Timeout (ms) of an external transformer process when none is configured; 0 waits without limit. */
	public static final long DEFAULT_TRANSFORMER_TIMEOUT = 0L;

	/** Id of the delivery template that sends videos to YouTube. */
	public static final String TRANSFORMER_ID_DELIVER_YOUTUBE = "ELDANEX.TRANSFORMER.YOUTUBE DELIVERY";
	/** Id of the export job transformer that uploads the exported videos to YouTube. */
	public static final TeamsIdentifier TRANSFORMER_ID_DELIVER_YOUTUBE_EXPORT_JOB = new TeamsIdentifier("ELDANEX.TRANSFORMER.YOUTUBE DELIVERY.EXPORT JOB");
	/** Id of the delivery template that e-mails download links. */
	public static final String TRANSFORMER_ID_EMAIL_URL = "ELDANEX.TRANSFORMER.EMAIL URL";
	/** Id of the delivery template that builds a PDF contact sheet. */
	public static final String TRANSFORMER_ID_PDF_CONTACT_SHEET = "ELDANEX.TRANSFORMER.PDF CONTACT SHEET";
	/** Id of the download delivery template. */
	public static final TeamsIdentifier TRANSFORMER_ID_PROFILE_DOWNLOAD = new TeamsIdentifier("ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD");
	/** Id of the transformer that stages clip videos for transcoding. */
	public static final TeamsIdentifier TRANSFORMER_ID_STAGING_VIDEO_DEFAULT = new TeamsIdentifier("ELDANEX.TRANSFORMER.STAGING.VIDEO.DEFAULT");
	/** Id of the transformer that writes metadata into exported files. */
	public static final TeamsIdentifier TRANSFORMER_ID_WRITE_METADATA = new TeamsIdentifier("ELDANEX.TRANSFORMER.WRITE METADATA DEFAULT");
	/** Id of the default ZIP compression export job transformer. */
	public static final TeamsIdentifier TRANSFORMER_ID__DEFAULT_ZIP_COMPRESSION = new TeamsIdentifier("ELDANEX.TRANSFORMER.ZIP COMPRESSION.DEFAULT");
	/** Id of the ZIP compression export job transformer. */
	public static final TeamsIdentifier TRANSFORMER_ID__ZIP_COMPRESSION = new TeamsIdentifier("ELDANEX.TRANSFORMER.ZIP COMPRESSION");

	/** Implementation class of the YouTube delivery template. */
	public static final String TRANSFORMER_DELIVER_YOUTUBE_IMP_CLASS = "com.eldanex.server.export.transformer.YouTubeDeliveryTransformer";
	/** Implementation class of the YouTube export job transformer. */
	public static final String TRANSFORMER_EXPORT_JOB_DELIVER_YOUTUBE_IMP_CLASS = "com.eldanex.server.transformer.impl.DelivertoYouTubeExportJobTransformer";
	/** Wrapper id given to the YouTube export job transformer. */
	public static final String DELIVER_YOUTUBE_WRAPPER_ID = "YOUTUBE";

	/** Which transformers a lookup wants: public ones, private ones or both. */
	public enum PUBLIC_FLAG
	{
		PUBLIC, PRIVATE, BOTH
	}

	/** How much of a transformer a lookup loads. */
	public enum TRANSFORMER_DETAIL
	{
		/** the transformer info only */
		PARTIAL,
		/** with all its arguments */
		FULL,
		/** with the arguments a user may edit */
		EDITABLE,
		/** with the arguments a user may see */
		VIEWABLE
	}

	/** The kind of transformation a transformer is retrieved for. */
	public enum TRANSFORMER_MODE
	{
		IMPORT, EXPORT, EXPORT_JOB, MANAGED_DIRECTORY
	}

	/** The transformer type stored with a transformer; ALL and BOTH select every type. */
	public enum TRANSFORMER_TYPE
	{
		ALL("ALL"), BOTH("BOTH"), IMPORT("IMPORT"), EXPORT("EXPORT"), JOB("JOB"), MANAGED_DIRECTORY("MANAGED_DIRECTORY"),
		ASSET_CONTENT("ASSET_CONTENT"), METADATA("METADATA");

		private final String stringValue;

		TRANSFORMER_TYPE(String stringValue)
		{
			this.stringValue = stringValue;
		}

		/**
		 * @return the value stored in the transformer's type column
		 */
		public String getStringValue()
		{
			return stringValue;
		}
	}

	/**
	 * @return the timeout (ms) of external transformer processes, setting TRANSFORMER/CONFIG/TIMEOUT
	 */
	public static long getDefaultTransformerTimeout()
	{
		return Preferences.getIntPreference("TRANSFORMER", "CONFIG", "TIMEOUT", (int) DEFAULT_TRANSFORMER_TIMEOUT);
	}

	/**
	 * @return the directory where videos are staged for transcoding, setting VIDEO/TRANSCODE/VIDEO_FILE_STAGING_AREA
	 */
	public static String getVideoFileStagingArea()
	{
		return Preferences.getPreference("VIDEO", "TRANSCODE", "VIDEO_FILE_STAGING_AREA");
	}

	/**
	 * @return the clip transcode job settings of VIDEO/TRANSCODE by name: DEFAULT_EXPORT_CLIP_TRANSCODE_JOB
	 *         and the &lt;EXT&gt;_EXPORT_CLIP_TRANSCODE_JOB settings named in VIDEO/TRANSCODE/EXPORT_CLIP_TRANSCODE_JOBS
	 *         (comma separated); settings without a value are left out
	 */
	public static Map<String, Object> getVideoTranscodeResourceEntries()
	{
		Map<String, Object> entries = new LinkedHashMap<String, Object>();
		List<String> names = new ArrayList<String>();
		names.add("DEFAULT_EXPORT_CLIP_TRANSCODE_JOB");
		String listed = Preferences.getPreference("VIDEO", "TRANSCODE", "EXPORT_CLIP_TRANSCODE_JOBS");
		if (listed != null)
		{
			for (String name : listed.split(","))
			{
				if (name.trim().length() > 0)
				{
					names.add(name.trim());
				}
			}
		}
		for (String name : names)
		{
			String value = Preferences.getPreference("VIDEO", "TRANSCODE", name);
			if (value != null)
			{
				entries.put(name, value);
			}
		}
		return entries;
	}
}
