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
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Test implementation of a simple ContentManager.  Use for testing.
 *
 * Some related properties set as a system property:
 *   -DTEST_STORAGE_ROOT_DIRECTORY=[your storage root directory]
 *
 */
public class SampleContentManager extends BaseContentManager {
    private static final Log log = LogFactory.getLog(SampleContentManager.class);

    //properties set as system properties
    private static final String SYSTEM_PROPERTY_STORAGE_ROOT_DIRECTORY = "TEST_STORAGE_ROOT_DIRECTORY";

    //  repository constant to be included in storage path
    private static final String REPOSITORY_CONSTANT = "repository";

    // storage
    private String storageRootDirectory = null;
    private File storageRootDirectoryFile = null;

    /**
     * This method is called at startup to allow the content manager to access
     * any configuration info needed.
     *
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void initialize(Map attributesMap, String storageRoot) throws BaseTeamsException {
        log.debug(">>>Initialize");

        log.debug(new StringBuffer().append("SampleContentManager gets root directory from system property [").append(SYSTEM_PROPERTY_STORAGE_ROOT_DIRECTORY).append("].").toString());
        // The root directory always comes from the system property; the storageRoot argument and
        // attributesMap are not used.
        storageRootDirectory = System.getProperty(SYSTEM_PROPERTY_STORAGE_ROOT_DIRECTORY);
        // An unset or empty property stops initialization, since every path is resolved under this
        // root.
        if(storageRootDirectory == null || storageRootDirectory.length() == 0) {
            throw new BaseTeamsException("message.error.content.invalid.storage.root",
                    new StringBuffer().append("System property [").append(SYSTEM_PROPERTY_STORAGE_ROOT_DIRECTORY).append("] not provided. Storage directy for test content manager required.").toString());
        }

        storageRootDirectoryFile = new File(storageRootDirectory);

        // The root must already exist; it is never created here.
        if(!storageRootDirectoryFile.exists()) {
            throw new BaseTeamsException("message.error.content.invalid.storage.root",
                    new StringBuffer().append("Test content manager storage root directory [").append(storageRootDirectory).append("] does not exist. Please create it.").toString());
        }
        
        log.debug(new StringBuffer().append("SampleContentManager is using root directory [").append(storageRootDirectoryFile.getAbsolutePath()).append("].").toString());

        log.debug("<<<Initialize");
    }

    /**
     * Return an input stream for the content at the given location.
     *
     * @throws BaseTeamsException
     * @throws IOException
     */
    protected InputStream openStreamForReading(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.debug(">>>OpenStreamForReading");

        // The path is derived from the content path in the same way storeContent derives it, so
        // reading finds what storing wrote.
        File file = getFullyQualifiedFileName(ref);
        log.debug(new StringBuffer().append("Returning input stream for storage root [").append(storageRootDirectory).append("] and file [").append(file.getAbsolutePath()).append("].").toString());

        // A missing stored file throws FileNotFoundException to the caller.
        InputStream inputStream = new FileInputStream(file);

        log.debug("<<<OpenStreamForReading");
        return inputStream;
    }

    /**
     * Reads the contents of the content at the given location into the content data of the given
     * ContentInfo. File content data is written to its file, input stream content data gets a
     * stream on the stored file. Other data sources are rejected.
     *
     * @throws BaseTeamsException
     * @throws IOException
     */
    public ContentData readContent(ContentInfo ref, ContentDataRequest request, ContentData.ContentDataSource requestedFormat,
                                         ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.debug(">>>ReadContent");

        ContentData contentData = ref.getContentData();

        if (contentData.getDataSource() == ContentData.ContentDataSource.FILE)
        {
            InputStream inputStream = openStreamForReading(ref, request, resources);
            // In the FILE case the stored content is copied into the file the caller named in the
            // content data, and both streams are closed afterwards.
            FileOutputStream outputStream = new FileOutputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(contentData.getFile()));
            CopyUtils.copy(inputStream, outputStream);
            inputStream.close();
            outputStream.close();
        }
        else if (contentData.getDataSource() == ContentData.ContentDataSource.INPUTSTREAM)
        {
            // In the INPUTSTREAM case the open stream is handed to the caller, who must close it.
            InputStream inputStream = openStreamForReading(ref, request, resources);
            contentData.setInputStream(inputStream);
        } else {
            // Byte array content data cannot be filled here; only file and input stream targets
            // are accepted.
            throw new BaseTeamsException("message.error.content.unknown_type",
                    "Only file and input stream are currently supported.");
        }

        log.debug("<<<ReadContent");

        return contentData;
    }

    /**
     * Returns the source suggested for storing content unchanged.
     */
    public ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource suggestedSource) {
        // The suggested source is returned unchanged.
        return suggestedSource;
    }

    /**
     * Store the content in contentObject.contentData. The contentObject.contentData can be a
     * byte array, an input stream or a file.
     *
     * @throws BaseTeamsException
     * @throws IOException
     */
    public ContentInfo storeContent(ContentInfo sourceReference, ContentDataRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.debug(">>>StoreContent");

        // The content info is turned into a string only when debug logging is enabled.
        if(log.isDebugEnabled()) log.debug("Input ContentInfo: " + sourceReference);

        // Storing never overwrites: a second store of a content path with the same final name is
        // rejected here.
        File newFile = getFullyQualifiedFileName(sourceReference);
        if(newFile.exists()) {
            throw new BaseTeamsException("message.error.content.store-already-exists",
                    new StringBuffer().append("File [").append(newFile.getAbsolutePath()).append("] already exists.").toString());
        }

        if(log.isDebugEnabled()) log.debug(new StringBuffer().append("Writing file [").append(newFile.getAbsolutePath()).append("].").toString());

        ContentData contentData = sourceReference.getContentData();

        if (contentData.getDataSource() == ContentData.ContentDataSource.BYTE_ARRAY) {
            log.debug("Content is byte array.");
            // The whole byte array is wrapped as is, so the file gets exactly the bytes the
            // content data holds.
            ByteBuffer buf = ByteBuffer.wrap(contentData.getContentBytes());

            // create the new file
            FileOutputStream out = new FileOutputStream(newFile);
            out.getChannel().write( buf );

            // close the output stream
            out.close();

        } else if (contentData.getDataSource() == ContentData.ContentDataSource.INPUTSTREAM) {
            log.debug("Content is input stream.");
            // The caller's stream is read to its end but not closed here; only the file stream is
            // closed.
            InputStream contentInputStream = contentData.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(newFile);
            CopyUtils.copy(contentInputStream, fileOutputStream);
            fileOutputStream.close();

        } else if (contentData.getDataSource() == ContentData.ContentDataSource.FILE) {
            // The source file is copied, not moved, so it stays in place after storing.
            FileInputStream inputStream = new FileInputStream(contentData.getFile());
            FileOutputStream outputStream = new FileOutputStream(newFile);
            CopyUtils.copy(inputStream, outputStream);
            inputStream.close();
            outputStream.close();
        }
        else {
            throw new BaseTeamsException("message.error.content.unknown_type",
                    "Only storing content bytes, input stream, and file are currently supported.");
        }

        log.debug("File written.");
        log.debug("<<<StoreContent");

        return sourceReference;
    }


    /**
     * Deletes the content referred by the ContentInfo object.
     *
     * @throws BaseTeamsException
     * @throws IOException
     */
    public void deleteContent(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.debug(">>>DeleteContent");
        File file = getFullyQualifiedFileName(ref);
        // A missing file does not raise an error; the delete result is only logged.
        boolean result = file.delete();
        log.debug("Result of delete of [" + file.getAbsolutePath() + "] was [" + result + "].");

        log.debug("<<<DeleteContent");
    }

    /**
     * Returns a File representation of the the fully qualified filename for the content.
     *
     * @throws BaseTeamsException
     */
    private File getFullyQualifiedFileName(ContentInfo ref) throws BaseTeamsException {
        log.trace(">>>GetFullyQualifiedFileName");

        String enhancedFilename = getFileName(ref);

        // get the path for the file relative to the storage root directory
        StringBuffer buffer = new StringBuffer(REPOSITORY_CONSTANT);
        buffer.append(File.separator);
        buffer.append(enhancedFilename);
        String relativeFilename = buffer.toString();

        // Both the root and the relative name pass the traversal checks before the File is built.
        File newFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(storageRootDirectoryFile), FilenameConflictUtils.validateFilenameForPathTraversal(relativeFilename));

        log.trace("<<<GetFullyQualifiedFileName");

        return newFile;
    }

    /**
     * Returns the name of the file to store to disk.
     * @throws BaseTeamsException
     */
    private String getFileName(ContentInfo ref) throws BaseTeamsException {
        log.trace(">>>GetFileName");
        String fileName = null;

        String contentPath = ref.getContentPath();
        if(contentPath == null || contentPath.length() == 0) {
            throw new BaseTeamsException("message.error.content.invalid_filename",
                    "Invalid contentPath.");
        }
        
        // Only the last name component of the content path is kept, so "a/b/img.jpg" and
        // "c/img.jpg" both become "img.jpg" and map to the same stored file.
        File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(contentPath));
        fileName = file.getName();

        if(log.isDebugEnabled()) log.debug(new StringBuffer().append("Returning filename [").append(fileName).append("] from fully qualified filename [").append(contentPath).append("].").toString());
        log.trace("<<GetFileName");
        
        return fileName;
    }

    /**
     * Renames the file to a given file.
     *
     * @throws BaseTeamsException
     * @throws IOException
     */
    public ContentInfo renameContent(String newName, ContentInfo contentInfo, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.trace(">>renameContent");
        if(log.isDebugEnabled()) log.debug("Renaming file " + contentInfo.getContentPath());
        File f = getFullyQualifiedFileName(contentInfo);
        // The directory part of the old content path is kept and the new name is appended to it.
        String path = FilenameUtils.getFullPath(contentInfo.getContentPath());
        String updatedName = null;
        // The content id is added before the extension so different assets renamed to the same
        // name get different files, e.g. "photo.jpg" with id "42" becomes "photo_42.jpg", and
        // "notes" becomes "notes_42".
        String extension = FilenameUtils.getExtension(newName);
        if(extension == null || extension.length() == 0)
            updatedName = newName + "_" + contentInfo.getId().asString();
        else
            updatedName = FilenameUtils.removeExtension(newName) + "_" + contentInfo.getId().asString() + "." + extension;
        File newFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(storageRootDirectoryFile), FilenameConflictUtils.validateFilenameForPathTraversal(REPOSITORY_CONSTANT + File.separator + updatedName));
        // The rename result is only logged; the content path and name below are updated whether or
        // not the file was moved.
        boolean status = f.renameTo(newFile);
        if(status)
            log.debug("File is renamed successfully");
        // The stored content path takes the new name with the id suffix, while setName keeps the
        // name exactly as given.
        contentInfo.setContentPath(path + updatedName);
        contentInfo.setName(newName);
        log.trace("<<renameContent");

        return contentInfo;
    }

    /**
     * Test to check if the connection to the Content Source is available or not.
     */
    public boolean validateConnection(){
        log.trace(">>validateConnection");

        boolean connection = false;
        try {
            // Reports true only while the root directory exists. If initialize has not run, the
            // root file is null and the resulting exception is caught, so false is returned.
            if(storageRootDirectoryFile.exists())
                connection = true;
        } catch (Exception e) {
            log.error("An error occurred while connecting to Azure Storage Blob" + e.getMessage());
            log.error(e);
            connection = false;
        }
        log.trace("<<validateConnection");

        return connection;
    }

}
