package com.eldanex.server.upgrade;

import com.eldanex.asset.AssetIdentifier;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Splits a multi-image file into separate JPEG files. Layout: the JPEG bytes back to back from
 * offset 0, then for each image a page-number int and a size int, then the total image count int,
 * then the id tag. Everything is read backwards from the end of the file.
 */
public class MultiJPEGFile {
	
	/** Logger */
	private static final Log log = LogFactory.getLog(MultiJPEGFile.class);
	
	// Constants.
	private static final String ID_TAG = "MJPEG-TEAMS";
	/**
	 * readChar consumes two bytes per char, so the 11-character tag takes 22 bytes on disk.
	 */
	private static final int ID_TAG_SEGMENT_SIZE = ID_TAG.length() * 2;
	private static final int INTEGER_LENGTH = 4;
	private static final int TOTAL_IMAGES_SEGMENT_SIZE = INTEGER_LENGTH;
	private static final int PAGE_NUMBER_SEGMENT_SIZE = INTEGER_LENGTH;
	private static final int IMAGE_SIZE_SEGMENT_SIZE = INTEGER_LENGTH;

	// Instance variables.
	private String fileName = null;
	private long fileLength = -1;
	private byte[] fileData = null;
	private AssetIdentifier assetID = null;
	private JPEGData[] imageDataArray = null;

	/**
	 * Constructor.
	 */
	public MultiJPEGFile(String fileName, AssetIdentifier assetID) {
		this.fileName = fileName;
		this.assetID = assetID;
	}
	
	/**
	 * Writes the individual JPEG files that were contained and parsed from the
	 * input MJPEG file.
	 */
	public void writeJPEGFiles(String directory) {
		
		// Display beginning diagnostic info if necessary.
		log.trace(">>>WriteJPEGFiles.");
		
		// Screen for bad input data.
		if (imageDataArray == null) {
			// readAndParse must succeed before writing. Otherwise there is nothing to write.
			log.error("Image file has not yet been parsed.");
			return;
		}
		
		// Screen for bad input parameters.
		if (directory == null || directory.length() == 0) {
			log.error("Bad input parameter.");
			return;
		}
		
		// Append a trailing slash if necessary.
		if (!directory.endsWith(File.separator)) {
			directory = directory + File.separator;
		}
		
		// Create the directory if necessary.
		File dir = new File(directory);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// Do a write to file for each file.
		for (int i = 0; i < imageDataArray.length; i++) {
			
			// Determine the output filename.
			StringBuffer buff = new StringBuffer(directory);
			// Files are named by array index (image0.jpg, image1.jpg, ...), not by page number.
			buff.append("image").append(i).append(".jpg");

			// Get the image data.
			JPEGData jpegData = imageDataArray[i];
			byte[] imageData = jpegData.getImageData();
			
			// Elements without data are skipped, but their index is still used up in the naming.
			if (imageData != null) {
			
				// Create a data file.
				FileOutputStream outStream;
				try {
					String outputFilename = buff.toString(); 
					if (log.isDebugEnabled()) {
						StringBuffer buff2 = new StringBuffer(
								"Trying to write JPEG output file [");
						buff2.append(outputFilename).append("].");
						log.debug(buff2.toString());
					}
					
					File file = new File(outputFilename);
					// An existing file is removed first, so no old content is left behind.
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					outStream = new FileOutputStream(file);
					outStream.write(imageData);
					outStream.close();
					
					if (log.isDebugEnabled()) {
						log.debug("Wrote JPEG file [" + outputFilename + "].");
					}
					
				} catch (FileNotFoundException e) {
					log.error("Error creating output file.", e);
					// The first failure stops the loop. Files already written stay on disk.
					return;
				} catch (IOException e) {
					log.error("Error writing output file.", e);
					return;
				}
				
			}
			
		}
		
		// Display last diagnostic message if necessary.
		log.trace("<<<WriteJPEGFiles.");
		
	}
	
	/**
	 * Reads an input file into a buffer and parses the buffer in order to
	 * extract the data from within the MJPEG file.
	 */
	public boolean readAndParse() {
		
		// Display diagnostic message if necessary.
		log.trace(">>>ReadAndParse.");
		
		int totalImageCount = -1;
		char[] idTag = new char[ID_TAG.length()];
		String idTagString = null;
		
		// Read the entire contents of the image file into a byte buffer.
		// This is not done in the best memory-efficient way.
		readFile(fileName);
		
		// Get the image data.
		byte[] imageData = fileData;
		// Offsets must come from the real file length, not fileData.length, because the buffer is
		// 1000 bytes longer than the file.
		int imageDataLength = (int) fileLength;
		if (imageData == null) {
			log.error("Unable to read input file.");
			return false;
		}
		
		try {
			
			// First, create an input stream to read from the image data array.
			DataInputStream inputStream = new DataInputStream(
					new ByteArrayInputStream(imageData));
			
			// Find the starting offset for the total image count.
			int offset = imageDataLength - (ID_TAG_SEGMENT_SIZE 
					+ TOTAL_IMAGES_SEGMENT_SIZE);
			
			// Screen the file length.
			if (offset < 0) {
				log.error("Image file is too short. File format is incorrect.");
				log.debug("<<<ReadAndParse.");
				return false;
			}
			
			// Skip to the offset.
			inputStream.skip(offset);

			// Debug statement.
			if (log.isDebugEnabled()) {
				StringBuffer buff = new StringBuffer("Looking for image " 
						+ "count at offset [");
				buff.append(offset);
				buff.append("] decimal, which is [");
				buff.append(Integer.toHexString(offset));
				buff.append("] hex. This should be followed by the id tag.");
				log.debug(buff.toString());
			}
			
			// Read the total image count.
			totalImageCount = inputStream.readInt();
			
			// Debug statement.
			if (log.isDebugEnabled()) {
				log.debug("Total number of images in file is [" + 
						totalImageCount + "].");
			}
			
			// Screen total image count.
			if (totalImageCount < 0) {
				log.error("Total image count is negative. " 
						+ "File format is incorrect.");
				log.debug("<<<ReadAndParse.");
				return false;
			} 
			
			else if ((long) totalImageCount * (PAGE_NUMBER_SEGMENT_SIZE 
					+ IMAGE_SIZE_SEGMENT_SIZE) > offset) {
				log.error("Total image count [" + totalImageCount 
						+ "] does not fit the file length. "
						+ "File format is incorrect.");
				log.debug("<<<ReadAndParse.");
				return false;
			}
			
			else if (totalImageCount > 1000) {
				
				// On the off chance a client wants to give someone 1000
				// photographs, let them. But warn them, just in case.
				StringBuffer buff = new StringBuffer("Total image count seems "
						+ "too big. Count is [");
				buff.append(totalImageCount).append("]");
				log.warn(buff.toString());
			}
			
			// Read the id tag.
			for (int i = 0; i < idTag.length; i++) {
				idTag[i] = inputStream.readChar();
			}
			idTagString = new String(idTag);
			log.debug("Id Tag is [" + idTagString + "].");
			
			// Screen the id.
			if (!idTagString.equals(ID_TAG)) {
				
				StringBuffer buff = new StringBuffer("Id Tag is incorrect. File "
						+ "format is incorrect. Id Tag read was [");
				buff.append(idTagString).append("]. ");
				buff.append("Instead should be [").append(ID_TAG).append("].");
				log.error(buff.toString());
				log.debug("<<<ReadAndParse.");
				return false;
			}
			log.debug("Id Tag is correct. Continue processing.");
			
			// So far so good. Now we can create the JPEG array object.
			imageDataArray = new JPEGData[totalImageCount];
			
			// Set up for second pass through the array in order to read the
			// page value and image size for each JPEG image.
			inputStream.reset();
			
			// Skip to the offset of the first page value array in the MJPEG file.
			offset = imageDataLength - (ID_TAG_SEGMENT_SIZE + 
					TOTAL_IMAGES_SEGMENT_SIZE + (totalImageCount * 
					(PAGE_NUMBER_SEGMENT_SIZE + IMAGE_SIZE_SEGMENT_SIZE)));
			// Example: a 1000-byte file with 2 images gives 1000 - (22 + 4 + 16) = 958 as the
			// start of the table. From here on, offset also marks the end of the image data area.
			inputStream.skip(offset);
			
			// Process each image in the array.
			int imageOffset = 0;
			for (int i = 0; i < imageDataArray.length; i++) {
				
				// Create a new JPEGData object.
				JPEGData jpegData = new JPEGData();

				// Read the page number.
				jpegData.setPageNumber(inputStream.readInt());
				
				// Read the image size.
				jpegData.setImageSize(inputStream.readInt());
				
				// Screen the image size against the image data segment.
				if (jpegData.getImageSize() < 0 || (long) imageOffset 
						+ jpegData.getImageSize() > offset) {
					log.error("Image size [" + jpegData.getImageSize() 
							+ "] of image [" + i + "] is out of range. "
							+ "File format is incorrect.");
					imageDataArray = null;
					log.debug("<<<ReadAndParse.");
					return false;
				}
				
				// Store the current offset for the image of the current image.
				jpegData.setImageOffset(imageOffset);
				
				// Update the value that will be stored as the next offset.
				imageOffset += jpegData.getImageSize();
				
				// Add the JPEG Data to the array.
				imageDataArray[i] = jpegData;
			}
			log.debug("Done reading page value and image size segment. " 
					+ "Start reading images.");
			
			// Set up for third pass through the array in order to read the 
			// images themselves.
			inputStream.reset();
			
			// Process each JPEG data element in the array.
			for (int i = 0; i < imageDataArray.length; i++) {
				
				JPEGData jpegData = imageDataArray[i];
				
				if (log.isDebugEnabled()) {
					log.debug("Reading image [" + i + "] with page number [" +
							jpegData.getPageNumber() + "] and size [" + 
							jpegData.getImageSize() + "] at offset [" +
							jpegData.getImageOffset() + "].");
				}
				
				// Read the image into a byte array. This will be used to create
				// a new file.
				byte[] bytes = new byte[jpegData.getImageSize()];
				int bytesRead = inputStream.read(bytes);
				
				// Check the bytes that were requested and the bytes that were read.
				if (bytesRead != jpegData.getImageSize()) {
					log.error("Error reading JPEG image data. Bytes read does " 
							+ "not equal image size.");
					log.debug("<<<ReadAndParse.");
					return false;
				}
				
				// Set the data into the buffer.
				jpegData.setImageData(bytes);
			}
			
			// Clean up memory. No longer needed.
			imageData = null;
			
			// Debug statement.
			log.debug("Parsing is complete.");
			
		} catch (IOException e) {
			log.error("Unable to parse input file [" + fileName + "].", e);
			log.trace("<<<ReadAndParse.");
			return false;
		}
		
		// Display last diagnostic message if necessary.
		log.trace("<<<ReadAndParse.");
		
		// Everything went fine.
		return true;
		
	}
	
	/**
	 * Reads the input image file into a byte array buffer.
	 */
	private byte[] readFile(String filename) {
		
		if (log.isDebugEnabled()) {
			log.trace(">>>ReadFile. Filename [" + filename + "].");
		}
		
		// Make sure filename is set.
		if (filename == null || filename.length() == 0)
		{
			log.error("Bad image filename [" + filename + "].");
			return null;
		}
		
		// Create the file object from the filename.
		File file = new File(filename);
		
		// Make sure the file exists.
		if (!file.exists()) {
			log.error("Image file [" + filename + "] does not exist.");
			return null;
		}
		
		// We have to assume for this process that it is ok to break even
		// some of the simplest rules of the trade. That means that some
		// memory efficiency will also be broken for the simplicity.
		
		// Create a byte buffer array and read the entire file into it.
		byte[] imageData = new byte[(int) file.length() + 1000];
		
		// Store the length of the file. This will come in handy when determining
		// offsets when parsing the file's contents.
		fileLength = file.length();
		
		// Keep a reference to the byte array so that readAndParse can use it.
		fileData = imageData;
		
		if (log.isDebugEnabled()) {
			log.debug("File length [" + file.length() + "]. Internal buffer " +
					"is 1000 bytes bigger.");
		}
		
		try {
			// Open the stream.
			FileInputStream stream = new FileInputStream(file);
			
			// Do a read.
			int endOfFile = -1;
			int bytesRead = 0;
			int totalBytesRead = 0;
			int bufferLength = 1000;
			
			// Debug statement.
			if (log.isDebugEnabled()) {
				log.debug("Reading file in [" + bufferLength + "] blocks.");
			}
			
			// The loop ends only when read reports end of stream with -1.
			while (bytesRead != endOfFile) {
				
				bytesRead = stream.read(imageData, totalBytesRead, bufferLength);
				totalBytesRead += bytesRead;
				
				if (log.isDebugEnabled()) {
					log.debug("Bytes read [" + bytesRead + "], Total Bytes " +
						"Read [" + totalBytesRead + "].");
				}
			}
			
			// Close the stream.
			stream.close();
			
		} catch (IOException e) {
			log.error("IOException reading input file [" + filename + "].", e);
			
			// Cannot continue if we cannot read the entire file.
			return null;
		}
		
		// Indicate that this process is complete.
		log.debug("Input file read is complete.");
		
		// Display last diagnostic message if necessary.
		log.trace("<<<ReadFile");
		
		// Return the byte buffer array.
		return imageData;
	}
	
	/**
	 * Cleanup.
	 */
	public void close() {
		
		fileName = null;
		fileLength = -1;
		fileData = null;
		assetID = null;
		
		// Before a parse, or after an earlier close, there is nothing to release.
		if (imageDataArray == null) {
			return;
		}
		
		for (int i = 0; i < imageDataArray.length; i++) {
			JPEGData jpegData = imageDataArray[i];
			// Assumes every slot was filled, which holds only when readAndParse got through the
			// table loop.
			jpegData.close();
		}
		
		imageDataArray = null;
	}
	
	/** Getters and setters. */
	public JPEGData[] getImageData() { return this.imageDataArray; }
	
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	
	public AssetIdentifier getAssetID() { return this.assetID; }
	public void setAssetID(AssetIdentifier assetID) {
		this.assetID = assetID;
	}
	
	/**
	 * Main. Execution thread.
	 */
	public static void main(String[] args) {
		
		// Check number of input params.
		if (args.length != 3) {
			msg("Usage:");
			msg("java com.eldanex.server.upgrade.MultiJPEGFile " 
					+ "<Filename> <AssetId> <Output Directory>");
			System.exit(-1);
		}
		
		// Display.
		msg("MultiJPEGFile utility is running ...");
		
		// Assign some variables.
		String filename = args[0];
		String assetIdStr = args[1];
		String outputDir = args[2];
		
		// Screen outputDir for trailing slash.
		if (!outputDir.endsWith(File.separator)) {
			outputDir = outputDir + File.separator;
		}
		// Each asset's images go into their own subdirectory named after the asset id.
		outputDir = outputDir + assetIdStr;
		
		// Create an AssetIdentifier.
		AssetIdentifier assetId = new AssetIdentifier(assetIdStr);
		
		// Create an instance.
		MultiJPEGFile mjpegFile = new MultiJPEGFile(filename, assetId);
		
		// Call readAndParse.
		boolean success = mjpegFile.readAndParse();
		if (!success) {
			msg("File [ " + filename + "] did not parse correctly.");
			// The exit code is -1 for both a usage error and a parse failure.
			System.exit(-1);
		}
		
		// If everything went ok, now write the separate JPEG files.
		mjpegFile.writeJPEGFiles(outputDir);
		
		// All done.
		msg("MultiJPEGFile utility is done.");
	}
	
	/** Prints message to System.out. */
	private static void msg(String s) {
		System.out.println(s);
	}
}
