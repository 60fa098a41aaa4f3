/*
 * Base class for content managers that gives subclasses shared helpers: a scratch directory
 * resolved once and shared through static fields, unique temp file names in it, file names tagged
 * with the content id, MD5 checksums of files or streams, and image size filled in from the data.
 * The constructor records the configured temp path, and getTempContentDirectory later turns it
 * into the shared directory, which getTempFile then uses.
 */
package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ChecksumUtil;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.transformer.impl.ImageInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class BaseContentManager implements EldanexContentManager
{
  private static final Log log = LogFactory.getLog(BaseContentManager.class);
  /**
   * Shared by every instance and subclass; it stays null until a lookup succeeds, so a failed
   * lookup is retried on the next call.
   */
  private static File DOWNLOAD_DIRECTORY = null;
  private static String tempContentDir = null;

  public BaseContentManager()
  {
    try
    {
      // The field is static, so each new manager overwrites the path for all of them; if the
      // lookup throws, the earlier value is kept and only a warning is logged.
      tempContentDir = FileUtils.getApplicationTempDir().getAbsolutePath();
    }
    catch (Throwable ioe)
    {
      log.warn("Could not load system setting for TEMP_CONTENT_DIR",ioe);
    }
  }

  // Initialize the download dir just once
  protected File getTempContentDirectory()
  {
    if (DOWNLOAD_DIRECTORY == null)
    {
      try
      {
        // A blank or missing configured path falls back to asking FileUtils for the application
        // temp directory again.
        DOWNLOAD_DIRECTORY =  StringUtils.isNotBlank( tempContentDir ) ? new File(tempContentDir) : FileUtils.getApplicationTempDir();
        log.info( "Download directory set to " + DOWNLOAD_DIRECTORY.getAbsolutePath() );
      }
      catch (IOException e)
      {
        log.error( "Unable to create temp dir:" + ExceptionUtils.getFullStackTrace( e ));
      }
    }

    return DOWNLOAD_DIRECTORY;
  }

  protected File getTempFile(String name) throws BaseTeamsException, IOException {
    File dir = getTempContentDirectory();

    // With no scratch directory, the platform default temp directory is used; createTempFile makes
    // the file on disk and throws IllegalArgumentException if the checked name is shorter than
    // three characters.
    if( dir == null )
    {
      File tmpFile = File.createTempFile( FilenameConflictUtils.validateFilenameForPathTraversal(name), ".dat" );

      return tmpFile;
    }
    // This branch only builds a path and does not create the file; adding the current milliseconds
    // keeps repeated calls with the same name apart, so "img" becomes "img" plus the millis plus
    // ".dat".
    File tmpFile = new File( FilenameConflictUtils.verifyFilePathForDataTraversal(dir), FilenameConflictUtils.validateFilenameForPathTraversal(name) + System.currentTimeMillis()
        + ".dat" );

    return tmpFile;
  }

  /**
   * Suffixes the file name with the content info object id.
   *
   * @param ref
   * @return String
   */
  protected String addObjectIdToFileName(ContentInfo ref) {
    log.debug( ">>>EnhanceFileName" );

    String oldName = ref.getName();
    String firstPart = null;
    String secondPart = null;

    // The split is at the first dot, so the id lands before every extension: "report.final.pdf"
    // with id 42 becomes "report_42.final.pdf", and "readme" becomes "readme_42".
    int dotIndex = oldName.indexOf( "." );
    if( dotIndex == -1 ) {
      // filename without file extension
      firstPart = oldName;
      secondPart = "";
    } else {
      // filename with file extension
      firstPart = oldName.substring( 0, dotIndex );
      secondPart = oldName.substring( dotIndex );
    }

    StringBuffer buffer = new StringBuffer( firstPart ).append( "_" ).append( ref.getId() ).append( secondPart );
    String newName = buffer.toString();


    if( log.isDebugEnabled() ) {
      log.debug( new StringBuilder( 200 ).append( "Old name [" ).append( oldName ).append( "], new name [" )
          .append( newName ).append( "]." ).toString() );
      log.debug( "<<<EnhanceFileName" );
    }

    return newName;
  }

  /**
   * Generate a MD5 checksum pass.
   *
   * @param file  The file to generate the hash for.
   * @return String The hash.
   * @throws BaseTeamsException
   */
  protected String generateContentChecksum(File file) throws BaseTeamsException
  {
    if(log.isDebugEnabled())
    {
      log.debug("Generating content checksum for " + file.getAbsolutePath());
    }
    try
    {
      return ChecksumUtil.getMD5ChecksumAsString(file.getAbsolutePath());
    }
    catch(Exception e)
    {
      // Any failure, including an unreadable file, is wrapped with a message key so callers handle
      // a single exception type.
      throw new BaseTeamsException("message.error.content.checksum-generation-failed", "Unable to generate file checksum: " + e, e);
    }
  }

  /**
   * Generate a MD5 checksum pass.
   *
   * @param inputStream
   *          The input stream to from which to generate the hash.
   * @return String The hash.
   * @throws BaseTeamsException
   */
  protected String generateContentChecksum(InputStream inputStream) throws BaseTeamsException
  {
    log.debug("Generating content checksum from stream");
    try
    {
      return ChecksumUtil.getMD5ChecksumAsString(inputStream);
    }
    catch(Exception e)
    {
      throw new BaseTeamsException("message.error.content.checksum-generation-failed", "Unable to generate stream checksum: " + e, e);
    }
  }

  /**
   * Sets the width and height of the content from the image data when either is missing.
   */
  protected void setResolution(InputStream inputStream, ContentInfo contentInfo)
  {
    // Sizes already set on the content info are kept; the image data is read only when the width
    // or the height is missing.
    if(contentInfo.getWidth() == null || contentInfo.getHeight() == null)
    {
      ImageInfo imageInfo = new ImageInfo();
      imageInfo.setInput(inputStream);
      if(imageInfo.check())
      {
        Integer height = imageInfo.getHeight();
        Integer width = imageInfo.getWidth();
        contentInfo.setHeight(height);
        contentInfo.setWidth(width);
        if(log.isDebugEnabled())
        {
          log.debug("Setting height(" + height + ") and width(" + width + ").");
        }
      }
      else
      {
        // Data that ImageInfo cannot parse gets the indeterminable marker in both dimensions
        // instead of staying null.
        contentInfo.setHeight(ContentInfo.INDETERMINABLE_RESOLUTION);
        contentInfo.setWidth(ContentInfo.INDETERMINABLE_RESOLUTION);
      }
    }
  }
}
