/*
 * Turns a ContentData, whose bytes come from a file, a byte array or an input stream, into a
 * destination file, an input stream or a byte array, and maps file names and MIME names to MIME
 * and content types. extractContentToFile moves a temporary source file by renaming it where it
 * can. Otherwise it copies through NIO channels and calls getFileVerifyingForDupes so an existing
 * file is not overwritten. Each file path is passed through
 * FilenameConflictUtils.verifyFilePathForDataTraversal before it is opened. The two type lookups
 * read their tables from ContentStorageManager using the storage context of the given TaskRequest.
 */
package com.eldanex.server.content.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.FileExtension;
import com.eldanex.content.MimeType;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentUtils {

    private final static Log log = LogFactory.getLog(ContentUtils.class);
    
    // Default content type taken from the import service's server preferences.
    private final static String DEFAULT_CONTENT_TYPE = 
        Preferences.getPreference("IMPORT", "SERVER", 
                "DEFAULT_CONTENT_TYPE", "OTHER");

    /**
     * The number replaces DELIMITER inside DUPE_PATTERN to build the suffix; for 3 this gives
     * "[3]". The "#" has no special meaning in a regular expression, so replaceAll matches it
     * literally.
     */
    private final static String DUPE_PATTERN = "[#]";
    private final static String DELIMITER = "#";

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ContentUtils() {
    }

    /**
     * Returns the value read once, when the class was loaded; later preference changes are not
     * seen here.
     */
    public static String getPreferncesDefaultContextType() {
    	return DEFAULT_CONTENT_TYPE;
    }

    /**
     * Returns the file that actually holds the content, which differs from destFile when that name
     * was taken. If a FILE source already is destFile, nothing is done. A temporary FILE source is
     * renamed when possible. Every other case is copied, so a non-temporary source file stays
     * where it is.
     */
    public static File extractContentToFile(ContentData sourceData,
            File destFile) throws BaseTeamsException {

        log.trace(">>extractContentToFile()");

        ContentDataSource srcType = sourceData.getDataSource();

        // Stays true unless the source equals the destination or the rename succeeded.
        boolean needsCopy = true;
        
        if (srcType == ContentDataSource.FILE) {
            File srcFile = sourceData.getFile();
            
            // File.equals compares abstract path names, so two different spellings of the same
            // path count as different files here.
            if (!srcFile.equals(destFile)) {

                if (sourceData.isTempFile()) {
                    // If renameTo fails, needsCopy stays true and the temporary file is copied
                    // instead, so the content still reaches the destination.
                    if (!srcFile.renameTo(destFile)) {
                        log.warn("Unable to move file "
                                + srcFile.getAbsolutePath() + " to "
                                + destFile.getAbsolutePath());
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Succesfully moved "
                                    + srcFile.getAbsolutePath() + " to "
                                    + destFile.getAbsolutePath());
                        }
                        needsCopy = false;
                    }
                }
            }
            else {
                log.debug("Source and dest files are equal - no operation needed");
                needsCopy = false;
            }
        }

        if (needsCopy) {
            // Set to false only for a stream supplied by the caller, so the finally block does not
            // close that stream through IOUtils.
            boolean closeInputStream = true;
            InputStream inStream = null;
            FileOutputStream outStream = null;

            /* perform NIO copy */
            ReadableByteChannel source = null;
            FileChannel destination = null;

            try {      
                     
                // An existing destination is never overwritten; the content goes to a free
                // dupe-numbered name instead, which is returned to the caller.
                if (destFile.exists()) {
                    // destFile is reassigned, so the error message below and the return value both
                    // use the dupe-numbered name.
                    destFile = getFileVerifyingForDupes(destFile);
                }

                outStream = new FileOutputStream(destFile);

                if (srcType == ContentDataSource.FILE) {
                    // A FILE source reaches this point when it was not temporary or its rename
                    // failed.
                    inStream = new FileInputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(sourceData.getFile()));
                } else if (srcType == ContentDataSource.BYTE_ARRAY) {
                    inStream = new ByteArrayInputStream(sourceData
                            .getContentBytes());
                } else if (srcType == ContentDataSource.INPUTSTREAM) {
                    closeInputStream = false;
                    inStream = sourceData.getInputStream();
                } else {
                    throw new BaseTeamsException(
                            "message.error.common.unsupported.operation",
                            "Unsupported content request - "
                                    + "only byte array, file, or input stream"
                                    + " currently allowed");
                }

                log.debug("Performing copy...");

            
                log.debug("Performing copy using nio file channels");
                source = Channels.newChannel(inStream);
                // The chunk size comes from preferences and defaults to 1048576 bytes; a direct
                // buffer of that size is allocated on each call.
                int bufferSize = Preferences.getIntPreference("COMMON", "SERVER", "FILE_COPY_CHUNK_SIZE", 1048576);
                log.debug("Copy using buffer size to copy: "  + bufferSize);
                
                destination = outStream.getChannel();
                    
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
                // Each pass flips the buffer to expose the bytes just read, writes them, then
                // clears it for the next read, until read returns -1. For example, a 2.5 MiB
                // source with a 1 MiB buffer takes reads of 1, 1 and 0.5 MiB before the end.
                while (source.read(byteBuffer) != -1) {
                    byteBuffer.flip();
                    destination.write(byteBuffer);
                    byteBuffer.clear();
                }                
                outStream.flush();
               
                log.debug("Copy complete");

            } catch (IOException ie) {
                // Only I/O failures are wrapped here; the BaseTeamsException for an unsupported
                // source leaves the method as it was thrown.
                throw new BaseTeamsException(
                        "message.error.common.filesystem-error",
                        "Could not copy content to file "
                                + destFile.getAbsolutePath(), ie);
            } finally {
                if (closeInputStream) {
                    IOUtils.closeQuietly(inStream);
                }

                IOUtils.closeQuietly(outStream);
                
                // Errors while closing the channels are logged, so they cannot hide an exception
                // already thrown from the try block.
                try {
                    if (source != null) {
                        source.close();                   
                    }
                    if (destination != null) {
                        destination.close();                        
                    }
                } catch (IOException e) {
                    log.error(e);
                }
                                
            }
        }

        log.trace("<<extractContentToFile()");
        return destFile;
    }

    /**
     * The caller must close the returned stream. For an INPUTSTREAM source it is the same stream
     * the ContentData holds.
     */
    public static InputStream extractInputStream(ContentData sourceData)
            throws BaseTeamsException {

        log.trace(">>extractInputStream()");

        InputStream inputStream;
        ContentDataSource srcType = sourceData.getDataSource();

        if (srcType == ContentDataSource.FILE) {
            try {

                // A temporary file is read fully into memory, so the returned stream keeps no
                // handle open on that file.
                if (sourceData.isTempFile()) {
                    inputStream = new ByteArrayInputStream(
                            getBytesFromFile(sourceData.getFile()));
                } else {
                    inputStream = new FileInputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(sourceData.getFile()));
                }
            } catch (FileNotFoundException e) {
                throw new BaseTeamsException(
                        "message.error.common.file-not-found",
                        "Could not find file "
                                + sourceData.getFile().getAbsolutePath(), e);
            } catch (IOException e) {
                throw new BaseTeamsException(
                        "message.error.common.filesystem-error",
                        "Error when reading file "
                                + sourceData.getFile().getAbsolutePath(), e);
            }
        } else if (srcType == ContentDataSource.BYTE_ARRAY) {
            inputStream = new ByteArrayInputStream(sourceData.getContentBytes());
        } else if (srcType == ContentDataSource.INPUTSTREAM) {
            inputStream = sourceData.getInputStream();
        } else {
            throw new BaseTeamsException(
                    "message.error.common.unsupported.operation",
                    "Unsupported content request - "
                            + "only byte array, file, or input stream"
                            + " currently allowed");
        }

        log.trace("<<extractInputStream()");

        return inputStream;
    }

    /**
     * Returns null for NO_CONTENT and the ContentData's own array for BYTE_ARRAY. A FILE or
     * INPUTSTREAM source is read to its end into a new array.
     */
    public static byte[] extractByteArray(ContentData contentData)
            throws BaseTeamsException {
        log.trace(">>extractByteArray()");

        byte[] ret;
        ContentDataSource src = contentData.getDataSource();
        if (src == ContentDataSource.BYTE_ARRAY) {
            ret = contentData.getContentBytes();
        } else if (src == ContentDataSource.NO_CONTENT) {
            ret = null;
        } else {
            InputStream in = null;
            boolean closeStream = true;
            try {
                if (src == ContentDataSource.FILE) {
                    in = new FileInputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(contentData.getFile()));
                } else if (src == ContentDataSource.INPUTSTREAM) {
                    in = contentData.getInputStream();
                    // A stream owned by the caller is read to its end but left open; only a file
                    // stream opened here is closed in the finally block.
                    closeStream = false;
                } else {
                    throw new BaseTeamsException(
                            "message.error.common.unsupported.operation",
                            "Storage source " + src
                                    + " not supported for this operation");
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // IOUtils.copy keeps reading until the stream reports its end, so the whole
                // remaining content is buffered in memory.
                IOUtils.copy(in, out);
                out.flush();
                ret = out.toByteArray();

            } catch (IOException ie) {
                throw new BaseTeamsException(
                        "message.error.common.filesystem-error", "IO error: "
                                + ie, ie);
            } finally {
                if (in != null && closeStream) {
                    IOUtils.closeQuietly(in);
                }
            }
        }

        log.trace("<<extractByteArray()");

        return ret;
    }

    /**
     * Look up the given mime type name and return the content type for it
     * 
     * @param mimeType
     *            The mime type name
     * @return The content type, or null if the mime type is unknown
     * @throws BaseTeamsException 
     *            If the mime types cannot be retrieved
     */
    public static String getContentTypeForMimeType(String mimeType, TaskRequest request) throws BaseTeamsException {

        String contentType = null;
        // The table for the request's storage context is searched by exact MIME name, and its
        // content type is returned when found.
        MimeType mt = ContentStorageManager.getInstance().retrieveAllMimeTypes(request.getStorageContext()).
                getMimeTypeByName(mimeType);

        if (mt != null) {
            contentType = mt.getContentType();
        }

        return contentType;
    }

    /**
     * Get the MIME type of the supplied file by doing a file extension look-up.
     * 
     * @param fileName
     *            The name of the file (including extension)
     * @return The MIME type of the file or null if no MIME type can be found.
     */
    public static String getMimeTypeByFileExtension(String fileName, TaskRequest request) throws BaseTeamsException {
        String mime = null;
        // FilenameUtils.getExtension returns the text after the last dot, or "" when there is
        // none; for "Report.PDF" this gives "PDF", which is looked up as "pdf".
        String ext = FilenameUtils.getExtension(fileName);
        Map<String, FileExtension> fileExtensionMap = ContentStorageManager.getInstance().retrieveAllFileExtensions(request.getStorageContext());
        
        // A null extension map means no lookup is possible, so the result stays null.
        if (fileExtensionMap != null) {
            FileExtension fe = fileExtensionMap.get(ext.toLowerCase());
            if (fe != null) {
                mime = fe.getMimeType();
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Set mime type to " + mime + " for file " + fileName
                    + " with extension " + ext);
        }

        return mime;
    }
    
    /**
     * Returns destFile unchanged when nothing exists at that path. Otherwise it tries numbered
     * names, starting again at 1 on each call.
     */
    public static File getFileVerifyingForDupes(File destFile) {
        // Append [1], [2], ... before the extension until the name is free
        String absFileNamedest = destFile.getAbsolutePath();
        int extensionIndex = absFileNamedest.lastIndexOf(".");
        String absFileName = absFileNamedest;
        String extnName = "";
        
        // A dot counts as the start of an extension only after the last separator.
        // "/data/v1.2/report" has none and becomes "/data/v1.2/report[1]", while "/tmp/a.tar.gz"
        // becomes "/tmp/a.tar[1].gz".
        if(extensionIndex != -1 && extensionIndex > absFileNamedest.lastIndexOf(File.separatorChar)) {
            absFileName = absFileNamedest.substring(0, extensionIndex);
            extnName = absFileNamedest.substring(extensionIndex);
        }
        int dupeNum = 1;
        // Each existing candidate moves the number up by one. If "/tmp/a.txt" and "/tmp/a[1].txt"
        // both exist, the result is "/tmp/a[2].txt".
        while (destFile.exists()) {
            destFile = new File(absFileName + 
                        DUPE_PATTERN.replaceAll(DELIMITER, String.valueOf(dupeNum)) + 
                        extnName);
            dupeNum++;
        }
        return destFile;
    }

    /**
     * Reads the whole file into an array sized from its length when the call starts; an empty file
     * gives an empty array.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        long length = file.length();
        // A Java array is indexed by int, so a longer file cannot fit in one array.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("File is too large!");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        InputStream is = null;
        try {
            is = new FileInputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(file));
        } catch (BaseTeamsException e) {
            // The path-check failure is rethrown as IOException so the method keeps a single
            // checked exception type.
            throw new IOException("Given path is invalid. " +
                    file + " has path traversal characters in it.");
        }

        try {
            // read may return fewer bytes than asked, so the loop keeps going from the new offset.
            // For a 10-byte file, reads of 6 and then 4 bytes end with offset 10.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
        } finally {
            is.close();
        }

        // If the file ended before its starting length was reached, the partly filled array is
        // discarded and an IOException is thrown.
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "
                    + file.getName());
        }
        return bytes;
    }

}
