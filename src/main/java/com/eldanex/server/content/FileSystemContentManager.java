package com.eldanex.server.content;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.io.ChecksumUtil;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of ContentManager which stores content in the file system.  This class can
 * be configured with an attribute value map which contains an attribute named 
 * SEPARATOR_CHAR_ATTRIBUTE to specify the file separator character.
 */
public class FileSystemContentManager extends BaseContentManager {

	private static final Log log = LogFactory.getLog(FileSystemContentManager.class);
    private static final String THUMBNAIL_VOL_ACTIVE_DIR = "THUMBNAIL_VOL_ACTIVE_DIR";
    private static final String THUMBNAIL_DIR_CURRENT_COUNT = "THUMBNAIL_DIR_CURRENT_COUNT";
    private static final String MAIN_CONTENT_VOL_ACTIVE_DIR = "MAIN_CONTENT_VOL_ACTIVE_DIR";
	private static final String MAIN_CONTENT_DIR_CURRENT_COUNT = "MAIN_CONTENT_DIR_CURRENT_COUNT";
    private static final String PREVIEW_VOL_ACTIVE_DIR = "PREVIEW_VOL_ACTIVE_DIR";
    private static final String PREVIEW_DIR_CURRENT_COUNT = "PREVIEW_DIR_CURRENT_COUNT";
    private static final String KEYFRAME_VOL_ACTIVE_DIR = "KEYFRAME_VOL_ACTIVE_DIR";
    private static final String KEYFRAME_DIR_CURRENT_COUNT = "KEYFRAME_DIR_CURRENT_COUNT";

    private static final String CACHE_CATEGORY_NAME = "FILE_CONTENT_MANAGER";
    

	/**
	 * The full path to the storage root.
	 */
	private File _rootDir;
	
	/**
	 * Separator character, used when generating paths.  This defaults to File.separatorChar but 
	 * can be overriden in configuration.
	 */
	private char _separatorChar = File.separatorChar;
	
	/**
	 * Name of a configuration attribute which specifies the file separator character to use (e.g. '/').
	 */
	public static final String SEPARATOR_CHAR_ATTRIBUTE = "SEPARATOR_CHAR_ATTRIBUTE";
	
	public ContentData readContent(ContentInfo ref, ContentDataRequest request, 
                                       ContentData.ContentDataSource requestedFormat, ServerPluginResources resources) 
		throws BaseTeamsException, IOException 
	{
		if (log.isTraceEnabled())
			log.trace(">>readContent()");
        ContentData contentData = new ContentData();
        
        File file = getFileFromContentInfo(ref);
        // The returned file is the stored content itself, not a copy. Marking it as not temporary
        // keeps callers from treating it as disposable.
        contentData.setFile(file);
        contentData.setTempFile(false);
        
		if (log.isTraceEnabled())
			log.trace("<<readContent()");
        
        return contentData;
	}

    public ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource suggestedSource) {
        ContentData.ContentDataSource returnVal = ContentData.ContentDataSource.FILE;
        // Byte arrays and input streams are kept as they are. Every other suggested source is
        // stored via a file.
        if (suggestedSource == ContentData.ContentDataSource.BYTE_ARRAY || suggestedSource == ContentData.ContentDataSource.INPUTSTREAM)
            returnVal = suggestedSource;

        return returnVal;
    }

	public ContentInfo storeContent(ContentInfo contentToStore, ContentDataRequest request, 
                                        ServerPluginResources resources) 
		throws BaseTeamsException, IOException
	{
		if (log.isTraceEnabled())
			log.trace(">>>StoreContent.");

                ContentInfo sourceInfo = null;
                try {
                    sourceInfo = storeData(contentToStore, request, resources);
                } catch (BaseTeamsException | IOException e) {
                        // A RETRY_COUNT of 0 (the default) rethrows the first failure unchanged.
                        // Otherwise there are up to 1 + RETRY_COUNT attempts. For example, a count
                        // of 3 with a 30-second interval means up to 90 seconds of waiting.
                        int retryCount = Preferences.getIntPreference("COMMON", "SERVER", "RETRY_COUNT", 0);
                        if (retryCount == 0) {
                            throw e;
                        }
                        
                        int retryInterval = Preferences.getIntPreference("COMMON", "SERVER", "RETRY_INTERVAL", 30);
                        int i=0;
                        // Because of the post-increment, i runs from 1 to retryCount inside the
                        // loop, which is why the last attempt is detected by i == retryCount.
                        while(i++ < retryCount) {
                            log.info("Retrying the store content operation in iteration " + i);
                            //wait for retry interval secs
                            try {
                                // The interval is configured in seconds, so it is converted to
                                // milliseconds here.
                                Thread.sleep(retryInterval*1000);
                            } catch (InterruptedException ex) {
                            }
                            
                            //Retry the storeData method
                            try {
                                sourceInfo = storeData(contentToStore,request,resources);
                                break;
                            } catch(BaseTeamsException | IOException ex) {
                                // Failures before the last attempt are swallowed. Only the
                                // exception from the final attempt reaches the caller.
                                if(i == retryCount) {
                                    log.info("Maximum retries has been reached. Retry count - " + retryCount);
                                    throw ex;
                                }
                            }
                        }
                }

		if (log.isTraceEnabled())
			log.trace("<<<StoreContent.");
		return sourceInfo;
	}
        
        private ContentInfo storeData(ContentInfo sourceInfo, ContentDataRequest request, 
                                        ServerPluginResources resources) 
		throws BaseTeamsException, IOException
	{
		if (log.isTraceEnabled())
			log.trace(">>>StoreData.");

                if (log.isDebugEnabled())
                        log.debug("Storing content for ContentInfo [" + sourceInfo + "].");
                
                ContentData contentData = sourceInfo.getContentData();
                
                // Determine subpath pointing to where to store the file.
                String relDir = getRelativeDirectoryForNewContent(sourceInfo.getContentKind());

                // Generate full directory path of where to put this.
                File dir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_rootDir), FilenameConflictUtils.validateFilenameForPathTraversal(relDir));
                // Make sure this directory path exists.
                if (!dir.exists()) {
                        if (log.isInfoEnabled())
                                log.info("Creating directory " + dir.getAbsolutePath());
                        // mkdirs returns false when another thread created the directory first, so
                        // failure counts only if the directory still does not exist.
                        if (!dir.mkdirs()) {
                                // Make sure directory exists in case this was a race condition with
                                // another thread doing the mkdir(s) at same time.
                                if (!dir.exists()) {
                                        throw new BaseTeamsException(
                                        		"message.error.content.io.exception", "Cannot create directory " +
                                                dir.getAbsolutePath());
                                }
                        }
                }

                String fileName = generateFileName(sourceInfo);
                
                // Create file reference for new file.
                File newFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir), FilenameConflictUtils.validateFilenameForPathTraversal(fileName));

                // Update ContentInfo to point to content path of new file.
                sourceInfo.setContentPath(relDir + _separatorChar + fileName);

                // Make sure new file does not already exist.
                if (newFile.exists()) {
                        throw new BaseTeamsException(
                        		"message.error.content.store-already-exists",
                                "Attempted to store new content but a content " +
                                "file with the same name already exists for file [" +
                                newFile.getAbsolutePath() + "].");
                }
                // Write the new file.
                if (log.isDebugEnabled())
                        log.debug("Writing file [" + newFile.getAbsolutePath() + "].");
                
                boolean copyNeeded = true;

                // Get FileInputStream of the file format is marked as a FILE, use fastest file rename if possible.
                InputStream in = null;
                boolean isMasterContent = "MASTER".equals(sourceInfo.getContentKind());
                in = getInputStream(contentData);
                try {
                    // setResolution reads from this first stream. For that reason the copy below
                    // opens a new stream from the ContentData instead of reusing this one.
                    setResolution(in, sourceInfo);

                    if (contentData.getDataSource() == ContentData.ContentDataSource.FILE) {
                            if (in != null) {
                                    // The stream on the source file is closed before the move, so
                                    // the file is not held open while it is moved.
                                    IOUtils.closeQuietly(in);
                            }
                            // Only temp files are moved, and renameFile returns false for anything
                            // else. A failed or skipped move falls back to copying, so the content
                            // is still stored.
                            copyNeeded = !renameFile(contentData, newFile);
                    }

                    if (copyNeeded) {
                            in = getInputStream(contentData);
                            copyFile(sourceInfo, newFile, in, isMasterContent);
                            
                            log.debug("File written.");
                    }
                }  finally {
                    if (in != null)
                        IOUtils.closeQuietly(in);

                }
                
                // The size is taken from the file on disk after writing, whether the content was
                // moved or copied.
                sourceInfo.setContentSize(newFile.length());

                // Check Mimetype and generate Checksum if required
                if (!copyNeeded) {
                    log.debug("Copy NOT Needed...");
                        // If the file was moved rather than copied and its Mime Type does not exist in the
                        // TResource configuration, generate the Content Checksum from the stored file.
                        // eg of Configuration :: MIME_TYPE_NO_MD5 = image/png,image/tiff
                        if (sourceInfo.getContentChecksum() == null && isMasterContent) {
                            // 	Retrieve the Mime Type List from TResource configuration
                            if (!(getMimeTypeList().contains(sourceInfo.getMimeType()))) {
                                // Get the Checksum for this file
                                log.info("Set the MD5 Generation valuefor Asset name [" + sourceInfo.getName() + "]");
                                log.info("set the MD5 Generation value");
                                
                                sourceInfo.setContentChecksum(super.generateContentChecksum(newFile));
                            } else {
                                log.info("Skipping MD5 Generation for Asset name [" + sourceInfo.getName() + "]");
                                sourceInfo.setContentChecksum(null);
                            }
                        }
                }

		if (log.isTraceEnabled())
			log.trace("<<<StoreData.");

                return sourceInfo;
	}
        
        	/**
	 * Prepares an inputstream from the specified ContentData.
	 * @param contentData
	 * @return
	 * @throws FileNotFoundException
	 * @throws BaseTeamsException
	 */
	private InputStream getInputStream(ContentData contentData) throws FileNotFoundException, BaseTeamsException {
		InputStream in = null;
		if (contentData.getDataSource() == ContentData.ContentDataSource.BYTE_ARRAY) {
               		if (log.isDebugEnabled())
                   		log.debug("Content is byte array.");
              		 in = new ByteArrayInputStream(contentData.getContentBytes());
                } else if (contentData.getDataSource() == ContentData.ContentDataSource.INPUTSTREAM) {
                    if (log.isDebugEnabled())
                            log.debug("Content is input stream.");
                    in = contentData.getInputStream();
                } else if (contentData.getDataSource() == ContentData.ContentDataSource.FILE) {
                    in = new FileInputStream(contentData.getFile());
                    if (log.isDebugEnabled())
                        log.debug("Copying file of size " + contentData.getFile().length());
                } else {
                        // Unknown source of data
                        throw new BaseTeamsException(
                        		"message.error.content.unknown_type", "Only storing content bytes, File "
                                + "and input stream are currently supported.");
                }
		return in;
	}
	
	/**
	 * Copies using streams the contents of the specified inputstream to the specified file.
	 * 
	 * @param sourceInfo
	 * @param newFile
	 * @param in
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void copyFile(ContentInfo sourceInfo, File newFile, InputStream in, boolean isMasterContent)
		throws FileNotFoundException, IOException
	{
		
	    log.debug("Copying file...");
	    FileOutputStream out = new FileOutputStream(newFile);
	    
	    // Wrap output stream in a channel to allow for efficient file i/o
	    FileChannel dstChannel = out.getChannel();
	    ReadableByteChannel srcChannel = null;
	    
	    int chunkSize = SystemSettingTaskHelper.getIntSystemSetting(
	    		"IMPORT", "SERVER", 
	    		"FILE_COPY_CHUNK_SIZE", 1 * 1024 * 1024);

	    try {
                StopWatch sw = null;
                if (log.isDebugEnabled()) {
                	sw = new StopWatch();
                	sw.start();
                }
                
                srcChannel = Channels.newChannel(in);

                // Get the MIME type of the source file
                String sourceFileMimeType = getSourceFileMimeType(sourceInfo);
                // Generate the checksum only if the mime type is not in the exclusion list,
                // no checksum is known yet and this is master content.
                boolean generateCheckSum = !(getMimeTypeList().contains(sourceFileMimeType))
                              			&& sourceInfo.getContentChecksum() == null && isMasterContent;
                // The chunk size is set by FILE_COPY_CHUNK_SIZE, 1 MiB by default. One direct
                // buffer is reused for every read.
                ByteBuffer buffer = ByteBuffer.allocateDirect(chunkSize);
                
                MessageDigest md = null;
                byte bytes[] = null;
                
                try {
                	md = MessageDigest.getInstance("MD5");
                } catch(NoSuchAlgorithmException nse) {
                	log.error("Message Digest algorithm not supported, not saving check sum for file " + newFile.getAbsolutePath());
                	//Message digest algorithm not supported on this machine
                	return;
                }
                
                while ((srcChannel.read(buffer)) != -1) {
                        buffer.flip();
                        // A single write is expected to drain the buffer. The second flip relies
                        // on that so it can re-read the same bytes for the digest.
                        dstChannel.write(buffer);
                        
                        // If necessary, also consume this buffer to generate the checksum
                        if (generateCheckSum) {
                            // After the write, the position sits at the old limit, so flipping
                            // again exposes the same bytes. For example, a 4096-byte read is
                            // written, and this flip selects bytes 0 to 4096 for the digest.
                            buffer.flip();
                            bytes = new byte[buffer.remaining()];
                            buffer.get(bytes, 0, bytes.length);
                            md.update(bytes);
                        }
                        // Clearing resets the buffer so the next read fills it from the start.
                        buffer.clear();
                }

                // Store the checksum if generated.
                
                if (generateCheckSum)
                            sourceInfo.setContentChecksum(ChecksumUtil.convertChecksumToString(md.digest()));

                out.flush();
                
                if (log.isDebugEnabled()) {
                	sw.stop();
                	log.debug("File written in " + sw.toString());
                }
                
                // As the source file Mimetype exists in the configuration,
                // Check Sum can be set to null.
                         if (sourceInfo.getContentChecksum() == null && isMasterContent) {
                             if (!generateCheckSum){
                                 log.debug("As the source file Mimetype exists in the Tresource configuration, "
                                 + "Checksum Generation algorithm is Skipped for this Mimetype");
                                 log.info("Skipping MD5 Generation for Assetname" + sourceInfo.getName());
                                log.info("Skipping MD5 Generation for Assetname" + sourceInfo.getName());
                                sourceInfo.setContentChecksum(null);
                             }
                         }
        } finally {
                IOUtils.closeQuietly(out);
                srcChannel.close();
                dstChannel.close();
        }
	}
	
	/**
	 * Given a ContentData object which points to a File (one that is a temp file so we can move it),
	 * we change the pointer to the new permanent spot on disk.  This is much more efficient than
	 * an actual copy.
	 * @param contentData
	 * @param newFile
	 * @return <code>true</code> if the rename is successful, <code>false</code> if the rename fails.
	 */
	private boolean renameFile(ContentData contentData, File newFile) {
		boolean sucesess = false;
                if (contentData.isTempFile()) {
                        // We can do a file rename for efficiency.
                        if (log.isDebugEnabled())
                                log.debug("Attempting file move");
                        
                        File existingFile = contentData.getFile();
                        Path sourcePath = existingFile.toPath();
                        Path destinationPath = newFile.toPath();
                        Path destPathresult = null;
                        try 
                        {
                            destPathresult = Files.move(sourcePath, destinationPath);
                        }
                        catch(Exception e1) 
                        {
                        	log.info("Unable to move file from " + existingFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                        }

                        // A non-null path from Files.move means the move completed, since failures
                        // throw and leave the result null.
                        if(destPathresult != null && destPathresult.compareTo(destPathresult) == 0 ) {
                            log.debug("File successfully moved");
                        	sucesess = true;
                        }
	                if (sucesess) {
	                	//Copy the parent directory's ACL onto the moved file
	                	try {
	    	                // The moved file keeps the permissions it had where it was created.
	    	                // Copying the parent's ACL makes it match the files written into this
	    	                // directory.
	    	                Path parentFolder = newFile.getParentFile().toPath();
	    	                AclFileAttributeView parentAttr = Files.getFileAttributeView(parentFolder, AclFileAttributeView.class);
	    	                // getFileAttributeView returns null on file systems without ACL
	    	                // support, and the ACL step is then skipped.
	    	                if (parentAttr != null) {
	    	                	List<AclEntry> aclEntries = parentAttr.getAcl();
	    		                AclFileAttributeView fileAttr = Files.getFileAttributeView(newFile.toPath(), AclFileAttributeView.class);
	    		                if (fileAttr != null) {
	    		                    fileAttr.setAcl(aclEntries);
	    		                }
	    	                }
	                	} catch(IOException e) {
		                	//Unable to set file permissions; the move itself succeeded so continue
		                	if (log.isInfoEnabled()) {
		                		log.info("Unable to set file permissions for " + newFile.getAbsolutePath());
		                	}
		                }
	                }
		}
                
		return sucesess;
	}
	
	/**
	 * Given ContentInfo for new content, determines desired file name.  This method does not
	 * actually create the new File.
	 * New filenames are generated by appending the asset's ID value to the filename (without ext).
	 * @param sourceReference
	 * @return
	 */
	private String generateFileName(ContentInfo sourceReference) {
                // A file name already set on the ContentInfo is used exactly as given, with no ID
                // suffix.
                if (sourceReference.getContentFileName() != null)
                        return sourceReference.getContentFileName();

                StringBuilder builder = new StringBuilder(100);

                String name = sourceReference.getName();

                // For QuickTime content whose name contains non-ASCII characters, only the ID is
                // used as the base name. Otherwise the base name and ID are joined, for example
                // "clip.mov" becomes "clip_ID.mov".
                if (sourceReference.getMimeType().equalsIgnoreCase("video/quicktime")){
                        boolean containsNonAsciiChar = true;
                        CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
                        if  (encoder.canEncode(name)){
                        	containsNonAsciiChar = false;
                        }

                        if (containsNonAsciiChar){
                                builder.append(sourceReference.getId().asString());
                        }
                        else{
                                builder.append(FilenameUtils.getBaseName(name));
                                builder.append('_');
                                builder.append(sourceReference.getId().asString());                    
                        }
                } else {
                        builder.append(FilenameUtils.getBaseName(name));
                        builder.append('_');
                        builder.append(sourceReference.getId().asString());                    
                }

                // The original extension is always kept, even when the base name is only the ID. A
                // name without an extension gets none.
                String ext = FilenameUtils.getExtension(name);
                if (ext != null && ext.length() > 0) {
                        builder.append('.').append(ext);
                }
                return builder.toString();
	}

	/**
	 * Given the kind of the new content, determines the next relative directory path of where
	 * to store it, creating a new numbered subdirectory when the current one is full.
	 * @return
	 * @throws BaseTeamsException
	 */
	protected String getRelativeDirectoryForNewContent(String contentKind) throws BaseTeamsException
	{
        if (log.isTraceEnabled())
            log.trace(">>>GetRelativeDirectoryForNewContent");

        StringBuilder pathBuf = new StringBuilder(200); 

        // The path is built from the content kind's folder, the PARTITION volume (default "vol0")
        // and a numbered directory, for example data/repository/thumb/vol0/3.
        String volName = SystemSettingTaskHelper.getSystemSetting(
        		"IMPORT", "SERVER", 
        		"PARTITION", "vol0");
        String currentDir;
        String currentFileCount;

        if ("THUMBNAIL".equals(contentKind)) {
            String thumbnailVolPath = new StringBuilder(100).append("data").append(File.separatorChar).append("repository").append(File.separatorChar). 
                    append("thumb").append(File.separatorChar).append(volName).toString();
            pathBuf.append(thumbnailVolPath);
            currentDir = THUMBNAIL_VOL_ACTIVE_DIR;
            currentFileCount = THUMBNAIL_DIR_CURRENT_COUNT;
        } else if ("PREVIEW".equals(contentKind) || "RENDITION".equals(contentKind) || "PDFRENDITION".equals(contentKind)) {
            String previewVolPath = new StringBuilder(100).append("data").append(File.separatorChar).append("repository").append(File.separatorChar). 
                    append("screen").append(File.separatorChar).append(volName).toString();
            pathBuf.append(previewVolPath);
            currentDir = PREVIEW_VOL_ACTIVE_DIR;
            currentFileCount = PREVIEW_DIR_CURRENT_COUNT;
        } else if ("KEYFRAME".equals(contentKind)) {
            String keyFrameVolPath = new StringBuilder(100).append("data").append(File.separatorChar).append("repository").append(File.separatorChar). 
                    append("keyframe").append(File.separatorChar).append(volName).toString();
            pathBuf.append(keyFrameVolPath);
            currentDir = KEYFRAME_VOL_ACTIVE_DIR;
            currentFileCount = KEYFRAME_DIR_CURRENT_COUNT;
        } else {
            String mainContentVolPath = new StringBuilder(100).append("data").append(File.separatorChar).append("repository").append(File.separatorChar). 
                    append("original").append(File.separatorChar).append(volName).toString();
            pathBuf.append(mainContentVolPath);
            currentDir = MAIN_CONTENT_VOL_ACTIVE_DIR;
            currentFileCount = MAIN_CONTENT_DIR_CURRENT_COUNT;
        }

        File volumeDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_rootDir), 
                FilenameConflictUtils.validateFilenameForPathTraversal(pathBuf.toString()));
        
        // Look at numbered subdirectories of volumeName (0, 1, 2, 3, ...).
        // We want whatever the highest number is.
        int highest = getHighestNumberedSubDirectory(volumeDirectory, currentDir);

        // Now, go look at the details of highest numbered directory
        int fileCount = getFileAndDirectoryCount(new File(volumeDirectory, Integer.toString(highest)),
                                currentFileCount);

        // If count of files in this directory is > than allowed max, then create a new directory of next count.
        int maxFilesInDir = SystemSettingTaskHelper.getIntSystemSetting(
        		"IMPORT", "SERVER", 
        		"MAX_FILES_IN_DIR", 1000);
        // The strict ">" lets a directory take one entry past the limit before rolling over. With
        // the default 1000: a cached count of 1000 passes and is stored as 1001, and the next call
        // sees 1001 > 1000 and moves on to the next number.
        if (fileCount > maxFilesInDir) {
            // Create new dir.
            highest++;
            File newVolumeNumberDirectory = new File(volumeDirectory, Integer.toString(highest));
            // The new numbered directory is created here. Its parent, the volume directory, is
            // expected to exist already.
            newVolumeNumberDirectory.mkdir();
            if (log.isDebugEnabled())
                log.debug("Made new numbered subdirectory of volume name directory.");
            CacheManager.getInstance().setCachedObject(CACHE_CATEGORY_NAME, currentDir, highest);
            // The count restarts at 1, not 0, because the content being placed now is the first
            // entry in the new directory.
            CacheManager.getInstance().setCachedObject(CACHE_CATEGORY_NAME, currentFileCount, 1);

        } else {
            // Add to the count of files in this directory and store new count in the cache.
            CacheManager.getInstance().setCachedObject(CACHE_CATEGORY_NAME, currentFileCount, fileCount+1);
        }
        // Tack highest onto end of pathBuf.
        pathBuf.append(_separatorChar).append(highest);

        String pathString = pathBuf.toString();
        if (log.isDebugEnabled())
            log.debug("Returning relative path for new content [" + pathString + "].");
        if (log.isTraceEnabled())
            log.trace("<<<GetRelativeDirectoryForNewContent");

        return pathString;		
	}
        
	/**
	 * Inspects immediate file system children of the directory represented by volumeDirectory.
	 * The files should be numbered entries which represent subdirectories.  This method returns
	 * the highest number, using the cached value when available.
	 * @param volumeDirectory
	 * @return
	 */
	private int getHighestNumberedSubDirectory(File volumeDirectory, String cacheKey) {
        
		if (log.isTraceEnabled())
            log.trace(">>>GetHighestNumberedSubDirectory.");

        int highest = 0;
        // Both the highest directory number and the file count live in one shared cache category,
        // keyed only by content kind. The PARTITION volume name is not part of the key, so a
        // changed volume keeps the cached numbers until the cache is cleared.
        Object obj = (Integer) CacheManager.getInstance().getCachedObject(CACHE_CATEGORY_NAME, cacheKey);
        if (obj != null) {
            if (log.isDebugEnabled())
                log.debug("Retrieving Higest Numbered from cache..");
            highest = (Integer) obj;
        }else{
            // The disk is scanned only on a cache miss. After that, the cached value is advanced
            // by getRelativeDirectoryForNewContent and is never re-read from disk.
            File[] dirs = volumeDirectory.listFiles();
            if (dirs != null) {
                for (int i=0; i < dirs.length; i++) {
                    if (dirs[i].isDirectory()) {
                        String name = dirs[i].getName();
                        try {
                            // Only entries whose names parse as integers count, so "7" counts and
                            // "tmp" is logged and skipped.
                            int dirNum = Integer.parseInt(name);
                            if (dirNum > highest)
                                highest = dirNum;
                        } catch (NumberFormatException nfe) {
                            // This would be a totally unexpected directory name.  Ignore and log anyway.
                            log.warn("Unexpected directory found: " + name + "-" + nfe);
                        }
                    }
                }
            } else {
                // listFiles returns null when the volume directory is missing or unreadable.
                // Directory 0 is then created, and 0 is cached as the highest number.
                log.warn("Unable to find subdirectories of [" +
                        volumeDirectory.getAbsolutePath() +
                        "]. Creating zero (0) directory.");
                File numberZeroDirectory = new File(volumeDirectory, Integer.toString(highest));
                numberZeroDirectory.mkdir();			
            }
            CacheManager.getInstance().setCachedObject(CACHE_CATEGORY_NAME, cacheKey, highest);
        }
        if (log.isTraceEnabled())
            log.trace("<<<GetHighestNumberedSubDirectory. Highest is [" + highest + "].");
        return highest;
	}
        
	/**
	 * Returns the total number of child files (including subdirectories) of the directory 
	 * represented by volumeNumberDirectory, using the cached value when available.
	 * @param volumeNumberDirectory
	 * @return
	 */
	private int getFileAndDirectoryCount(File volumeNumberDirectory, String cacheKey) {
        
		if (log.isTraceEnabled())
			log.trace(">>>GetFileAndDirectoryCount");
        
        int returnValue = 0;
        Object obj = (Integer) CacheManager.getInstance().getCachedObject(CACHE_CATEGORY_NAME, cacheKey);
        if (obj != null) {
            if (log.isDebugEnabled())
                log.debug("Retrieving File count from cache..");
            returnValue = (Integer) obj;
        } else {
            // Every child entry counts, files and subdirectories alike. A missing directory counts
            // as 0.
            File[] dirs = volumeNumberDirectory.listFiles();
            if (dirs == null) {
                returnValue = 0;
            } else {
                returnValue = dirs.length;	
            }
        }

        if (log.isDebugEnabled())
                log.debug("File count of directory [" + volumeNumberDirectory.getAbsolutePath() + "] is [" +
                        returnValue + "].");
		if (log.isTraceEnabled())
			log.trace("<<<GetFileAndDirectoryCount");
        return returnValue;			
	}
	
	public void deleteContent(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources) 
			throws BaseTeamsException, IOException 
	{
		if (log.isTraceEnabled())
			log.trace(">>>DeleteContent");
		if (log.isDebugEnabled())
			log.debug("Deleting file " + ref.getContentPath());

		File f = getFileFromContentInfo(ref);
		// A failed delete is retried with the same RETRY_COUNT and RETRY_INTERVAL preferences as
		// storing, but no exception is thrown until every attempt has failed.
		boolean deleted = f.delete();
                
		if(!deleted) {
                int retryCount = Preferences.getIntPreference("COMMON", "SERVER", "RETRY_COUNT", 0);
                if(retryCount > 0) {
                    // We have to retry the delete operation as the delete failed 
                       int retryInterval = Preferences.getIntPreference("COMMON", "SERVER", "RETRY_INTERVAL", 30);
                       int i=0;
                       while(i++ < retryCount) {
                            log.info("Retrying the delete content operation in iteration " + i);
                            //wait for retry interval secs
                            try {
                                Thread.sleep(retryInterval*1000);
                            } catch (InterruptedException ex) {
                            }
                            // Retry the delete for the file
                            deleted = f.delete();
                            if (deleted)
                                break;
                            
                            // If this was the last attempt, log it
                            if(i == retryCount) {
                                 log.info("Maximum retries has been reached. Retry count - " + retryCount);
                            }                            
                       }
                }
            }
                
		// A file that is already gone only produces a warning, so deleting the same content twice
		// is not an error.
		if (!deleted) {
			// Make sure file actually exists.
			if (!f.exists()) {
				if (log.isWarnEnabled())
					log.warn("Attempted to delete file " + f.getAbsolutePath() + ", but it does not exist.");

			} else {
				// A read-only file gets its own message. Both cases use the same message key.
				if (!f.canWrite()) {
					throw new BaseTeamsException(
							"ComponentMsg65543",
							"Unable to delete file [" +
							f.getAbsolutePath() + 
							"] because it is read only.");					
				}
				// Do not silently ignore a file that could not be deleted.
				throw new BaseTeamsException(
						"ComponentMsg65543",
                        "Unable to delete file [" + f.getAbsolutePath() + "].");
			}
        }
        
        if (log.isTraceEnabled())
        	log.trace("<<<DeleteContent");
	}

	public void initialize(Map<String, String> attributesMap,
			               String storageRoot) throws BaseTeamsException {
        if (log.isTraceEnabled())
        	log.trace(">>>Initialize");
        if (log.isDebugEnabled()) {
        	log.debug("::initialize()");
        	log.debug("Storage root is " + storageRoot);
        }
        
        // A blank storage root falls back to the repository home from TeamsConstants.
        if(StringUtils.isBlank(storageRoot)) {
        	log.debug("Storage root is null - looking for $TEAMS_REPOSITORY_HOME");
        	storageRoot = TeamsConstants.getTeamsRepositoryHomeString();
        }
        
        _rootDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(storageRoot));

        if (log.isDebugEnabled())
                log.debug("Root directory set to [" + _rootDir + "] and exists? - [" +
                    _rootDir.exists() + "].");
        if (attributesMap != null) {
            String sepString = attributesMap.get(SEPARATOR_CHAR_ATTRIBUTE);
            // Only a value of exactly one character replaces the separator. Anything else keeps
            // the platform default.
            if (sepString != null && sepString.length() == 1) {
                    _separatorChar = sepString.charAt(0);
                    if (log.isTraceEnabled())
                            log.trace("Separator char set to [" + _separatorChar + "].");
            }
        }
        
        if (log.isTraceEnabled())
        	log.trace("<<<Initialize");
	}
	
	/**
	 * Given ContentInfo for a content asset, Returns File reference to the file.
	 * @param info
	 * @return
	 */
	private File getFileFromContentInfo(ContentInfo info) throws BaseTeamsException {
        if (log.isTraceEnabled())
        	log.trace(">>>getFileFromContentInfo");

		File f = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_rootDir), 
		        FilenameConflictUtils.validateFilenameForPathTraversal(info.getContentPath()));

        if (log.isTraceEnabled())
        	log.trace("<<<getFileFromContentInfo");
		return f;
	}

	private List<String> getMimeTypeList() {
        if (log.isTraceEnabled())
        	log.trace(">>>getMimeTypeList");

            //	Retrieve the Mime Type List from TResource configuration
            String mimeTypesNoMD5 = SystemSettingTaskHelper.getSystemSetting(
            		"IMPORT", "SERVER", 
            		"MIME_TYPE_NO_MD5", "unknown");
            String eachTokenValue = null;
            List<String> mimeTypesNoMD5List = new ArrayList<>();

            // If the setting is blank, the list holds just "unknown", so content whose MIME type
            // resolves to "unknown" gets no checksum.
            if (mimeTypesNoMD5 != null && !mimeTypesNoMD5.trim().equals("")) {
                // eg of Configuration :: MIME_TYPE_NO_MD5 = image/png,image/tiff
                if (log.isDebugEnabled())
                    log.debug("The List of Mimetypes read from TResource File is:" + mimeTypesNoMD5);
                // Split the Mime Types and Store in a list.
                StringTokenizer st = new StringTokenizer(mimeTypesNoMD5, ",");
                if (log.isDebugEnabled())
                	log.debug("The number of Mimetypes in the TResource entry are :" + st.countTokens());
                while (st.hasMoreTokens()) {
                    // Entries are trimmed and lowercased, so " Image/PNG " matches the normalised
                    // type from getSourceFileMimeType.
                    eachTokenValue = st.nextToken().trim().toLowerCase();
                    if (log.isDebugEnabled())
                    	log.debug("The List of Mimetypes read from TResource File is:" + eachTokenValue);
                    if (!mimeTypesNoMD5List.contains(eachTokenValue)) {
                        // Do not add the same mime type twice
                        mimeTypesNoMD5List.add(eachTokenValue);
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("This mime type [" + eachTokenValue + "] already exists" + 
                            		" in the list, so duplicates are ignored.");
                    }
                }
            } else {
                log.debug(
                        "Error reading 'MIME_TYPE_NO_MD5' from the TResource file. so defaulting the Mimetype to Unknown");
                mimeTypesNoMD5 = "unknown";
                mimeTypesNoMD5List.add(mimeTypesNoMD5);
            }
            if (log.isTraceEnabled())
            	log.trace("<<<getMimeTypeList");
            return mimeTypesNoMD5List;

	}

	private String getSourceFileMimeType(ContentInfo sourceInfo) {
		
		if (log.isTraceEnabled())
            log.trace(">>>getSourceFileMimeType");
		
		String sourceFileMimeType = "unknown";
		
		try {
               // Read the Mimetype of the Source file from the sourceInfo bean, normalised so that
               // it can be tested against the list.
               sourceFileMimeType = sourceInfo.getMimeType().trim().toLowerCase();
               if (sourceFileMimeType != null && !sourceFileMimeType.equals("")) {
                   // These two types are only logged as probable fallbacks. They are still
                   // returned and checked against the list.
                   if (!sourceFileMimeType.equals("application/octet-stream") && 
                		   !sourceFileMimeType.equals("text/plain")) {
                       log.info("The Mimetype of Source File is:" + sourceFileMimeType);
                   } else {
                       log.warn("Most probably the system could not determine the actual mime type of" + 
                               " the given file [" + sourceInfo.getName() + "]" +
                               ", so it must have been defaulted to [" + sourceFileMimeType + "]");
                   }
               } else {
                   // Possibly the Mime Type is blank. So assigning to the default value 'Unknown'
                   sourceFileMimeType = "unknown";
                   log.debug("The Mimetype of Source File is assigned to:" + sourceFileMimeType);
               }
           } catch (Exception ex) {
               sourceFileMimeType = "unknown";
               log.debug("The Mimetype of Source File is assigned to :" + sourceFileMimeType);
               log.debug("Exception occurred :" + ex.getMessage());
           }

		if (log.isTraceEnabled())
            log.trace("<<<getSourceFileMimeType");
		
		return sourceFileMimeType;
	}
        
    public ContentInfo renameContent(String newName, ContentInfo contentInfo, ServerPluginResources resources) 
                        throws BaseTeamsException, IOException {

        if (log.isTraceEnabled())
	        log.trace(">>renameContent");

        if (log.isDebugEnabled())
                log.debug("Renaming file " + contentInfo.getContentPath());
        
        File f = getFileFromContentInfo(contentInfo);
        // getFullPath keeps the directory part with its trailing separator. For example,
        // "a/b/x_ID.jpg" gives "a/b/", so the renamed file stays in the same directory.
        String path = FilenameUtils.getFullPath(contentInfo.getContentPath());
        String updatedName = null;

        String extension = FilenameUtils.getExtension(newName);
        // The new name follows the generateFileName pattern of base name, underscore, ID and
        // extension. For example, "new.png" becomes "new_ID.png".
        if (extension == null || extension.isEmpty()) {
            // generate new file name
            updatedName = newName + "_" + contentInfo.getId().asString();
        } else {
            // generate new file name
            updatedName = FilenameUtils.removeExtension(newName) + "_" +
                    contentInfo.getId().asString() + "." + extension;
        }

        File newFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_rootDir),
                FilenameConflictUtils.validateFilenameForPathTraversal(path + updatedName));

        // rename the file
        boolean status = f.renameTo(newFile);

        if (status) {
            if (log.isDebugEnabled())
                    log.debug("File is renamed successfully");
            
            // Update ContentInfo to point to content path of new file.
            contentInfo.setContentPath(path + updatedName);
            // The path and the display name are updated only after the file itself has been
            // renamed.
            contentInfo.setName(newName);

            if (log.isTraceEnabled())
	        log.trace("<<renameContent");

            return contentInfo;
        } else {
            throw new BaseTeamsException(ErrorCode.ASSET.ASSET_RENAME, "Unable to rename asset in repository");
        }
    }

    public boolean validateConnection() {
        if (log.isTraceEnabled()) 
            log.trace(">>validateConnection");

        boolean connection = false;
        
        try {
            // The connection counts as valid when the storage root exists. Nothing is read or
            // written to check it.
            if (_rootDir.exists())
                connection = true;
        } catch (Exception e) {
            log.error("An error occurred " + e.getMessage());
            log.error(e);
            connection = false;
        }

        if (log.isTraceEnabled()) 
            log.trace("<<validateConnection"); 

        return connection;
    }
}
