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

public abstract class BaseContentManager implements EldanexContentManager
{

    private static final Log log = LogFactory.getLog(BaseContentManager.class);

    /**
     * The cache is static and unsynchronized, so it is shared by all subclasses; concurrent first
     * calls may each resolve and assign it, and once it is set, preference changes are ignored.
     */
    private static File DOWNLOAD_DIRECTORY = null;

    /**
     * Get the temp download folder from the preferences.
     * If one does not exist, use the temp folder.
     * 
     */
    protected File getTempContentDirectory()
    {
        if (DOWNLOAD_DIRECTORY == null)
        {
            String dir = Preferences.getPreference("STORAGE", "SERVER",
                    "TEMP_CONTENT_DIR", true);
            if (dir == null)
            {
                try
                {
                    // The system temp directory is found by creating a throwaway file and taking
                    // its parent directory.
                    File tempFile = File.createTempFile("dummy", ".txt");
                    dir = tempFile.getParent();
                    tempFile.delete();
                }
                catch (IOException e)
                {
                    log.error("Unable to create a temp file: " + e, e);
                }
            }
            // If neither the preference nor a temp file is available, the method returns null and
            // the lookup is retried on the next call.
            if (dir != null)
            {
                DOWNLOAD_DIRECTORY = new File(dir);
                log.info("Download directory set to "
                        + DOWNLOAD_DIRECTORY.getAbsolutePath());
            }
        }
        return DOWNLOAD_DIRECTORY;
    }

    /**
     * Creates a temp file in the temp content directory.
     * If the temp content directory isn't set, it will
     * create a temp file in the system's default temp
     * directory.
     * 
     */
    protected File getTempFile(String name) throws BaseTeamsException,
            IOException
    {
        File dir = getTempContentDirectory();
        File tmpFile;
        if (dir == null)
        {
            // Fallback when no directory could be resolved: createTempFile adds its own unique
            // suffix, and it requires the prefix to be at least three characters.
            tmpFile = File.createTempFile(FilenameConflictUtils.validateFilenameForPathTraversal(name), ".dat");
        }
        else
        {
            // The millisecond timestamp keeps names unique only across calls made at different
            // milliseconds, and the file itself is not created here.
            tmpFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir),
            		FilenameConflictUtils.validateFilenameForPathTraversal(name) + System.currentTimeMillis() + ".dat");
        }
        return tmpFile;
    }

    /**
     * Inserts the content id before the first dot of the content name.
     */
    protected String addObjectIdToFileName(ContentInfo contentInfo)
    {
        log.debug(">>>EnhanceFileName");

        String oldName = contentInfo.getName();
        String firstPart = null;
        String secondPart = null;
        // The split happens at the first dot, so "a.tar.gz" with id 7 becomes "a_7.tar.gz", and a
        // name without a dot becomes "name_7".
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

        StringBuffer buffer = new StringBuffer(firstPart).append("_").append(
                contentInfo.getId()).append(secondPart);

        String newName = buffer.toString();
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder(200).append("Old name [").append(
                    oldName).append("], new name [").append(newName).append(
                    "].").toString());
            log.debug("<<<EnhanceFileName");
        }
        return newName;
    }

    /**
     * Generate the checksum for File.
     * 
     * @param file File to use to calculate the checksum.
     * @return String MD5 checksum.
     * @throws BaseTeamsException
     */
    protected String generateContentChecksum(File file)
            throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Generating content checksum for "
                    + file.getAbsolutePath());
        }
        String checksum;
        try
        {
            checksum = ChecksumUtil.getMD5ChecksumAsString(file
                    .getAbsolutePath());
        }
        catch (Exception e)
        {
            throw new BaseTeamsException(
                    "message.error.content.checksum-generation-failed",
                    "Unable to generate file checksum: " + e, e);
        }
        return checksum;
    }

    /**
     * Generate the checksum for InputStream.
     * 
     * @param in InputStream to use to calculate the checksum.
     * @return String MD5 checksum.
     * @throws BaseTeamsException
     */
    protected String generateContentChecksum(InputStream in)
            throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Generating content checksum from stream");
        }
        String checksum;
        try
        {
            checksum = ChecksumUtil.getMD5ChecksumAsString(in);
        }
        catch (Exception e)
        {
            throw new BaseTeamsException(
                    "message.error.content.checksum-generation-failed",
                    "Unable to generate stream checksum: " + e, e);
        }
        return checksum;
    }

    /**
     * Sets the width and height of the content from the image stream when
     * either is missing, and closes the stream.
     * 
     * @param inputStream stream of the image content.
     * @param contentInfo content to set the resolution on.
     */
    protected void setResolution(InputStream inputStream, ContentInfo contentInfo)
    {
        // The image is only probed when width or height is missing; in that case both values are
        // overwritten.
        if (contentInfo.getWidth() == null || contentInfo.getHeight() == null)
        {
            try
            {
                ImageInfo imageInfo = new ImageInfo();

                // determine image resolution
                imageInfo.setInput(inputStream);
                if (imageInfo.check())
                {
                    Integer height = imageInfo.getHeight();
                    Integer width = imageInfo.getWidth();
                    contentInfo.setHeight(height);
                    contentInfo.setWidth(width);
                    if (log.isDebugEnabled())
                    {
                        log.debug("Setting height(" + height + ") and width("
                                + width + ").");
                    }
                }
                else
                {
                    // An unreadable image is marked indeterminable rather than left null, so a
                    // later call does not probe it again.
                    contentInfo.setHeight(ContentInfo.INDETERMINABLE_RESOLUTION);
                    contentInfo.setWidth(ContentInfo.INDETERMINABLE_RESOLUTION);
                }
            }
            finally
            {
                // The stream is closed only when probing happens; if both dimensions are already
                // set, it stays open and the caller must close it.
                if (inputStream != null)
                {
                    IOUtils.closeQuietly(inputStream);
                }
            }

        }
    }

}
