package com.eldanex.bulkdataloader;

import com.eldanex.common.exception.BaseTeamsException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class, which returns the encoding
 * and number of unreadable bom bytes
 */
public class BOMSkipUtil {

	/**
	 * Class level logger. Used to log information, warning, debug, error etc... levels of
	 * information to the logger
	 */
	private static final Log log = LogFactory.getLog(BOMSkipUtil.class);
	/**
	 * member variable for un read bytes of bom
	 */
	private int unRead = 0;
	/**
	 * member variable for encoding of xml file
	 */
	private String encoding = null;	
	
	public void setUnRead(int unRead) {
		this.unRead = unRead;
	}
	public int getUnRead() {
		return unRead;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getEncoding() {
		return encoding;
	}
	/**
	 * Initialize BOMSkipUtil object, with encoding and number of unreadable bytes
	 * @param in
	 * @throws BaseTeamsException
	 */
	public void init(InputStream in) throws BaseTeamsException {
		
		int BOM_SIZE = 4;
		byte bom[] = new byte[BOM_SIZE];
		
		try {
			int unRead = 0;
			String enc = null;
			// Reads at most four bytes in one call; bytesRead may be fewer than four, or -1 on an
			// empty stream, and the byte checks below read the zero-filled buffer regardless.
			int bytesRead = in.read(bom, 0, bom.length);
		
			// The UTF-16LE test runs before the UTF-32LE test, so a stream starting FF FE 00 00 is
			// always reported as UTF-16LE and the UTF-32LE branch is never reached.
			if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
				enc = "UTF-8";
				// With a full four-byte read this gives 3, and the UTF-16 branches give 2; when no
				// byte order mark matches, unRead stays 0 and the encoding stays null.
				unRead = bytesRead - 1;
			} else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
				enc = "UTF-16BE";
				unRead = bytesRead - 2;
			} else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
				enc = "UTF-16LE";
				unRead = bytesRead - 2;
			} else if (bom[0] == 0x00 && bom[1] == 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
				enc = "UTF-32BE";
				unRead = bytesRead;
			} else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0x00 && bom[3] == 0x00) {
				enc = "UTF-32LE";
				unRead = bytesRead;
			}
			
			// The fields are set only after the whole read succeeds, so an IOException leaves the
			// values from any earlier call.
			setEncoding(enc);
			setUnRead(unRead);
		}
		catch (IOException io) {
			throw new BaseTeamsException("message.error.xml.asset.xml-io-error", "An error occurred while read bom characters from inputstream: " + io, io);
		}
	}
}
