package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple implementation of the {@link BaseContentManager} to be used for testing.
 */
public class SampleContentManager extends BaseContentManager{

    //logging utility
    private static final Log log = LogFactory.getLog(SampleContentManager.class);

    //system property used to look up content root directory
    private static final String SYSTEM_PROPERTY_STORAGE_ROOT_DIRECTORY = "TEST_STORAGE_ROOT_DIRECTORY";

    //constants used to build filename
    private static final String REPOSITORY_CONSTANT = "repository";

    //storage root directory read from the system property
    private String storageRootDirectory = null;

    //base directory where all assets are physically stored
    private File storageRootDirectoryFile = null;

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void initialize(Map attributesMap, String storageRoot) throws BaseTeamsException
    {
        log.debug(">>>Initialize");
        log.debug(new StringBuffer("SampleContentManager gets root directory from system property [")
                           .append(SYSTEM_PROPERTY_STORAGE_ROOT_DIRECTORY)
                           .append("].")
                           .toString());
        // The root comes only from the TEST_STORAGE_ROOT_DIRECTORY system property; the
        // storageRoot argument and attributesMap are ignored, so this manager cannot be pointed
        // elsewhere by configuration.
        storageRootDirectory = System.getProperty(SYSTEM_PROPERTY_STORAGE_ROOT_DIRECTORY);
        // A missing or empty property fails initialization rather than letting relative paths
        // resolve against the working directory.
        if (storageRootDirectory == null || storageRootDirectory.length() == 0){
            throw new BaseTeamsException("message.error.content.invalid.storage.root",
                                         new StringBuffer("System property [")
                                         .append(SYSTEM_PROPERTY_STORAGE_ROOT_DIRECTORY)
                                         .append("] not provided. " +
                                                 "Storage directy for test content manager required.")
                                         .toString());
        }
        storageRootDirectoryFile = new File(storageRootDirectory);
        // Only existence is checked; a plain file at that path passes here and fails later when
        // content paths are resolved under it.
        if (!storageRootDirectoryFile.exists()){
            throw new BaseTeamsException("message.error.content.invalid.storage.root",
                                         new StringBuffer("Test content manager storage root directory [")
                                         .append(storageRootDirectory)
                                         .append("] does not exist. Please create it.")
                                         .toString());
        }
        log.debug(new StringBuffer("SampleContentManager is using root directory [")
                           .append(storageRootDirectoryFile.getAbsolutePath())
                           .append("].")
                           .toString());
        log.debug("<<<Initialize");
    }

    /**
     *  opens the stream for reading in file
     */
    protected InputStream openStreamForReading(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources)
            throws BaseTeamsException,IOException
    {
        log.debug(">>>OpenStreamForReading");
        // The path keeps only the last name of the content path, so two content paths ending in
        // the same file name map to the same stored file.
        File file  = getFullyQualifiedFileName(ref);
        log.debug(new StringBuffer("Returning input stream for storage root [")
                           .append(this.storageRootDirectory)
                           .append("] and file [")
                           .append(file.getAbsolutePath())
                           .append("].")
                           .toString());
        InputStream inputStream =  new FileInputStream(file);
        log.debug("<<<OpenStreamForReading");
        return inputStream;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public ContentData readContent(ContentInfo ref, ContentDataRequest request,
                                   ContentData.ContentDataSource requestedFormat,ServerPluginResources resources)
                throws BaseTeamsException,IOException
    {
        log.debug(">>>ReadContent");
        ContentData contentData = ref.getContentData();
        // For FILE the content is copied into the caller's file and the same ContentData is
        // returned; for INPUTSTREAM the open stream is handed back and the caller must close it.
        if(contentData.getDataSource() == ContentData.ContentDataSource.FILE){
            InputStream inputStream = openStreamForReading(ref, request,resources);
            // The destination file named in the request is checked for traversal before it is
            // opened for writing, and any existing file there is overwritten.
            FileOutputStream outputStream  = new FileOutputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(contentData.getFile()));
            CopyUtils.copy(inputStream, outputStream);
            inputStream.close();
            outputStream.close();
        }else if(contentData.getDataSource() == ContentData.ContentDataSource.INPUTSTREAM){
                InputStream inputStream = openStreamForReading(ref, request,resources);
                contentData.setInputStream(inputStream);
        }else{
                // BYTE_ARRAY requests are rejected here even though storeContent accepts byte
                // arrays.
                throw new BaseTeamsException("message.error.content.unknown_type",
                        "Only file and input stream are currently supported.");
        }
        log.debug("<<<ReadContent");
       return contentData;
    }

    /**
     * {@inheritDoc}
     *
     * This implementation returns the requested data source.
     *
     */
    @Override
    public ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource requestedDataSource)
    {
      // Whatever format the caller asks for is accepted, so storeContent may receive BYTE_ARRAY,
      // INPUTSTREAM or FILE data.
      return requestedDataSource;
    }

    /**
     * Stores the asset as a physcial file in the asset content storage.
     * The method returns the passed in teams data reference.
     *
     * @param ref The Teams data reference to store.
     *
     * The ContentData object must either:
     * <ol>
     * <li>contain a file type
     * <li>content byte array
     * <li>contain an input stream type of the data to store.
     * </ol>
     *
     *
     * @return ContentInfo The passed in teams data reference.
     *
     * @throws BaseTeamsException if the file already exists or the data source is not supported.
     * @throws IOException I/O problems.
     */
    @Override
    public ContentInfo storeContent(ContentInfo ref, ContentDataRequest request,ServerPluginResources resources)
                                     throws BaseTeamsException,IOException
    {
        log.debug(">>>StoreContent");
        if (log.isDebugEnabled()){
            log.debug("Input ContentInfo: "+ref);
        }
        // get the root path filename
        File file = getFullyQualifiedFileName(ref);
        InputStream contentInputStream = null;
        FileOutputStream fileOutputStream = null;

        // Storing never overwrites; a second store of a content path whose file name already
        // exists under the repository directory fails.
        if (file.exists()){
            throw new BaseTeamsException("message.error.content.store-already-exists",
                                         new StringBuffer("File [")
                                         .append(file.getAbsolutePath())
                                         .append("] already exists.")
                                         .toString());
        }
        if (log.isDebugEnabled()){
            log.debug(new StringBuffer("Writing file [")
                           .append(file.getAbsolutePath())
                           .append("].")
                           .toString());
        }

        //get the content data
        ContentData contentData = ref.getContentData();
        if (contentData.getDataSource()== ContentData.ContentDataSource.BYTE_ARRAY){
            log.debug("Content is byte array.");
            // The whole byte array is written through the channel in one call.
            ByteBuffer buf = ByteBuffer.wrap(contentData.getContentBytes());
            FileOutputStream out  = new FileOutputStream(file);
            out.getChannel().write(buf);
            out.close();
        } else if(contentData.getDataSource()== ContentData.ContentDataSource.INPUTSTREAM){
            // The caller's input stream is read to the end but not closed here; it stays owned by
            // the caller.
            log.debug("Content is input stream.");
            // get inputstream
            contentInputStream = contentData.getInputStream();
            // output stream
            fileOutputStream = new FileOutputStream(file);
            // write the content with input and output streams
            CopyUtils.copy(contentInputStream, fileOutputStream);
        // close the output stream
            fileOutputStream.close();
        } else if(contentData.getDataSource()== ContentData.ContentDataSource.FILE){
            FileInputStream inputStream = new FileInputStream(contentData.getFile());
            // output stream
              FileOutputStream outputStream  = new FileOutputStream(file);
              CopyUtils.copy(inputStream, outputStream);
              inputStream.close();
              outputStream.close();
        }else{
            // The exists check above ran first, so an unsupported data source still fails before
            // any file is created.
            throw new BaseTeamsException("message.error.content.unknown_type",
                    "Only storing content bytes, input stream, and file are currently supported.");
        }
        log.debug("File written.");
        log.debug("<<<StoreContent");
        // return the teams data reference
        return ref;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteContent(ContentInfo ref, ContentDataRequest request,ServerPluginResources resources)
            throws BaseTeamsException,IOException
    {
        log.debug(">>>DeleteContent");
        File file = getFullyQualifiedFileName(ref);
        // A missing file is not an error: delete returns false, which is only logged.
        boolean result = file.delete();
        log.debug("Result of delete of [" + file.getAbsolutePath() + "] was [" + result + "].");
        log.debug("<<<DeleteContent");
    }

    /**
     * Builds the fully qualified file path using the storage root path and the content path.
     *
     */
    private File getFullyQualifiedFileName(ContentInfo ref)
         throws BaseTeamsException
    {
        log.trace(">>>GetFullyQualifiedFileName");
        // get the file name
        String enhancedFilename = getFileName(ref);
        // Every stored file sits one level down, e.g. root /data with content path a/b/img.jpg
        // gives /data/repository/img.jpg.
        StringBuffer buffer = new StringBuffer(REPOSITORY_CONSTANT);
        buffer.append(File.separator);
        buffer.append(enhancedFilename);

        String relativeFilename = buffer.toString();
        // Both the root and the relative name are checked so the resolved file stays under the
        // storage root.
        File newFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(storageRootDirectoryFile),
                FilenameConflictUtils.validateFilenameForPathTraversal(relativeFilename));
        log.trace("<<<GetFullyQualifiedFileName");
        return newFile;
    }

    /**
     * Pulls the asset path from the data reference can extracts the filename from it.
     * @param ref ContentInfo
     * @return String proper filename from data reference.
     */
    private String getFileName(ContentInfo ref)
        throws BaseTeamsException
    {
        log.trace(">>>GetFileName");
        String fileName = null;
        String contentPath = ref.getContentPath();
        // Null or empty content paths are rejected before any File is built from them.
        if(contentPath == null || contentPath.length() == 0){
            throw new BaseTeamsException("message.error.content.invalid_filename",
                             "Invalid contentPath.");
        }
        File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(contentPath));
        // Only the last name of the path is kept; any directories in the content path are dropped.
        fileName = file.getName();
        if(log.isDebugEnabled()){
            log.debug(new StringBuffer("Returning filename [")
                         .append(fileName)
                         .append("] from fully qualified filename [")
                         .append(contentPath)
                         .append("].")
                         .toString());
        }
        log.trace("<<GetFileName");
        return fileName;
    }
}
