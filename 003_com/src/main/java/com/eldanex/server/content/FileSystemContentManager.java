/*
 * Stores, reads and deletes content as files under a root directory, placing each new file in a
 * numbered subdirectory of a volume path chosen by content kind. storeContent gets a directory
 * from getRelativeDirectoryForNewContent and a name from generateFileName. It then either moves a
 * temporary source file with renameFile or streams the data with copyFile, and records path, size
 * and, for master content, an MD5 checksum on the ContentInfo. The active subdirectory number and
 * its entry count for each kind are shared through a memory cache under one category, seeded from
 * a directory listing when a key is absent. initialize must run first, because every path is
 * resolved against the root it sets.
 */
package com.eldanex.server.content;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ChecksumUtil;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemContentManager extends BaseContentManager
{
	private static final Log log = LogFactory.getLog(FileSystemContentManager.class);

	/**
	 * Entries a numbered subdirectory takes before a new one is started; read once at class load,
	 * default 1000.
	 */
	private static final int MAX_FILES_IN_DIR;
	/**
	 * Size in bytes of the direct buffer copyFile moves data through; the default 1048576 is one
	 * MiB per read.
	 */
	private static final int CHUNK_SIZE;

	/**
	 * Volume paths relative to the root, built once in the static block as data/repository/<kind
	 * dir>/<partition>, always with the platform separator.
	 */
	private final static String THUMBNAIL_VOL_PATH;
	private final static String MAIN_CONTENT_VOL_PATH;
	private final static String PREVIEW_VOL_PATH;
	private final static String KEYFRAME_VOL_PATH;

	/**
	 * Cache keys, paired per content kind: each ACTIVE_DIR key holds the highest numbered
	 * subdirectory and each CURRENT_COUNT key the entries already placed in it.
	 */
	private final static String THUMBNAIL_VOL_ACTIVE_DIR = "THUMBNAIL_VOL_ACTIVE_DIR";
	private final static String THUMBNAIL_DIR_CURRENT_COUNT = "THUMBNAIL_DIR_CURRENT_COUNT";
	private final static String MAIN_CONTENT_VOL_ACTIVE_DIR = "MAIN_CONTENT_VOL_ACTIVE_DIR";
	private final static String MAIN_CONTENT_DIR_CURRENT_COUNT = "MAIN_CONTENT_DIR_CURRENT_COUNT";
	private final static String PREVIEW_VOL_ACTIVE_DIR = "PREVIEW_VOL_ACTIVE_DIR";
	private final static String PREVIEW_DIR_CURRENT_COUNT = "PREVIEW_DIR_CURRENT_COUNT";
	private final static String KEYFRAME_VOL_ACTIVE_DIR = "KEYFRAME_VOL_ACTIVE_DIR";
	private final static String KEYFRAME_DIR_CURRENT_COUNT = "KEYFRAME_DIR_CURRENT_COUNT";
	
	/**
	 * Cache category shared by all the keys above.
	 */
	private final static String CACHE_CATEGORY_NAME = "FILE_CONTENT_MANAGER";
	/**
	 * Key in the initialize attribute map whose one-character value replaces the separator used in
	 * recorded content paths.
	 */
	public static final String SEPARATOR_CHAR_ATTRIBUTE = "SEPARATOR_CHAR_ATTRIBUTE";
	
	/**
	 * Set only by initialize; every file path in this class is resolved against it.
	 */
	private File _rootDir;
	/**
	 * Joins the volume path to the numbered subdirectory and that to the file name in recorded
	 * content paths; the volume prefix itself keeps the platform separator.
	 */
	private char _separatorChar = File.separatorChar;
	
	
	static
	{
		MAX_FILES_IN_DIR = Preferences.getIntPreference("IMPORT", "SERVER", "MAX_FILES_IN_DIR", 1000);
		CHUNK_SIZE = Preferences.getIntPreference("IMPORT", "SERVER", "FILE_COPY_CHUNK_SIZE", 1048576);

		// With the default partition the main content path becomes data/repository/original/vol0,
		// with the platform separator between parts.
		String volName = Preferences.getPreference("IMPORT", "SERVER", "PARTITION", "vol0");
		
		THUMBNAIL_VOL_PATH = new StringBuilder(100).append("data").append(File.separatorChar).append("repository").append(File.separatorChar).append(
				"thumb").append(File.separatorChar).append(volName).toString();
		MAIN_CONTENT_VOL_PATH = new StringBuilder(100).append("data").append(File.separatorChar).append("repository").append(File.separatorChar)
				.append("original").append(File.separatorChar).append(volName).toString();
		PREVIEW_VOL_PATH = new StringBuilder(100).append("data").append(File.separatorChar).append("repository").append(File.separatorChar).append(
				"screen").append(File.separatorChar).append(volName).toString();
		KEYFRAME_VOL_PATH = new StringBuilder(100).append("data").append(File.separatorChar).append("repository").append(File.separatorChar).append(
				"keyframe").append(File.separatorChar).append(volName).toString();
		
	}

	/**
	 * Resolves the stored path against the root and returns that file directly, marked as not
	 * temporary; the file's existence is not checked here.
	 */
	@Override
	public ContentData readContent(ContentInfo ref, ContentDataRequest request, ContentData.ContentDataSource requestedFormat,
			ServerPluginResources resources) throws BaseTeamsException, IOException
	{
		log.trace(">>readContent()");

		ContentData contentData = new ContentData();

		File file = getFileFromContentInfo(ref);

		contentData.setFile(file);
		contentData.setTempFile(false);

		log.trace("<<readContent()");
		
		return contentData;
	}

	@Override
	public ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource suggestedSource)
	{
		// BYTE_ARRAY and INPUTSTREAM are kept as suggested; any other value, null included, maps
		// to FILE.
		if (suggestedSource == ContentData.ContentDataSource.BYTE_ARRAY) return ContentData.ContentDataSource.BYTE_ARRAY;

		if (suggestedSource == ContentData.ContentDataSource.INPUTSTREAM) return ContentData.ContentDataSource.INPUTSTREAM;

		return ContentData.ContentDataSource.FILE;
	}

	@Override
	public ContentInfo storeContent(ContentInfo sourceInfo, ContentDataRequest request, ServerPluginResources resources)
			throws BaseTeamsException, IOException
	{
		log.trace(">>>StoreContent.");

		if (log.isDebugEnabled())
		{
			log.debug("Storing content for ContentInfo [" + sourceInfo + "].");
		}
		
		ContentData contentData = sourceInfo.getContentData();
		
		// The cached entry count is raised here, before the file is written, so a store that fails
		// later still counts toward the directory limit.
		String relDir = getRelativeDirectoryForNewContent(sourceInfo.getContentKind());

		File dir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_rootDir), FilenameConflictUtils.validateFilenameForPathTraversal(relDir));
		
		if (!dir.exists())
		{
			if (log.isInfoEnabled())
			{
				log.info("Creating directory " + dir.getAbsolutePath());
			}
			
			// mkdirs also returns false when the directory appeared in the meantime, so only a
			// directory that still does not exist is treated as an error.
			if (!dir.mkdirs())
			{
				if (!dir.exists())
				{
					throw new BaseTeamsException("message.error.content.io.exception", "Cannot create directory " + dir.getAbsolutePath());
				}
			}
		}

		String fileName = generateFileName(sourceInfo);

		File newFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir), FilenameConflictUtils.validateFilenameForPathTraversal(fileName));
		
		// The content path is recorded before the existence check, so it is set on sourceInfo even
		// when the store is refused below.
		sourceInfo.setContentPath(relDir + _separatorChar + fileName);

		// Existing files are never overwritten; a name clash fails the store.
		if (newFile.exists())
		{
			throw new BaseTeamsException("message.error.content.store-already-exists", "Attempted to store new content but a content file "
					+ "with the same name already exists for file [" + newFile.getAbsolutePath() + "].");
		}

		if (log.isDebugEnabled())
		{
			log.debug("Writing file [" + newFile.getAbsolutePath() + "].");
		}

		boolean copyNeeded = true;

		InputStream in = null;
		
		// Only MASTER content is a candidate for a checksum, in both the copy and the move branch.
		boolean isMasterContent = "MASTER".equals(sourceInfo.getContentKind());

		//Get a handle to the input stream whether the data source is FILE,Byte array, or inputs stream.
		in = getInputStream(contentData);
		
		//Set the resolution of the Asset
		setResolution(in,sourceInfo);
		
		// A FILE source is moved when possible; renameFile returns false for non-temporary files
		// and for failed moves, and those fall through to a copy.
		if (contentData.getDataSource() == ContentData.ContentDataSource.FILE)
		{
			copyNeeded = !renameFile(contentData, newFile);
		}
		
		// if the file couldnt have been renamed, copy the file
		if(copyNeeded)
		{
			in = getInputStream(contentData);
			// A fresh stream is opened here so the copy reads from the start; copyFile closes it
			// when done.
			copyFile(sourceInfo, newFile, in, isMasterContent);
			log.debug("File written.");
		}
		
		// Size is read from the written file, so it holds for moves and copies alike.
		sourceInfo.setContentSize(newFile.length());
		
		//if the file is Renamed(Not Copied) then we need to Generate Checksum assuming the Mimetypes does not exist
		//the TResource file entry
		if (!copyNeeded)
		{
			log.debug("Copy NOT Needed...");
			// On a move the checksum was not computed while copying, so generate it here
			if (( sourceInfo.getContentChecksum() == null) && isMasterContent){
				//if the mime types exists in the MIME_TYPE_NO_MD5 of TResource File just Skip Calculating md5
				if (!this.getMimeTypeList().contains(sourceInfo.getMimeType())) {
					log.info("Set the MD5 Generation value"+ "for Asset name [" + sourceInfo.getName() + "]");
					log.info("set the MD5 Generation value");
					// generateContentChecksum reads the file at its new location, since no digest
					// was taken during the move.
					sourceInfo.setContentChecksum(generateContentChecksum(newFile));
				}
				else {
					log.info("Skipping MD5 Generation for Asset name [" + sourceInfo.getName() + "]");
					// Master content whose mime type is listed keeps a null checksum.
					sourceInfo.setContentChecksum(null);
				}
			}
		}
		
		log.trace("<<<StoreContent.");
		return sourceInfo;
	}

	/**
	 * Opens an input stream on the content, whatever its data source.
	 */
	private InputStream getInputStream(ContentData contentData) throws FileNotFoundException, BaseTeamsException
	{
		InputStream in = null;
		
		// BYTE_ARRAY wraps the bytes in a new stream and FILE opens a new FileInputStream on each
		// call, while INPUTSTREAM returns the caller's stream object itself; any other source,
		// null included, is rejected.
		if (contentData.getDataSource() == ContentData.ContentDataSource.BYTE_ARRAY)
		{
			log.debug("Content is byte array.");

			in = new ByteArrayInputStream(contentData.getContentBytes()); 
		}
		else if (contentData.getDataSource() == ContentData.ContentDataSource.INPUTSTREAM)
		{
			log.debug("Content is input stream.");
			
			in = contentData.getInputStream();
		}
		else if (contentData.getDataSource() == ContentData.ContentDataSource.FILE)
		{
			in = new FileInputStream(contentData.getFile());

			if (log.isDebugEnabled())
			{
				log.debug("Copying file of size " + contentData.getFile().length());
			}
		}
		else
		{
			throw new BaseTeamsException("message.error.content.unknown_type", "Only storing content bytes, File "
					+ "and input stream are currently supported.");
		}
		
		return in;
	}

	/**
	 * Copies the stream into the new file, computing the MD5 checksum on the way when needed.
	 */
	private void copyFile(ContentInfo sourceInfo, File newFile, InputStream in, boolean isMasterContent) throws FileNotFoundException, IOException
	{
		log.debug("Copying file...");

		// The output file is created or truncated at once, before any data is read.
		FileOutputStream out = new FileOutputStream(newFile);

		FileChannel dstChannel = out.getChannel();

		ReadableByteChannel srcChannel = null;
		try
		{
			StopWatch sw = null;
			
			if (log.isDebugEnabled())
			{
				sw = new StopWatch();

				sw.start();
			}

			srcChannel = Channels.newChannel(in);
			
			// Null or blank mime types come back as "unknown", which the default MIME_TYPE_NO_MD5
			// list also holds, so with the default preference such files get no checksum.
			String sourceFileMimeType = getSourceFileMimeType(sourceInfo);
			/*
			 * Generate the MD5 checksum only for master content whose checksum is still null
			 * and whose mime type is not listed in MIME_TYPE_NO_MD5 of the TResource File
			 */
			boolean generateCheckSum = !this.getMimeTypeList().contains(sourceFileMimeType)
					&& (sourceInfo.getContentChecksum() ==null) && isMasterContent;
			
			// One direct buffer of CHUNK_SIZE bytes is reused across reads, so each pass reads at
			// most that many bytes.
			ByteBuffer buffer = ByteBuffer.allocateDirect(CHUNK_SIZE);
			
			MessageDigest md = null;
			byte[] bytes = null;
			try {
				md =  MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				log.error("Message Digest algorithm not supported, not saving check sum for file " +newFile.getAbsolutePath());
				return;
			}
			// read returns -1 only at end of stream; a zero-byte read just runs the loop again.
			while (srcChannel.read(buffer) != -1)
			{
				// flip sets the limit to the bytes just read and the position to zero, so write
				// sends exactly those bytes.
				buffer.flip();

				dstChannel.write(buffer);
				//rewind the written chunk to feed it to the digest
				if(generateCheckSum){
					// After the write the position sits at the old limit, so a second flip exposes
					// the same range again for the digest; a 4096-byte read gives [0,4096), the
					// write moves the position to 4096, and the flip restores [0,4096).
					buffer.flip();
					bytes = new byte[buffer.remaining()];
					buffer.get(bytes, 0, bytes.length);
					md.update(bytes);
				}
				// clear resets position and limit for the next read; the bytes are overwritten,
				// not zeroed.
				buffer.clear();
			}

			if(generateCheckSum){
				// The finished digest is turned into its string form by ChecksumUtil and stored on
				// sourceInfo.
				sourceInfo.setContentChecksum(ChecksumUtil.convertChecksumToString(md.digest()));
			}
			out.flush();
			if (log.isDebugEnabled())
			{
				sw.stop();
	
				log.debug("File written in " + sw.toString());
			}
			/*
			 * Master content whose checksum was skipped keeps a null checksum
			 */
			if ((sourceInfo.getContentChecksum() == null) && isMasterContent && !generateCheckSum )
			{
				log.debug("As the source file Mimetype exists in the Tresource configuration, Checksum Generation algorithm is Skipped for this Mimetype");
				log.info("Skipping MD5 Generation for Assetname" + sourceInfo.getName());
				log.info("Skipping MD5 Generation for Assetname"+ sourceInfo.getName());
				sourceInfo.setContentChecksum(null);
			}
		}
		finally
		{
			// Closing the stream and both channels in finally releases the source and destination
			// even when a read or write throws.
			if (in != null)
			{
				IOUtils.closeQuietly(in);
			}
			
			IOUtils.closeQuietly(out);

			srcChannel.close();

			dstChannel.close();
		}
	}

	/**
	 * Moves a temporary content file to the new file.
	 * @return true if the file was moved
	 */
	private boolean renameFile(ContentData contentData, File newFile)
	{
		boolean sucesess = false;
		
		// Only temporary files are moved; any other source keeps its file, so this returns false
		// and the caller copies instead.
		if (contentData.isTempFile())
		{
			log.debug("Attempting file move");

			File existingFile = contentData.getFile();
			
			// The length is captured before the move so the outcome can be checked if renameTo
			// reports failure.
			long length = existingFile.length();
			
			boolean renameSuccess = existingFile.renameTo(newFile);
			if (!renameSuccess)
			{
				// renameTo can return false yet have moved the file, so a move is accepted when
				// the source is gone and the target exists with the original length.
				if (!existingFile.exists() && (newFile.exists()) && (newFile.length() == length))
				{
					if(log.isWarnEnabled())
					{
						log.warn("File move was successful but File.renameTo returned false. " + existingFile.getAbsolutePath() +  " -> " +newFile.getAbsolutePath());
					}
					
					sucesess = true;
				}
				else
				{
					if(log.isInfoEnabled()){
						log.info("Unable to move file from " + existingFile.getAbsolutePath() +  " to " +newFile.getAbsolutePath());
					}
				}
			}
			else
			{
				log.debug("File successfully moved");
				sucesess = true;
			}
		}

		return sucesess;
	}

	/**
	 * Builds the content file name from the asset name and id.
	 */
	private String generateFileName(ContentInfo sourceReference)
	{
		// A preset content file name is used as is, with no id appended.
		if (sourceReference.getContentFileName() != null) return sourceReference.getContentFileName();

		StringBuilder builder = new StringBuilder(100);
		String name = sourceReference.getName();

		// For QuickTime, a name with any character ASCII cannot encode drops its base name and
		// keeps only the id.
		if (sourceReference.getMimeType().equalsIgnoreCase("video/quicktime"))
		{

			boolean containsNonAsciiChar = true;
			CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
			//check for non-ascii characters in asset name
			if (encoder.canEncode(name)) {
				containsNonAsciiChar = false;
			}

			if (containsNonAsciiChar) {
				builder.append(sourceReference.getId().asString());
			} else {
				//append the asset ID to base name to uniquely identify the file
				builder.append(FilenameUtils.getBaseName(name));
				builder.append('_');
				builder.append(sourceReference.getId().asString());
			}
			
		}
		else
		{
			//append the asset ID to base name to uniquely identify the file
			builder.append(FilenameUtils.getBaseName(name));
			builder.append('_');
			builder.append(sourceReference.getId().asString());
		}
		
		
		// Examples with id 42: "clip.mov" gives "clip_42.mov", QuickTime "été.mov" gives "42.mov",
		// "a.tar.gz" gives "a.tar_42.gz", and "readme" gets no dot at all.
		String ext = FilenameUtils.getExtension(name);

		if ((ext != null) && (ext.length() > 0))
		{
			builder.append('.').append(ext);
		}

		return builder.toString();
	}

	/**
	 * Create a filesystem path relative to the repository root directory where new content can be stored for the given content kind.
	 * 
	 * Format of the return string is data/repository/<CONTENT-TYPE-DIR>/<VOLUME-NAME>/<VOLUME-NUMBER-DIR>
	 * 
	 * <CONTENT-TYPE-DIR> is one of thumb, screen, original, keyframe
	 * <VOLUME-NAME> is read from the PARTITION preference (vol0 by default)
	 * <VOLUME-NUMBER-DIR> is the numbered subdirectory currently being filled; once it holds more than
	 * MAX_FILES_IN_DIR entries a new one is created. The active number and file count are kept in a memory cache.
	 * 
	 * @param contentKind
	 * @return the relative directory path
	 * @throws BaseTeamsException
	 */
	protected String getRelativeDirectoryForNewContent(String contentKind) throws BaseTeamsException
	{
		log.trace(">>>GetRelativeDirectoryForNewContent");
		String pathString;
		
		StringBuilder pathBuf = new StringBuilder(200);

		String currentDir;
		String currentFileCount;

		// THUMBNAIL maps to thumb, PREVIEW and RENDITION share screen, KEYFRAME maps to keyframe,
		// and every other kind, MASTER and null included, goes to original.
		if ("THUMBNAIL".equals(contentKind))
		{
			pathBuf.append(THUMBNAIL_VOL_PATH);

			currentDir = THUMBNAIL_VOL_ACTIVE_DIR;
			currentFileCount = THUMBNAIL_DIR_CURRENT_COUNT;
		}
		else if ("PREVIEW".equals(contentKind) || "RENDITION".equals(contentKind))
		{
			pathBuf.append(PREVIEW_VOL_PATH);

			currentDir = PREVIEW_VOL_ACTIVE_DIR;
			currentFileCount = PREVIEW_DIR_CURRENT_COUNT;
		}
		else if ("KEYFRAME".equals(contentKind))
		{
			pathBuf.append(KEYFRAME_VOL_PATH);

			currentDir = KEYFRAME_VOL_ACTIVE_DIR;
			currentFileCount = KEYFRAME_DIR_CURRENT_COUNT;
		}
		else
		{
			pathBuf.append(MAIN_CONTENT_VOL_PATH);

			currentDir = MAIN_CONTENT_VOL_ACTIVE_DIR;
			currentFileCount = MAIN_CONTENT_DIR_CURRENT_COUNT;
		}

		File volumeDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_rootDir), FilenameConflictUtils.validateFilenameForPathTraversal(pathBuf.toString()));
		
		// Both lookups prefer the cache and read the disk only when their key is absent.
		int highest = getHighestNumberedSubDirectory(volumeDirectory, currentDir);
		
		int fileCount = getFileAndDirectoryCount(new File(volumeDirectory, Integer.toString(highest)), currentFileCount);
		
		// The test is strictly greater, so with the default 1000 a directory takes calls reading
		// counts 0 through 1000, and a call reading 1001 opens the next number with its count
		// reset to 1.
		if (fileCount > MAX_FILES_IN_DIR)
		{
			highest++;
			
			File newVolumeNumberDirectory = new File(volumeDirectory, Integer.toString(highest));
			
			// If this mkdir fails, storeContent still creates the directory with mkdirs before
			// writing.
			newVolumeNumberDirectory.mkdir();

			if (log.isDebugEnabled())
			{
				log.debug("Made new numbered subdirectory of volume name directory.");
			}

			//update the cache
			CacheManager.getInstance().setCachedObject(CACHE_CATEGORY_NAME, currentDir, highest);
			
			//update the cache
			CacheManager.getInstance().setCachedObject(CACHE_CATEGORY_NAME, currentFileCount, 1);
		}
		else
		{
			//update the cache
			CacheManager.getInstance().setCachedObject(CACHE_CATEGORY_NAME, currentFileCount, fileCount+1);
		}

		// Example: THUMBNAIL with highest 3 and default settings gives data/repository/thumb/vol0,
		// the separator, then 3.
		pathBuf.append(_separatorChar).append(highest);

		pathString = pathBuf.toString();
		if (log.isDebugEnabled())
		{
			log.debug("Returning relative path for new content ["+pathString+"].");
		}
		log.trace("<<<GetRelativeDirectoryForNewContent");
		
		return pathString;
	}

	/**
	 * Returns the cached number when present; otherwise scans the volume directory for
	 * subdirectories with integer names and caches the largest. Subdirectories 0, 3 and tmp plus a
	 * plain file 7 give 3, with tmp logged and the file ignored. When the volume cannot be listed
	 * it returns 0 and tries to create directory 0.
	 */
	private int getHighestNumberedSubDirectory(File volumeDirectory, String cacheKey)
	{
		log.trace(">>>GetHighestNumberedSubDirectory.");
		File[] dirs = null;

		int highest = 0;
		
		//lookup the cache 
		Object obj = (Integer)CacheManager.getInstance().getCachedObject(CACHE_CATEGORY_NAME, cacheKey);
		if (obj != null)
		{
			log.debug("Retrieving Higest Numbered from cache..");
			highest = ((Integer) obj).intValue();
		}
		else
		{
			dirs = volumeDirectory.listFiles();
			
			if (dirs == null)
			{
				log.warn("Unable to find subdirectories of [" + volumeDirectory.getAbsolutePath() + "]. Creating zero (0) directory.");

				File numberZeroDirectory = new File(volumeDirectory, Integer.toString(highest));

				numberZeroDirectory.mkdir();
			}
			else
			{
				for (int i = 0; i < dirs.length; i++)
				{
					if (dirs[i].isDirectory())
					{
						String name = dirs[i].getName();
						try
						{
							int dirNum = Integer.parseInt(name);

							if (dirNum > highest)
							{
								highest = dirNum;
							}
						}
						catch (NumberFormatException e)
						{

							log.warn("Unexpected directory found: " + name+ "-" + e);
						}
					}
				}
			}
			
			//update the cache
			CacheManager.getInstance().setCachedObject(CACHE_CATEGORY_NAME, cacheKey, highest);
		}
		log.trace("<<<GetHighestNumberedSubDirectory. Highest is ["+highest+"].");
		return highest;
	}

	/**
	 * Counts every entry, files and subdirectories alike, of the numbered directory, or 0 when it
	 * cannot be listed; a cached count wins over the disk. It never writes the cache itself,
	 * because the caller stores the raised value.
	 */
	private int getFileAndDirectoryCount(File volumeNumberDirectory, String cacheKey)
	{
		log.trace(">>>GetFileAndDirectoryCount");
		int returnValue;

		//lookup the cache 
		Object obj = (Integer)CacheManager.getInstance().getCachedObject(CACHE_CATEGORY_NAME, cacheKey);
		if (obj != null)
		{
			log.debug("Retrieving File count from cache..");
			returnValue = ((Integer) obj).intValue();
		}
		else
		{
			File[] dirs = volumeNumberDirectory.listFiles();

			if (dirs == null)
			{
				returnValue = 0;
			}
			else
			{
				returnValue = dirs.length;
			}
		}

		if (log.isDebugEnabled())
		{
			log.debug("File count of directory [" + volumeNumberDirectory.getAbsolutePath() + "] is [" + returnValue + "].");
		}

		log.trace("<<<GetFileAndDirectoryCount");
		return returnValue;
	}

	@Override
	public void deleteContent(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException
	{
		log.trace(">>>DeleteContent");
		if (log.isDebugEnabled())
		{
			log.debug("Deleting file " + ref.getContentPath());
		}

		File f = getFileFromContentInfo(ref);

		// Deleting a file that is already gone only logs a warning, so a second delete does not
		// throw; a file still present raises an error that says whether it is read only.
		if (!f.delete())
		{
			if (f.exists())
			{
				//more information on whether it is readonly or not
				if (!f.canWrite())
				{
					throw new BaseTeamsException("ComponentMsg65543", "Unable to delete file ["+ f.getAbsolutePath()+ "] because it is read only.");
				}
				else
				{
					throw new BaseTeamsException("ComponentMsg65543", "Unable to delete file ["+ f.getAbsolutePath()+ "].");
				}
			}
			else
			{
				if (log.isWarnEnabled())
				{
					log.warn("Attempted to delete file " + f.getAbsolutePath() + ", but it does not exist.");
				}
			}
		}
		log.trace("<<<DeleteContent");
	}

	@Override
	public void initialize(Map<String, String> attributesMap, String storageRoot) throws BaseTeamsException
	{
		log.trace(">>>Initialize");
		if (log.isDebugEnabled())
		{
			log.debug("::initialize()");
			log.debug("Storage root is " + storageRoot);
		}

		// A null root falls back to the repository home string from TeamsConstants.
		if (storageRoot == null)
		{
			log.debug("Storage root is null - looking for $TEAMS_REPOSITORY_HOME");
			
			storageRoot = TeamsConstants.getTeamsRepositoryHomeString();
		}
		
		_rootDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(storageRoot));
		
		if (log.isInfoEnabled())
		{
			log.info(new StringBuilder("Root directory set to [").append(_rootDir).append("] and exists? - [").append(_rootDir.exists()).append("].").toString());
		}
		
		if (attributesMap != null)
		{
			String sepString = attributesMap.get(SEPARATOR_CHAR_ATTRIBUTE);
			// Only a value of exactly one character replaces the separator; null, empty or longer
			// values leave the platform separator in place.
			if (sepString != null && sepString.length() == 1)
			{
				_separatorChar = sepString.charAt(0);

				if (log.isInfoEnabled())
				{
					log.info("Separator char set to ["+_separatorChar+"].");
				}
			}
		}
		
		log.trace("<<<Initialize");
	}
	
	/**
	 * readContent and deleteContent locate files this way, so the paths storeContent records must
	 * stay relative to the same root.
	 */
	private File getFileFromContentInfo(ContentInfo info) throws BaseTeamsException
	{
		log.trace(">>>getFileFromContentInfo");
		File f = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_rootDir), FilenameConflictUtils.validateFilenameForPathTraversal(info.getContentPath()));
		log.trace("<<<getFileFromContentInfo");
		return f;
	}
	
	// This function shall eliminate the duplicates and return the list of mime type read from the file.
	private List<String> getMimeTypeList() {
		// The preference is read and parsed again on every call, so each store sees the current
		// setting.
		log.trace(">>>getMimeTypeList");
		//Mime types listed in the MIME_TYPE_NO_MD5 entry of the TRESOURCE FILE get no MD5 checksum
        String mimeTypesNoMD5 = Preferences.getPreference("IMPORT", "SERVER", "MIME_TYPE_NO_MD5", "unknown");
        List<String> mimeTypesNoMD5List = new ArrayList<String>();
        //if config is available lookup for existence else set to UNKNOWN
 		if(mimeTypesNoMD5!=null && !mimeTypesNoMD5.trim().isEmpty()) {
			log.debug("The List of Mimetypes read from TResource File is:" +  mimeTypesNoMD5);
			StringTokenizer st = new StringTokenizer(mimeTypesNoMD5, ",");
			log.debug("The number of Mimetypes in the TResource entry are :" +st.countTokens());
			while(st.hasMoreTokens())
			{
				// Tokens are trimmed and lower-cased before the duplicate check, so "
				// Video/MP4,video/mp4 , image/tiff" yields video/mp4 and image/tiff; a blank
				// setting yields the single entry "unknown".
				String eachTokenValue = st.nextToken().trim().toLowerCase();
				log.debug("The List of Mimetypes read from TResource File is:" +  eachTokenValue);
				//this is to avoid duplicates
				if(!mimeTypesNoMD5List.contains(eachTokenValue))
					mimeTypesNoMD5List.add(eachTokenValue);
				else 
					log.debug("This mime type [" +eachTokenValue+ "] already exists in the list, so duplicates are ignored.");
			}
		}
		else {
		    log.debug("Error reading 'MIME_TYPE_NO_MD5' from the TResource file. so defaulting the Mimetype to Unknown");
		    mimeTypesNoMD5 = "unknown";
		    //add default mime type list
			mimeTypesNoMD5List.add(mimeTypesNoMD5);
		}
 		log.trace("<<<getMimeTypeList");
		return mimeTypesNoMD5List;
    }	
	
	/**
	 * Returns the trimmed, lower case mime type of the source file, or "unknown" if it has none.
	 * It is checked against the MIME_TYPE_NO_MD5 entry of the TRESOURCE FILE to decide whether MD5 is generated.
	 * @param sourceInfo
	 * @return String
	 */
	private String getSourceFileMimeType(ContentInfo sourceInfo) {
		log.trace(">>>getSourceFileMimeType");
		String sourceFileMimeType = "unknown";
		 try
		 {
		   // A null mime type throws on trim and is caught below, so it comes back as "unknown",
		   // the same as a blank one; "  Image/JPEG " comes back as "image/jpeg".
		   sourceFileMimeType = sourceInfo.getMimeType().trim().toLowerCase();
		   if(sourceFileMimeType==null||sourceFileMimeType.isEmpty()) {
				sourceFileMimeType = "unknown";
				log.debug("The Mimetype of Source File is assigned to:" + sourceFileMimeType);
			}
			else {
			  // These two types only add a warning; they are still returned and checked against
			  // the list like any other.
			  if(sourceFileMimeType.equals("application/octet-stream") || sourceFileMimeType.equals("text/plain") ) {  
				  log.warn("Most probably the system could not determine the actual mime type "
			  	 		+ "of the given file [" + sourceInfo.getName() +"], "
			  	 		+ "so it must have been defaulted to ["+sourceFileMimeType+"]");
			    }   
			  else	  
				  log.info("The Mimetype of Source File is:" + sourceFileMimeType);
			}
		} catch(Exception ex) {
			sourceFileMimeType = "unknown";
			log.debug("The Mimetype of Source File is assigned to :" + sourceFileMimeType);
			log.debug("Exception occurred :" + ex.getMessage());
		}
		log.trace("<<<getSourceFileMimeType");
		return sourceFileMimeType;
	}
}
