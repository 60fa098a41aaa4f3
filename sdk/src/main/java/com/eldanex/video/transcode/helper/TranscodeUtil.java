package com.eldanex.video.transcode.helper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.File;

/**
 * Helpers of video transcoding: telling drop-frame timecodes and giving source files names the transcoder can take (ASCII only).
 */
public class TranscodeUtil
{
	private static final Log log = LogFactory.getLog(TranscodeUtil.class);

	private TranscodeUtil()
	{
	}

	/**
	 * @return whether a SMPTE timecode is written in drop-frame form (';' or '.' before the frames)
	 */
	public static boolean isDropTimeFormat(String smpte)
	{
		return smpte != null && (smpte.indexOf(';') >= 0 || smpte.indexOf('.') >= 0);
	}

	/**
	 * Renames a file whose name has characters outside ASCII to the asset id (characters other than letters, digits, '-', '_' and '.' made '_') with the file's extension, in the same directory.
	 *
	 * @return the new path, or the old one when the rename could not be done
	 */
	public static String renameToAsciiFileName(String assetId, String filePath)
	{
		File file = new File(filePath);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? toAscii(name.substring(dot)) : "";
		String base = toAscii(assetId != null ? assetId : "file");
		File target = new File(file.getParentFile(), base + extension);
		for (int i = 1; target.exists() && !target.equals(file); i++)
		{
			target = new File(file.getParentFile(), base + "_" + i + extension);
		}
		if (file.renameTo(target))
		{
			return target.getAbsolutePath();
		}
		log.warn("Could not rename " + filePath + " to " + target.getAbsolutePath());
		return filePath;
	}

	private static String toAscii(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			sb.append((c < 128 && (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')) ? c : '_');
		}
		return sb.toString();
	}
}
