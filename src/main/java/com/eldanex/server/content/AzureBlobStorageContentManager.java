/*
 * Stores, reads, renames and deletes content as block blobs in one Azure Storage container, acting
 * as a content manager plugin built on BaseContentManager. initialize must run first. It builds a
 * connection string from the attribute map, parses the storage account, and creates or opens the
 * root container held in rootContainer, which every later operation uses. storeContent derives a
 * blob path from the content kind and name, reads the source once to set resolution and again to
 * upload it, then records the path on the ContentInfo. readContent and deleteContent resolve that
 * recorded path back to a blob, and renameContent copies to a new path in the same directory,
 * polls until the server-side copy finishes, then deletes the old blob.
 */
package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobContainerPermissions;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.BlobInputStream;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.CopyState;
import com.microsoft.azure.storage.blob.CopyStatus;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.InvalidKeyException;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 
 * Content management plugin for Azure Storage blob service
 * 
 * 
 */
public class AzureBlobStorageContentManager extends BaseContentManager
{

    private static final Log        log                        = LogFactory.getLog(AzureBlobStorageContentManager.class);

    // Permission type
    private static final String     ACCESS_POLICY_PRIVATE      = "PRIVATE";
    /**
     * Compared case-insensitively with the access_policy attribute when a new container is
     * created; any other non-blank value gives blob-level public access.
     */
    private static final String     ACCESS_POLICY_CONTAINER    = "CONTAINER";

    /**
     * Relative directory from the repository root path to the new Blob storage
     * management structure change to the end of the String if you change the
     * directory structure.
     */
    private static final String     THUMBNAIL_REL_DIR          = "data/repository/thumb";
    /**
     * The kind-specific directories are prefixed to blob names, so each content kind sits under
     * its own virtual folder inside the single root container; a kind that matches none of them
     * falls back to the original directory.
     */
    private static final String     PREVIEW_REL_DIR            = "data/repository/screen";
    private static final String     KEYFRAME_REL_DIR           = "data/repository/keyframe";
    private static final String     MASTER_REL_DIR             = "data/repository/original";
    private static final String     SUPPORTING_REL_DIR         = "data/repository/supporting";
    private static final String     RENDITION_REL_DIR          = "data/repository/rendition";

    /**
     * Joins the directory and the file name; generateBlobRefereneForCopy splits paths on the same
     * character.
     */
    private static final char       DIR_SEPARATOR              = '/';

    /**
     * Container name used when initialize receives a blank storage root.
     */
    private static final String     DEFAULT_STORAGE_ROOT       = "otmm";

    /**
     * Name of the Azure container, set in initialize from the storage root or from the default.
     */
    private String                  rootStorageFolder;

    // Azure storage configuration values
    private String                  accountName;
    /**
     * Read from the attribute map. Account name and key are required whenever a map is given, and
     * protocol defaults to https.
     */
    private String                  accountKey;
    private String                  protocol;
    private String                  accessPolicy;
    /**
     * Built in initialize in the form DefaultEndpointsProtocol=...;AccountName=...;AccountKey=...
     * and parsed by initAzureStorage; only the part before the key is ever logged.
     */
    private String                  connectionString;

    /**
     * Created once by initAzureStorage and kept for the life of the instance.
     */
    private CloudStorageAccount     storageAccount;
    private CloudBlobClient         blobClient;
    /**
     * Every store, read, delete, rename and connection check goes through this reference, so it
     * stays null until initialize has succeeded.
     */
    private CloudBlobContainer      rootContainer;

    /**
     * Returns a stream over the blob named by the content path of ref. The request and the
     * requested format are not consulted, and the stream is a live download rather than a
     * temporary file, so the caller must close it.
     */
    public ContentData readContent(ContentInfo ref,
            ContentDataRequest request,
            ContentData.ContentDataSource requestedFormat,
            ServerPluginResources resources) throws BaseTeamsException,
            IOException
    {

        log.trace(">>readContent()");

        ContentData contentData = new ContentData();

        log.debug("Read content for the blob:"
                + ref.getContentPath());

        // Fails with message.error.content.not.found when no blob exists at the recorded content
        // path.
        InputStream blobInputStream = this.getStreamFromContentInfo(ref);
        contentData.setInputStream(blobInputStream);
        // Marks the data as not backed by a temporary file, since the bytes come straight from the
        // blob stream.
        contentData.setTempFile(false);

        log.trace("<<readContent()");

        return contentData;
    }

    /**
     * Accepts byte array, input stream and file sources as they are; any other suggestion, null
     * included, is replaced with an input stream, which storeContent can handle.
     */
    @Override
    public ContentData.ContentDataSource getPreferredStorageDataSource(
            ContentData.ContentDataSource suggestedSource)
    {

        // What we will accept??
        if (suggestedSource != ContentData.ContentDataSource.BYTE_ARRAY
                && suggestedSource != ContentData.ContentDataSource.INPUTSTREAM && suggestedSource != ContentData.ContentDataSource.FILE)
        {
            return ContentData.ContentDataSource.INPUTSTREAM;
        }

        return suggestedSource;
    }

    /**
     * Uploads new content under a generated path and writes that path, and the size when known,
     * back onto sourceInfo. Storing never overwrites: if a blob already exists at the generated
     * path, the call fails before any content is read or uploaded.
     */
    public ContentInfo storeContent(ContentInfo sourceInfo,
            ContentDataRequest request,
            ServerPluginResources resources) throws BaseTeamsException,
            IOException
    {

        log.trace(">>>StoreContent.");

        if (log.isDebugEnabled())
        {
            log.debug("Storing content for ContentInfo [" + sourceInfo
                    + "].");
        }

        ContentData contentData = sourceInfo.getContentData();

        // For example, name report.pdf with id 42 and kind THUMBNAIL gives
        // data/repository/thumb/report_42.pdf.
        String fileName = generateFileName(sourceInfo);
        CloudBlockBlob newBlob = null;
        // Get a reference to a blob within the container.
        try
        {
            log.debug("Get blob reference for the content with name:"
                    + fileName);
            // Getting a reference does not contact the service; the exists call does, and may
            // raise a StorageException.
            newBlob = rootContainer.getBlockBlobReference(fileName);
            if (newBlob.exists())
            {
                throw new BaseTeamsException(
                        "message.error.content.store-already-exists",
                        "Attempted to store new content but a blob already exists with reference:"
                                + fileName);
            }
        }
        catch (URISyntaxException e)
        {
            // A blob name that cannot form a valid URI surfaces here as a configuration error.
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.config.error",
                    e.getMessage(), e);
        }
        catch (StorageException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.unknown.error",
                    e.getMessage(), e);
        }

        // setResolution reads from this stream, so it is closed here. The upload below obtains a
        // stream again. For byte array and file sources each getInputStream call yields a fresh
        // stream positioned at the start; an input stream source is read once into memory.
        byte[] bufferedContent = null;
        if (contentData.getDataSource() == ContentData.ContentDataSource.INPUTSTREAM)
        {
            InputStream source = this.getInputStream(contentData);
            try
            {
                // The whole stream is held in memory, so an input stream source costs its full
                // size in heap.
                bufferedContent = IOUtils.toByteArray(source);
            }
            finally
            {
                IOUtils.closeQuietly(source);
            }
        }
        InputStream in = bufferedContent != null ? new ByteArrayInputStream(bufferedContent)
                : this.getInputStream(contentData);
        try
        {
            setResolution(in, sourceInfo);
        }
        finally
        {
            // Close input stream; a new one is created for the upload
            if (in != null)
            {
                // Closing here matters for file sources, because getInputStream opens a new
                // FileInputStream on each call.
                IOUtils.closeQuietly(in);
            }
        }

        try
        {
            // Create input stream again
            in = bufferedContent != null ? new ByteArrayInputStream(bufferedContent)
                    : this.getInputStream(contentData);
            log.debug(">>Uploading the content to blob storage with name:"
                    + fileName);
            // Known only for file and byte array sources; for any other source this is -1, which
            // upload treats as an unknown length.
            long contentSize = getContentSize(contentData);
            log.trace("Evaluated content size:" + contentSize);
            newBlob.upload(in, contentSize);
            log.debug("<<Uploading the content to blob storage with name:"
                    + fileName);

            // Set the relative storage path
            sourceInfo.setContentPath(fileName);

            // When the size is -1, sourceInfo keeps whatever size it already had.
            if (contentSize != -1)
            {
                // Set the file size when it is known
                sourceInfo.setContentSize(contentSize);
            }
        }
        catch (StorageException e)
        {
            // Upload failures use the same unknown-error key as the existence check. The blob path
            // is not recorded on sourceInfo in that case, because setContentPath comes after the
            // upload.
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.unknown.error",
                    e.getMessage(), e);
        }
        finally
        {
            // Close input stream to prevent any resource leak
            if (in != null)
            {
                IOUtils.closeQuietly(in);
            }
        }

        log.trace("<<<StoreContent.");
        return sourceInfo;
    }

    /**
     * Returns the file length for file sources, the array length for byte array sources, and -1
     * for any other source; for example, a 2048-byte array gives 2048.
     */
    private long getContentSize(ContentData contentData)
    {
        log.trace("Get content size from content data");
        long size = -1;
        if (contentData.getDataSource().equals(
                ContentData.ContentDataSource.FILE))
        {
            size = contentData.getFile().length();
        }

        if (contentData.getDataSource().equals(
                ContentData.ContentDataSource.BYTE_ARRAY))
        {
            size = contentData.getContentBytes().length;
        }

        return size;
    }

    /**
     * Opens a fresh stream on each call for byte array and file sources, but hands back the stream
     * object held by the content data for input stream sources. That difference is why
     * storeContent buffers an input stream before reading it twice. Unsupported sources fail with
     * message.error.content.unknown_type.
     */
    @SuppressWarnings("resource")
    private InputStream getInputStream(ContentData contentData)
            throws FileNotFoundException, BaseTeamsException
    {
        InputStream in = null;

        // We support byte array, input stream and file content data sources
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
            log.debug("Content is file.");
            in = new FileInputStream(contentData.getFile());
        }
        else
        {
            throw new BaseTeamsException(
                    "message.error.content.unknown_type",
                    "Only storing content bytes, File and input stream are currently supported.");
        }
        return in;
    }

    /**
     * Responsible for returning the relative directory for location where to
     * store the byte content, derived from the content kind.
     * 
     * @param contentKind
     * @return
     */
    private String getRelativeDirectoryForNewContent(String contentKind)
    {

        // Matching is exact and case-sensitive, so a null kind, an unrecognised kind or a
        // lower-case spelling falls through to the original directory.
        if ("THUMBNAIL".equals(contentKind))
        {
            return THUMBNAIL_REL_DIR;
        }
        else if ("PREVIEW".equals(contentKind))
        {
            return PREVIEW_REL_DIR;
        }
        else if ("RENDITION".equals(contentKind))
        {
            return RENDITION_REL_DIR;
        }

        else if ("KEYFRAME".equals(contentKind))
        {
            return KEYFRAME_REL_DIR;
        }
        else if ("SUPPORTING".equals(contentKind))
        {
            return SUPPORTING_REL_DIR;
        }

        return MASTER_REL_DIR;

    }

    /**
     * Generate the blob path (unique) for storing the copied asset
     * 
     * @param oldBlobReference
     * @param name
     * @return
     */
    private String generateBlobRefereneForCopy(String oldBlobReference,
            String name)
    {
        // Keeps everything up to and including the last slash of the old path and appends the new
        // name, so data/repository/original/a_7.jpg with b_7.png gives
        // data/repository/original/b_7.png. An old path with no slash gives lastIndexOf -1, so the
        // result is just the name; a blank old path gives null.
        String newBlobRef = null;
        if (StringUtils.isNotBlank(oldBlobReference))
        {
            StringBuilder builder = new StringBuilder(
                    oldBlobReference.substring(0,
                            oldBlobReference.lastIndexOf('/') + 1)).append(
                    name);
            newBlobRef = builder.toString();
        }
        return newBlobRef;
    }

    /**
     * Generates the blob path for new content: the relative directory for the
     * content kind followed by the content file name. When no content file
     * name is set, the name is built from the ObjectID of the content info
     * object
     * 
     * Example
     * originalNameofTheFile_[OBJECTID_OF_CONTENT_INFO].FILE_EXTENSION
     * longfilename_32601250.jpg
     * 
     * @param contentRef
     *            The content info of the new content
     * @return The relative blob path.
     */
    private String generateFileName(ContentInfo contentRef)
    {
        log.trace("Generating file name for the blob to be stored");
        String contentFileName = null;

        String name = null;
        StringBuilder builder = null;

        // An explicit content file name is used unchanged and without the object id, so its
        // uniqueness depends on whoever set it.
        if (StringUtils.isNotBlank(contentRef.getContentFileName()))
        {
            contentFileName = contentRef.getContentFileName();
        }
        else
        {
            builder = new StringBuilder(100);
            name = contentRef.getName();

            // For QuickTime video only, a name containing any character outside ASCII is dropped,
            // and the blob name becomes the id alone plus the extension; for example, such a name
            // ending in .mov with id 42 gives 42.mov.
            if (contentRef.getMimeType().equalsIgnoreCase("video/quicktime"))
            {
                CharsetEncoder encoder = Charset.forName("ASCII")
                        .newEncoder();

                if (!encoder.canEncode(name))
                {
                    builder.append(contentRef.getId().asString());
                }
                else
                {
                    builder.append(FilenameUtils.getBaseName(name));
                    builder.append('_');
                    builder.append(contentRef.getId().asString());
                }
            }
            else
            {
                builder.append(FilenameUtils.getBaseName(name));
                builder.append('_');
                // Crucial part of unique file name for a container
                builder.append(contentRef.getId().asString());
            }

            // The extension comes from the original name, so report.final.pdf with id 42 gives
            // report.final_42.pdf, and a name with no extension, such as report, gives report_42
            // with no dot.
            String ext = FilenameUtils.getExtension(name);
            if (ext != null && ext.length() > 0)
            {
                builder.append('.').append(ext);
            }

            contentFileName = builder.toString();
        }

        // The kind directory and the file name are joined with a slash, for example
        // data/repository/original/report_42.pdf for a kind that is not one of the five named
        // ones.
        String contentFilePath = new StringBuilder(
                getRelativeDirectoryForNewContent(contentRef.getContentKind()))
                .append(DIR_SEPARATOR).append(contentFileName).toString();

        return contentFilePath;
    }

    /**
     * Deletes the content from underlying storage using the specified
     * contentInfo ref
     * 
     * @param ref
     *            ContentInfo of the asset
     * @throws BaseTeamsException
     * @throws IOException
     */
    public void deleteContent(ContentInfo ref,
            ContentDataRequest request,
            ServerPluginResources resources) throws BaseTeamsException,
            IOException
    {

        log.trace(">>>DeleteContent");

        CloudBlockBlob blobToDelete = null;

        // Uses the content path recorded by storeContent or renameContent.
        String fileName = ref.getContentPath();
        boolean status = false;
        try
        {
            log.debug(">>Deleting blob with reference:" + fileName);
            blobToDelete = rootContainer.getBlockBlobReference(fileName);

            // deleteIfExists makes deleting a missing blob a no-op rather than an error. The
            // returned flag is only logged, so callers cannot tell the two cases apart.
            status = blobToDelete.deleteIfExists();
            log.trace("Blob deletion status:" + status);
            log.debug(">>Deleting blob with reference:" + fileName);
        }
        catch (URISyntaxException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.config.error",
                    e.getMessage(), e);
        }
        catch (StorageException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.unknown.error",
                    e.getMessage(), e);
        }

        log.trace("<<<DeleteContent");

    }

    /**
     * Validates connection configuration and set the values using passed in map
     * 
     */
    public void initialize(Map<String, String> attributesMap,
            String storageRoot) throws BaseTeamsException
    {

        log.trace(">>>Initialize");

        // Set before validation so that initAzureStorage uses it as the container name.
        rootStorageFolder = storageRoot;
        log.debug("Storage root is " + rootStorageFolder);

        if (StringUtils.isBlank(rootStorageFolder))
        {
            log.warn("Storage root is null - Setting root container in azure blob as:"
                    + DEFAULT_STORAGE_ROOT);
            rootStorageFolder = DEFAULT_STORAGE_ROOT;
        }

        // Initialize configuration
        if (attributesMap != null)
        {

            // Values are kept as given, with no trimming.
            accountKey = attributesMap.get("account_key");
            accountName = attributesMap.get("account_name");
            protocol = attributesMap.get("communication_protocol");
            accessPolicy = attributesMap.get("access_policy");

            // A blank account name or key aborts initialization before any connection is
            // attempted.
            if (StringUtils.isBlank(accountName))
            {
                throw new BaseTeamsException(
                        "message.error.content.azure.blob.config.error",
                        "Account name is not configured for azure blob storage");

            }
            if (StringUtils.isBlank(accountKey))
            {
                throw new BaseTeamsException(
                        "message.error.content.azure.blob.config.error",
                        "Account key is not configured for azure blob storage");
            }

            if (StringUtils.isBlank(protocol))
            {
                log.debug("Communication protocol is not configured. Protocol is defaulted to https");
                protocol = "https";
            }
        }

        // With a null attribute map, the account fields keep the values from any earlier call.
        connectionString = new StringBuffer("DefaultEndpointsProtocol=")
                .append(protocol).append(";AccountName=").append(accountName)
                .append(";AccountKey=").append(accountKey).toString();

        // Logs only the text before ;AccountKey=, which is always present because it is appended
        // above, so the account key stays out of the log.
        log.trace("Generated connection string without key:"
                + connectionString.substring(0,
                        connectionString.indexOf(";AccountKey=")));

        // Must run after connectionString and rootStorageFolder are set, since it reads both.
        initAzureStorage();
        log.trace("<<<Initialize");

    }

    /**
     * Initializes azure storage components using and assign it to global
     * variable to be reused throughout this instance of the class
     * 
     * @throws BaseTeamsException
     */
    private void initAzureStorage() throws BaseTeamsException
    {
        try
        {
            log.debug("Initializing the storage account storage root");

            // Parsing checks the key format and the URI parts but does not contact the service.
            storageAccount = CloudStorageAccount.parse(connectionString);
        }
        catch (InvalidKeyException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.config.error",
                    "Invalid storage account key", e);
        }
        catch (URISyntaxException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.config.error",
                    e.getMessage(), e);
        }

        // Create the blob client.
        blobClient = storageAccount.createCloudBlobClient();

        // Get a reference to a container.
        // The container name must be lower case
        try
        {
            log.debug("Retrieve blob container reference for the container:"
                    + rootStorageFolder);

            rootContainer = blobClient.getContainerReference(rootStorageFolder);
            // Create the container if it does not exist.
            boolean created = rootContainer.createIfNotExists();

            // Permissions are applied only when this call created the container; an existing
            // container keeps its current public access whatever access_policy says.
            if (created)
            {
                log.info("Storage root folder created with name:"
                        + rootStorageFolder);

                // Create a permissions object.
                BlobContainerPermissions containerPermissions = new BlobContainerPermissions();

                BlobContainerPublicAccessType accessType = null;
                // For example, PRIVATE or private gives OFF, Container gives CONTAINER, and any
                // other non-blank value, such as BLOB, gives blob-level public read access.
                if (StringUtils.isNotBlank(accessPolicy))
                {
                    if (accessPolicy.equalsIgnoreCase(ACCESS_POLICY_PRIVATE))
                    {
                        accessType = BlobContainerPublicAccessType.OFF;
                    }
                    else if (accessPolicy.equalsIgnoreCase(ACCESS_POLICY_CONTAINER))
                    {
                        accessType = BlobContainerPublicAccessType.CONTAINER;
                    }
                    else
                    {
                        accessType = BlobContainerPublicAccessType.BLOB;
                    }
                }
                else
                {
                    // If not configured, defaulted to private access
                    accessType = BlobContainerPublicAccessType.OFF;
                }

                // Set the access policy on the container.
                containerPermissions.setPublicAccess(accessType);

                log.info("Setting container access type to:"
                        + accessType.name());
                // Sends the public access setting to the service; a failure here surfaces as a
                // StorageException after the container already exists.
                rootContainer.uploadPermissions(containerPermissions);

            }
        }
        catch (URISyntaxException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.config.error",
                    e.getMessage(), e);
        }
        catch (StorageException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.unknown.error",
                    e.getMessage(), e);
        }

    }

    /**
     * Get the inputstream for the blob fetched using the
     * info.getContentPath(). If the specified blob doesn't exists this throws
     * BaseTeamsException with error content.not.found
     * 
     * @param info
     *            - ContentInfo that has the content path
     * @return
     * @throws BaseTeamsException
     */
    private InputStream getStreamFromContentInfo(ContentInfo info)
            throws BaseTeamsException
    {

        BlobInputStream stream = null;
        String fileName = info.getContentPath();
        CloudBlockBlob contentBlob = null;

        try
        {
            log.trace("Retrieve blob reference for the content:"
                    + fileName);

            contentBlob = rootContainer.getBlockBlobReference(fileName);

            // The existence check turns a missing blob into message.error.content.not.found
            // instead of a storage error.
            if (contentBlob.exists())
            {
                // The BlobInputStream reads from the service as it is consumed, so read errors can
                // also arise later, while the caller reads.
                stream = contentBlob.openInputStream();
            }
            else
            {
                throw new BaseTeamsException("message.error.content.not.found",
                        "Content requested doesn't exist or deleted already:"
                                + fileName);
            }
        }
        catch (URISyntaxException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.config.error",
                    e.getMessage(), e);
        }
        catch (StorageException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.unknown.error",
                    e.getMessage(), e);
        }

        return stream;
    }

    /**
     * Creates a copy with new blob name and copy state
     * 
     * @see
     * com.eldanex.server.content.BaseContentManager#renameContent(java.lang
     * .String, com.eldanex.content.ContentInfo,
     * com.eldanex.server.common.plugin.ServerPluginResources)
     */
    public ContentInfo renameContent(String newName,
            ContentInfo contentInfo,
            ServerPluginResources resources) throws BaseTeamsException,
            IOException
    {
        log.trace(">>renameContent");

        CloudBlockBlob oldBlob = null;
        CloudBlockBlob newBlob = null;
        String newBlobRef = null;

        String oldBlobRef = contentInfo.getContentPath();

        try
        {
            log.debug("Renaming blob with reference:" + oldBlobRef);

            oldBlob = rootContainer.getBlockBlobReference(contentInfo.getContentPath());
            // The old blob must exist and the new one must not; both checks happen before any copy
            // starts.
            if (!oldBlob.exists())
            {
                throw new BaseTeamsException("message.error.content.not.found",
                        "Content requested doesn't exist or deleted already");
            }

            // Crucial part of unique file name for a container
            String newNameWithObjectId = FilenameUtils.getBaseName(newName)
                    + "_" + contentInfo.getId().asString();

            // Whether extension is blank
            if (StringUtils.isNotBlank(FilenameUtils.getExtension(newName)))
            {
                // For example, newName b.png with id 42 gives b_42.png, and a name with no
                // extension, such as b, gives b_42.
                newNameWithObjectId = newNameWithObjectId + "."
                        + FilenameUtils.getExtension(newName);
            }

            // The new blob stays in the directory of the old one, so renaming never moves content
            // into another kind's folder.
            newBlobRef = this.generateBlobRefereneForCopy(oldBlobRef,
                    newNameWithObjectId);

            newBlob = rootContainer.getBlockBlobReference(newBlobRef);
            if (newBlob.exists())
            {
                throw new BaseTeamsException(
                        "message.error.content.store-already-exists",
                        "Attempted to copy new content but a blob already exists with reference:"
                                + newBlobRef);
            }

            log.trace("Making a copy of the existing blob to new blob:"
                    + newBlobRef);

            // startCopy begins a server-side copy and returns at once, so the loop below checks
            // the copy state until it ends.
            String copyId = newBlob.startCopy(oldBlob);

            log.trace("Started blob copy operation with id" + copyId);

            CopyState copyState = null;
            while (true)
            {
                // downloadAttributes refreshes the blob properties from the service; without it,
                // getCopyState would not reflect the copy's progress.
                newBlob.downloadAttributes();
                copyState = newBlob.getCopyState();
                if (copyState.getStatus().equals(CopyStatus.SUCCESS))
                {
                    log.trace("Blob copy is successful for the copy id:"
                            + copyId);
                    // ContentInfo is updated once the copy has succeeded and before the old blob
                    // is deleted, so a failing delete leaves the info pointing at the new copy
                    // while both blobs exist.
                    contentInfo.setName(newName);
                    contentInfo.setContentPath(newBlobRef);
                    log.debug("Deleting blob with reference:" + oldBlobRef);
                    oldBlob.delete();
                    break;
                }
                else if (copyState.getStatus().equals(CopyStatus.PENDING))
                {
                    log.trace("Blob copy is in progress for the copy id:"
                            + copyId);
                    // Waits three seconds between status checks for as long as the copy stays
                    // pending.
                    Thread.sleep(3000);
                }
                else
                {
                    // Any status other than success or pending, such as failed or aborted, stops
                    // the rename, and the info keeps its old name and path.
                    throw new BaseTeamsException(
                            "message.error.content.copy-content-info-failed",
                            "Copy failed for the blob:" + newBlobRef);
                }
            }
        }
        catch (URISyntaxException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.config.error",
                    e.getMessage(), e);
        }
        catch (StorageException e)
        {
            throw new BaseTeamsException(
                    "message.error.content.azure.blob.unknown.error",
                    e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            // An interrupt during the wait is turned into a BaseTeamsException with this message
            // key.
            throw new BaseTeamsException("ComponentMsg65541", e.getMessage(),
                    e);
        }

        log.trace("<<renameContent");
        return contentInfo;

    }

    /**
     * Returns true only if an existence call on the root container completes, whether or not the
     * container exists. Any throwable, including one raised before initialize has set the
     * container, is logged and gives false.
     */
    public boolean validateConnection()
    {
        log.trace(">>validateConnection");
        boolean connection = false;
        try
        {
            rootContainer.exists();
            connection = true;
        }
        catch (Throwable th)
        {
            connection = false;
            log.error("An error occurred while connecting to Azure Storage Blob"
                    + th.getMessage());
            log.error(th);
        }
        log.trace("<<validateConnection");
        return connection;
    };

}
