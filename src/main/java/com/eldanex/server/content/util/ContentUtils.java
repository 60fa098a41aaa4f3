package com.eldanex.server.content.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.FileExtension;
import com.eldanex.content.MimeType;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.entity.ContentStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for moving content between files, streams and byte arrays, and for looking up
 * MIME and content types.
 */
public class ContentUtils
{
    private static final Log log = LogFactory.getLog(ContentUtils.class);

    /** Dupe pattern for duplicate file naming service.  [(num)]*/
    private static final String DUPE_PATTERN = "[#]";
    /** Dupe delimiter. # char placeholder */
    private static final String DELIMITER = "#";
    
    private ContentUtils()
    {
        
    }
    
    public static String getPreferncesDefaultContextType()
    {
        // Falls back to "OTHER" when the import setting is not configured.
        return SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "DEFAULT_CONTENT_TYPE", "OTHER");
    }

	/**
	 * Writes content to destFile. A temp source file is moved by rename when possible; otherwise
	 * the content is copied, and an existing destFile is kept by writing to a numbered name
	 * instead. Returns the file that holds the content.
	 */
	public static File extractContentToFile(ContentData sourceData, File destFile) throws BaseTeamsException
	{
	    log.trace(">>extractContentToFile()");
		ContentDataSource srcType = sourceData.getDataSource();
		
		boolean needsCopy = true;
		
		// if file is temp file so try to move it
		if(srcType == ContentDataSource.FILE)
		{
		    File srcFile = sourceData.getFile();
		    
		    // When source and destination are the same file, nothing is moved or copied.
		    if(!srcFile.equals(destFile))
		    {
			    if(sourceData.isTempFile())
			    {
					// A failed rename is only logged; needsCopy stays true so the content is
					// copied instead.
					if (!srcFile.renameTo(destFile))
					{
						log.warn("Unable to move file " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
					}
					else
					{
					    if(log.isDebugEnabled())log.debug("Succesfully moved " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
						needsCopy = false;
					}
			    }
		    }
		    else
		    {
		        log.debug("Source and dest files are equal - no operation needed");
		        needsCopy = false;
		    }
		}
		
		if(needsCopy)
		{
			boolean closeInputStream=true;		
			InputStream inStream=null;
			File contentFile = null;
			try
			{
			    // Verify destination name and use verified path
			    if(destFile.exists())
			    {
			    	// The content goes to a new numbered file, which is returned to the caller.
			    	destFile = getFileVerifyingForDupes(destFile);
			    } 
			    if(srcType == ContentDataSource.FILE)
			    {
			    	contentFile = FilenameConflictUtils.verifyFilePathForDataTraversal(sourceData.getFile());
			    	// No stream is opened for file sources, so there is nothing to close.
			    	closeInputStream = false; // need a physical file handle here.
			    }
			    else if(srcType == ContentDataSource.BYTE_ARRAY)
				{
					inStream = new ByteArrayInputStream(sourceData.getContentBytes());
				}
				else if(srcType == ContentDataSource.INPUTSTREAM)
				{
					inStream = sourceData.getInputStream();
					closeInputStream=false; // The caller owns this stream, so it is left open.
				}
				else
				{
					throw new BaseTeamsException("message.error.common.unsupported.operation",
                	"Unsupported content request - only byte array, file, or input stream currently allowed");
				}
			    
			    
				// contentFile is set only for file sources; byte-array and stream sources go
				// through storeFileFromStream.
				if(contentFile == null){
						FileUtils.storeFileFromStream(inStream, destFile, true);
                	}else{
                		FileUtils.copyFile(contentFile, destFile, true);

				}
				log.debug("Copy complete");
			}
			catch (IOException ie)
			{
				throw new BaseTeamsException("message.error.common.filesystem-error",
							"Could not copy content to file " + destFile.getAbsolutePath(), ie);
			}
			finally
			{
				// Only streams opened here are closed; a caller-supplied stream stays open.
				if(closeInputStream)
				{
					IOUtils.closeQuietly(inStream);
				}
			}
		}
        log.trace("<<extractContentToFile()");		
        return destFile;
	}
	
    /**
     * gets the content as an InputStream. This only works for some types of contennt. The caller should be
     * very careful in dealing with the following types of content:
     *		client-stream - works
     *		file (regular) - works
     *		file (temp) - read fully into memory
     *		byte-array - converted
     */
    public static InputStream extractInputStream(ContentData sourceData) throws BaseTeamsException
    {
        log.trace(">>extractInputStream()");
        ContentDataSource srcType = sourceData.getDataSource();
        InputStream is = null;
        if(srcType == ContentDataSource.FILE)
        {
            try
            {
                if(sourceData.isTempFile())
                {
                    // temp files are read into memory instead of being streamed from disk
                    is = new ByteArrayInputStream(getBytesFromFile(sourceData.getFile()));
                }
                else
                {
                    is = new FileInputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(sourceData.getFile()));
                }
            }
            catch (FileNotFoundException fe)
            {
                throw new BaseTeamsException("message.error.common.file-not-found", "Could not find file " + sourceData.getFile().getAbsolutePath(), fe);
            }
            catch (IOException ie)
            {
                throw new BaseTeamsException("message.error.common.filesystem-error",
                "Error when reading file " + sourceData.getFile().getAbsolutePath(), ie);
            }
        }
        else if(srcType == ContentDataSource.BYTE_ARRAY)
        {
            is = new ByteArrayInputStream(sourceData.getContentBytes());
        }
        else if(srcType == ContentDataSource.INPUTSTREAM)
        {
            is = sourceData.getInputStream();
        }
        else
        {
            throw new BaseTeamsException("message.error.common.unsupported.operation",
            	"Unsupported content request - only byte array, file, or input stream currently allowed");
        }
        log.trace("<<extractInputStream()");
        return is;
    }

    /**
     * Extracts the content from a ContentData object.  This does NOT preserve
     * client-side streams (InputStreams which were not generated by a shared file).
     * Use extractInputStream when attempting to send that content downstream.
     */
    public static byte[] extractByteArray(ContentData contentData) throws BaseTeamsException
    {
        log.trace(">>extractByteArray()");
        ContentDataSource src = contentData.getDataSource();
        byte[] ret = null;
        if(src == ContentDataSource.BYTE_ARRAY)
        {
            ret = contentData.getContentBytes();
        }
        else if(src ==  ContentDataSource.NO_CONTENT)
        {
            // NO_CONTENT yields null rather than an empty array.
            ret = null;
        }
        else // file, stream
        {
            boolean closeStream = true;
            InputStream in = null;
            try
            {
                // A file stream opened here is closed in finally; a caller-supplied stream is read
                // to the end but left open.
                if(src == ContentDataSource.FILE)
                {
                    in =  new FileInputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(contentData.getFile()));
                }
                else if(src == ContentDataSource.INPUTSTREAM)
                {
                    in = contentData.getInputStream();
                    closeStream = false;
                }
                else
                {
                    throw new BaseTeamsException("message.error.common.unsupported.operation", "Storage source " + src + " not supported for this operation");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtils.copy(in, out, 0);
                out.flush();
                ret = out.toByteArray();
            }
            catch (IOException ie)
            {
            	throw new BaseTeamsException("message.error.common.filesystem-error", "IO error: " + ie, ie); 
            }
            finally
            {
                if(in != null && closeStream)
                {
                    IOUtils.closeQuietly(in);
                }
            }
            
        }
        log.trace("<<extractByteArray()");
        return ret;
    }
    
    /**
     * Get Content Type by Mime Type
     */
    public static String getContentTypeForMimeType(String mimeType, TaskRequest request) throws BaseTeamsException
    {
        String contentType = null;
        MimeType mt = ContentStorageManager.getInstance().retrieveAllMimeTypes(request.getStorageContext()).getMimeTypeByName(mimeType);
        if(mt != null)
        {
            contentType = mt.getContentType();
        }
        return contentType;
    }
    
    /**
     * Get Mime type by the extension of the file name
     */
    public static String getMimeTypeByFileExtension(String fileName, TaskRequest request) throws BaseTeamsException
    {
        String mime = null;
        // FilenameUtils returns an empty string when there is no extension, so the lookup then
        // uses "" as the key.
        String ext = FilenameUtils.getExtension(fileName);
        Map<String, FileExtension> fileExtensionMap = ContentStorageManager.getInstance().retrieveAllFileExtensions(request.getStorageContext());
        if(fileExtensionMap != null)
        {
            // Extensions are looked up in lower case, so "PDF" and "pdf" match the same entry.
            FileExtension fe = fileExtensionMap.get(ext.toLowerCase());
            if(fe != null)
            {
                mime = fe.getMimeType();                            
            }
        }
        if(log.isDebugEnabled()){log.debug("Set mime type to " + mime + " for file " + fileName + " with extension " + ext);}
        return mime;
    }
    
	/**
	 * A utility that verifies destination file name for duplicate names.
	 * For example, report.txt becomes report[1].txt, report[2].txt.
	 */
    public static File getFileVerifyingForDupes(File destFile)
    {
    	String absFileNamedest = destFile.getAbsolutePath();
    	// Only the last dot counts, so "a.tar.gz" becomes "a.tar[1].gz". A dot in a directory name
    	// is not taken as an extension.
    	int extensionIndex = FilenameUtils.indexOfExtension(absFileNamedest);
    	String absFileName = absFileNamedest;
    	String extnName = "";
    	
    	if (extensionIndex != -1)
    	{
    		absFileName = absFileNamedest.substring(0, extensionIndex);
    		extnName = absFileNamedest.substring(extensionIndex);
    	} 
    	// Numbers start at 1 and rise until a free name is found; report.txt tries report[1].txt,
    	// then report[2].txt.
    	int dupeNum=1;
    	while(destFile.exists())
    	{
    		// replaceAll puts the number where "#" is in "[#]"; the brackets are not special
    		// because the regex is the delimiter.
    		destFile = new File(absFileName+DUPE_PATTERN.replaceAll(DELIMITER, String.valueOf(dupeNum))+extnName);
    		dupeNum++;
    	}
    	
    	// The returned file did not exist when checked, but another writer could create it before
    	// use.
    	return destFile;
    }
    
    /**
     * Reads the contents of a file and returns it as a byte [].
     * Files larger than Integer.MAX_VALUE bytes are rejected.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        long length = file.length();
        // A Java array holds at most Integer.MAX_VALUE elements, so larger files cannot be read
        // into one.
        if (length > Integer.MAX_VALUE) {
        	throw new IOException("File is too large!");
        }

        byte[] bytes = new byte[(int)length];
        int offset = 0;
        int numRead = 0;
        InputStream is = null;
    try
    {
        is = new FileInputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(file)); 
    }
    catch(BaseTeamsException btex)
    {
    	// A path rejected by the traversal check is reported as an IOException so callers need
    	// only one exception type.
    	throw new IOException("Given path is invalid. "+file+" has path traversal characters in it.");
    }
        try {
            // read may return fewer bytes than asked, so reading loops until the array is full or
            // read returns -1 at end of file.
            while (offset < bytes.length
                   && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
        } finally {
            is.close();
        }
        // A file that shrank after its length was taken leaves the array short, which is reported
        // as an error rather than returning partial data.
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }
        return bytes;
    }
}
