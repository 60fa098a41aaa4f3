package com.eldanex.server.video.util;

import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.video.transcode.services.VideoTranscodeServices;

/**
 * Holds a single shared transcoder, chosen by a system setting and rebuilt when that setting names
 * a different class.
 */
public class TranscodeService 
{
	private static VideoTranscodeServices transcoder;

	public static VideoTranscodeServices getTranscodeClass()
			throws Exception 
	{
		// The setting is read on every call, so a changed class name takes effect on the next call
		// without a restart.
		String transcodeClassName = getTrascocdeClassName();
		// The static field is read and replaced without synchronization, so concurrent callers may
		// each create an instance.
		if (transcoder == null
				|| !transcoder.getClass().getName().equals(transcodeClassName)) 
		{
			try {
				// Create the class instance of the configured class.
				transcoder = (VideoTranscodeServices) Class.forName(
						transcodeClassName).newInstance();
			} catch (Exception e) {
				String debug = "Unable to instantiate VideoTranscodeServices class "
						+ transcodeClassName;
				// Any creation failure, including a null or unknown class name or a class of the
				// wrong type, is rethrown with the configured name and the original cause.
				throw new Exception(debug, e);
			}
	
		}
		
		return transcoder;
	}
		
	/**
	 * Get the name of class which handles the transcode operations from system
	 * settings.
	 * 
	 */
	private static String getTrascocdeClassName() 
	{
		return SystemSettingTaskHelper.getSystemSetting(
				"VIDEO",
				"TRANSCODE",
				"VIDEO_TRANSCODE_CLASS");
	
	}
}
