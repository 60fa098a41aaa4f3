/*
 * Provides shared helpers for content managers. It finds a scratch directory once, from the
 * storage preferences or else the JVM temp location, and builds temp file paths under it. It also
 * derives file names that carry the content id, computes MD5 checksums from a file or a stream,
 * and reads image dimensions into a ContentInfo. The directory is cached in a static field, so all
 * subclass instances share it after the first successful lookup.
 */
package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ChecksumUtil;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.transformer.impl.ImageInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for content managers
 */
public abstract class BaseContentManager implements EldanexContentManager
{
    private static final Log log = LogFactory.getLog(BaseContentManager.class);

    /**
     * Shared by all instances; stays null when neither the preference nor the temp-file probe
     * yields a directory, so the lookup runs again on the next call.
     */
    private static File DOWNLOAD_DIRECTORY = null;

    protected File getTempContentDirectory()
    {
        if(DOWNLOAD_DIRECTORY == null)
        {
            String dir = Preferences.getPreference("STORAGE", "SERVER", "TEMP_CONTENT_DIR", true);

           if(dir == null)
           {
                try
                {
                    // The JVM temp directory is found by creating a throwaway file, taking its
                    // parent and deleting the file.
                    File tempFile = File.createTempFile("dummy", ".txt");
                    dir = tempFile.getParent();
                    tempFile.delete();
                }
                catch (IOException e)
                {
                    // On failure dir stays null, so nothing is cached and getTempFile falls back
                    // to File.createTempFile.
                    log.error("Unable to create a temp file: " + e, e);
                }
           }

            if(dir != null)
            {
                DOWNLOAD_DIRECTORY = new File(dir);
                log.info("Download directory set to " + DOWNLOAD_DIRECTORY.getAbsolutePath());

            }
        }

        return DOWNLOAD_DIRECTORY;
    }

    /**
     * In the directory branch only a path is built and nothing is created on disk, while the
     * fallback branch creates an empty file in the default temp location, and File.createTempFile
     * rejects names shorter than three characters. Both branches run the name through the
     * path-traversal check. The millisecond suffix keeps repeated names apart, e.g. "logo.png" at
     * millis 42 becomes "logo.png42.dat".
     */
    protected File getTempFile(String name) throws BaseTeamsException, IOException
    {

        File tmpFile;
        File dir = getTempContentDirectory();

        if(dir == null)
        {
            tmpFile = File.createTempFile(FilenameConflictUtils.validateFilenameForPathTraversal(name), ".dat");
        }
        else
        {
            tmpFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir),
                    FilenameConflictUtils.validateFilenameForPathTraversal(name) + System.currentTimeMillis() + ".dat");
        }

        return tmpFile;

    }

    /**
     * Splits at the first dot, so the id goes before every extension: "report.tar.gz" with id 7
     * becomes "report_7.tar.gz" and "README" becomes "README_7". The name must not be null.
     */
    protected String addObjectIdToFileName(ContentInfo ref)
    {
        log.debug(">>>EnhanceFileName");

        String oldName = ref.getName();
        String firstPart = null;
        String secondPart = null;
        int dotIndex = oldName.indexOf(".");
        if (dotIndex == -1)
        {
            firstPart = oldName;
            secondPart = "";
        }
        else
        {
            firstPart = oldName.substring(0, dotIndex);
            secondPart = oldName.substring(dotIndex);
        }
        StringBuffer buffer = new StringBuffer(firstPart).append("_").append(ref.getId()).append(secondPart);
        String newName = buffer.toString();

        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder(200).append("Old name [").append(oldName).
                    append("], new name [").append(newName).append("].").toString());
            log.debug("<<<EnhanceFileName");
        }

        return newName;
      }

    /**
     * Any failure, including a missing file, surfaces as BaseTeamsException with the
     * checksum-generation message key.
     */
    protected String generateContentChecksum(File f) throws BaseTeamsException {
        if (log.isDebugEnabled())
            log.debug("Generating content checksum for " + f.getAbsolutePath());

        try
        {
            return ChecksumUtil.getMD5ChecksumAsString(f.getAbsolutePath());
        }
        catch (Exception e)
        {
            throw new BaseTeamsException("message.error.content.checksum-generation-failed", "Unable to generate file checksum: " + e, e);
        }
    }

    /**
     * The stream is read by ChecksumUtil; any exception it raises is wrapped in
     * BaseTeamsException.
     */
    protected String generateContentChecksum(InputStream in) throws BaseTeamsException
    {
        log.debug("Generating content checksum from stream");

        try
        {
            return ChecksumUtil.getMD5ChecksumAsString(in);
        }
        catch (Exception e)
        {
            throw new BaseTeamsException("message.error.content.checksum-generation-failed", "Unable to generate stream checksum: " + e, e);
        }
    }

    /**
     * The stream is closed in every case, including when ImageInfo throws, so callers must not
     * reuse it. When check() fails, both dimensions are set to INDETERMINABLE_RESOLUTION rather
     * than left as they were.
     */
    protected void setResolution(InputStream inputStream, ContentInfo contentInfo) {
        try {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setInput(inputStream);
            if (imageInfo.check()) {
                Integer height = imageInfo.getHeight();
                Integer width = imageInfo.getWidth();
                contentInfo.setHeight(height);
                contentInfo.setWidth(width);

                if(log.isDebugEnabled()) {
                    log.debug("Setting height(" + height + ") and width(" + width + ").");
                }
            } else {
                contentInfo.setHeight(ContentInfo.INDETERMINABLE_RESOLUTION);
                contentInfo.setWidth(ContentInfo.INDETERMINABLE_RESOLUTION);
            }
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
        }
    }
}
