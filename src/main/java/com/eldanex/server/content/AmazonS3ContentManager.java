package com.eldanex.server.content;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.weldero.mediamanager.amazon.S3ClientPool;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Content manager that keeps each piece of content as an object in one S3 bucket. The object key
 * is a relative directory chosen by content kind, then '/', then a file name. Every S3 call first
 * uses a pooled client. If that call fails with the pool-exhaustion timeout message, the call is
 * retried exactly once on a newly created client. Any other client failure is wrapped in a
 * BaseTeamsException.
 */
public class AmazonS3ContentManager extends BaseContentManager {

    /** The Constant log. */
    private static final Log log = LogFactory.getLog(AmazonS3ContentManager.class);
    // Relative Directory for the separate KIND of content stored in content management system.
    private static final String THUMBNAIL_REL_DIR = "data/repository/thumb";
    /**
     * Every directory here is used as a key prefix with no leading slash, so keys look like
     * "data/repository/screen/name_id.ext".
     */
    private static final String PREVIEW_REL_DIR = "data/repository/screen";
    private static final String KEYFRAME_REL_DIR = "data/repository/keyframe";
    /**
     * Master is the fallback directory for any content kind that is not recognised, including
     * null.
     */
    private static final String MASTER_REL_DIR = "data/repository/original";
    private static final String SUPPORTING_REL_DIR = "data/repository/supporting";
    private static final String RENDITION_REL_DIR = "data/repository/rendition";
    // Separator used between directories and file names in object keys.
    private static final char DIR_SEPARATOR = '/';
    /** Amazon S3 configuration parameters */
    private String accessKeyID;
    private String secretAccessKey;
    private String bucketName;
    private String region;
    private String storageClass;
    private String accessControlListXml;
    private String sseAlgorithm;
    private int maxHttpConnections;
    private int s3ClientPoolSize;
    private int connectionTimeout;
    private long connectionTTL;
    private int socketTimeout;
    /**
     * This is built once in initialize and applied to every upload and copy. When no ACL XML is
     * configured it is empty rather than null.
     */
    private AccessControlList accessControlList;
    /**
     * This is built from the configured timeouts and connection limit before the client pool is
     * created, so the pool's clients all share these settings.
     */
    private ClientConfiguration clientConfiguration;

    /**
     * Reads the Amazon S3 configuration from the attributes, applies defaults for the optional settings and creates
     * the client pool.
     * 
     * @param attributesMap The configured attributes.
     * @param storageRoot The name of the bucket.
     * @throws BaseTeamsException If a required setting is missing or the client pool cannot be created.
     */
    public void initialize(Map<String, String> attributesMap, String storageRoot) throws BaseTeamsException {
        log.trace(">>>Initialize");
        // When the map is null, no validation or defaults are applied. The fields keep their
        // current values, which are null or zero on first use, and the ACL, client configuration
        // and pool are still built from them.
        if (attributesMap != null) {
            accessKeyID = attributesMap.get("access_key_id");
            secretAccessKey = attributesMap.get("secret_access_key");
            // The bucket comes from storageRoot, not from the map. It is still checked for blank
            // together with the other required settings.
            bucketName = storageRoot;
            region = attributesMap.get("region");
            storageClass = attributesMap.get("storage_class");
            accessControlListXml = attributesMap.get("access_control_list_xml");
            if (StringUtils.isBlank(accessKeyID)) {
                throw new BaseTeamsException("message.error.content.amazons3.config.error", "Access Key ID is not configured for Amazon S3");
            }
            if (StringUtils.isBlank(secretAccessKey)) {
                throw new BaseTeamsException("message.error.content.amazons3.config.error", "SecretAccessKey is not configured for Amazon S3");
            }
            if (StringUtils.isBlank(bucketName)) {
                throw new BaseTeamsException("message.error.content.amazons3.config.error", "bucketName is not configured for Amazon S3");
            }
            if (StringUtils.isBlank(region)) {
                throw new BaseTeamsException("message.error.content.amazons3.config.error", "Region for bucket is not configured for Amazon S3");
            }
            /**
             * If Storage class is not configured by admin we will use the default storage class of AmazonS3
             */
            if (StringUtils.isBlank(storageClass)) {
                log.debug("Storage Class is not configured for AmazonS3, using the default storage class : STANDARD");
                // This literal is passed unchanged as the storage class of every put and copy
                // request.
                storageClass = "STANDARD";
            }
            /**
             * If accessControlList XML is not configured by admin an empty ACL is used
             */
            if (StringUtils.isBlank(accessControlListXml)) {
                log.debug("acessControlList is not configured for AmazonS3 objects");
            }
            /**
             * If MaxHTTPConnections is not configured by admin we will use the 50 as default value for
             * maxHTTPConnections
             */
            String MaxHTTPConnections = attributesMap.get("max_http_connections");
            if (StringUtils.isBlank(MaxHTTPConnections)) {
                log.debug("max HTTP connections pool size is not specified. using the default value : 50");
                maxHttpConnections = 50;
            } else {
                // A configured value that is not an integer makes parseInt throw
                // NumberFormatException. That exception escapes initialize unwrapped, not as a
                // BaseTeamsException. The same holds for the other numeric settings below.
                maxHttpConnections = Integer.parseInt(MaxHTTPConnections);
            }
            /**
             * Not configured by user,setting the default value to 1
             */
            String S3ClientPoolSize = attributesMap.get("client_pool_size");
            if (StringUtils.isBlank(S3ClientPoolSize)) {
                log.debug("Amazon S3 client pool size is not specified. using the default value : 1");
                s3ClientPoolSize = 1;
            } else {
                s3ClientPoolSize = Integer.parseInt(S3ClientPoolSize);
            }
            /**
             * Connection Timeout is not configured by user,setting the default value to 10000
             */
            String connection_timeout = attributesMap.get("connection_timeout");
            if (StringUtils.isBlank(connection_timeout)) {
                log.debug("Connection Timeout value is not specified. using the default value : 10000 milliseconds");
                connectionTimeout = 10000;
            } else {
                connectionTimeout = Integer.parseInt(connection_timeout);
            }
            /**
             * Connection TTL is not configured by user,setting the default value to 1L milli seconds
             */
            String connection_ttl = attributesMap.get("connection_ttl");
            if (StringUtils.isBlank(connection_ttl)) {
                log.debug("Expiration time for a connection in connection pool is not specified. using the default value :1L");
                // With no setting, pooled connections get a time-to-live of 1 ms, which in
                // practice means they are not reused.
                connectionTTL = 1L;
            } else {
                // Long.valueOf throws NumberFormatException on a value that is not numeric.
                connectionTTL = Long.valueOf(connection_ttl);
            }
            /**
             * Socket Timeout is not configured by user,setting the default value to 50000 milli seconds
             */
            String socket_timeout = attributesMap.get("socket_timeout");
            if (StringUtils.isBlank(socket_timeout)) {
                log.debug("Socket timeout value is not specified . using the default value :50000");
                socketTimeout = 50000;
            } else {
                socketTimeout = Integer.parseInt(socket_timeout);
            }
            /**
             * SSE(Server side encryption) is not configured by user,setting the default value to NONE
             */
            String sse_algorithm = attributesMap.get("sse_algorithm");
            if (StringUtils.isBlank(sse_algorithm)) {
                log.debug("Server-side encryption algorithm is not specified. using the default value :NONE");
                sseAlgorithm = "NONE";
            } else {
                // The algorithm is stored, logged and set on every put and copy request in this
                // class.
                sseAlgorithm = sse_algorithm;
            }
        }
        // The secret is masked here on purpose. Only the access key id is written to the log.
        log.trace("accesskeyID= " + accessKeyID + " secretAccessKey= ****" + " bucketName= " + bucketName + " region= " + region + " storageClass= " + storageClass + " MaxHTTPConnections= " + maxHttpConnections + " S3ClientPoolSize= " + s3ClientPoolSize + " connectionTimeout = " + connectionTimeout + " connectionTTL= " + connectionTTL + " socketTimeout= " + socketTimeout + " sseAlgorithm= " + sseAlgorithm);
        // The order matters. The ACL and the client configuration must exist before the pool is
        // created, because the pool receives clientConfiguration.
        prepareAccessControlList();
        prepareClientConfigurationObject();
        initializeClientPool();
        log.trace("<<<Initialize");
    }

    /**
     * Reads the content described by the specified content info from the S3 bucket and returns it as a stream.
     * 
     * @param contentToRead The content info describing the content to read and return as the result of this method.
     * @param request The optional data request describing what data should be provided.
     * @param requestedFormat The optional requested data format used to restrict the format of the data source.
     * @param resources The resources provided by the runtime environment in calling the plugin.
     * @return The requested data.
     * @throws BaseTeamsException
     * @throws IOException
     * @see ContentInfo
     * @see ContentDataRequest
     * @see ServerPluginResources
     * @see ContentData
     */
    public ContentData readContent(ContentInfo contentToRead, ContentDataRequest request, ContentDataSource requestedFormat, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.trace(">>>readContent .");
        S3Object s3Object = null;
        try {
            // The key is exactly the stored content path, as set by storeContent or renameContent.
            s3Object = S3ClientPool.getClientFromPool().getObject(bucketName, contentToRead.getContentPath());
        } catch (AmazonClientException e) {
            // The fallback is chosen by matching the exception message text. If the SDK wording
            // changes, pool exhaustion is reported as an ordinary error instead of being retried.
            // getMessage() returning null would throw NullPointerException here.
            if (e.getMessage().contains("Unable to execute HTTP request: Timeout waiting for connection from pool")) {
                try {
                    log.error(e.getMessage());
                    log.debug("All the HTTP connections in the client are full,creating the new client");
                    s3Object = S3ClientPool.createAndGetClient().getObject(bucketName, contentToRead.getContentPath());
                } catch (Exception exp) {
                    throw new BaseTeamsException("message.error.content.amazons3.unknown.error", exp.getMessage(), exp);
                }
            } else {
                throw new BaseTeamsException("message.error.content.amazons3.unknown.error", e.getMessage(), e);
            }
        }
        // The returned stream holds an open HTTP connection until the caller closes it. Callers
        // that do not close it keep that connection checked out.
        InputStream in = s3Object.getObjectContent();
        ContentData contentData = new ContentData();
        contentData.setInputStream(in);
        // Marks the data as a remote stream, not a temp file, so no temp file is deleted after it
        // is read.
        contentData.setTempFile(false);
        log.trace("<<<readContent .");
        return contentData;
    }

    /**
     * To renamed the contents in the S3 bucket
     * 
     * @param newName
     * @param contentInfo
     * @param resources
     * @return ContentInfo
     * @throws BaseTeamsException
     * @throws IOException
     */
    public ContentInfo renameContent(String newName, ContentInfo contentInfo, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.trace(">>>renameContent .");
        if (log.isDebugEnabled()) {
            log.debug("Renaming file " + contentInfo.getContentPath());
        }
        String oldRelativePath = contentInfo.getContentPath();
        String updatedName = null;
        String extension = FilenameUtils.getExtension(newName);
        if (StringUtils.isBlank(extension)) {
            // The content id is appended to the name so that names stay unique. Example:
            // "photo.jpg" with id "ab12" becomes "photo_ab12.jpg", and "notes" becomes
            // "notes_ab12".
            updatedName = newName + "_" + contentInfo.getId().asString();
        } else {
            updatedName = FilenameUtils.removeExtension(newName) + "_" + contentInfo.getId().asString() + "." + extension;
        }
        // The directory is worked out again from the content kind. The old key's directory is not
        // kept, so a rename can also move the object to its kind's standard prefix.
        String relDir = getRelativeDirectoryForNewContent(contentInfo.getContentKind());
        String newRelativePath = relDir + DIR_SEPARATOR + updatedName;
        // The comparison is case-sensitive like S3 keys, so a rename that differs only in letter
        // case also copies and deletes.
        if (!oldRelativePath.equals(newRelativePath)) {
            log.debug(">>> copying the object in AmazonS3 with new name reference :" + updatedName);
            // S3 has no rename operation. The object is copied to the new key and the old one is
            // deleted afterwards.
            CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucketName, oldRelativePath, bucketName, newRelativePath);
            // The storage class and ACL are set on the copy again because these request settings
            // apply to the new object.
            copyObjectRequest.setStorageClass(storageClass);
            copyObjectRequest.setAccessControlList(accessControlList);
            ObjectMetadata sseMetadata = createSseMetadata();
            if (sseMetadata != null) {
                copyObjectRequest.setNewObjectMetadata(sseMetadata);
            }
            try {
                S3ClientPool.getClientFromPool().copyObject(copyObjectRequest);
            } catch (AmazonClientException e) {
                if (e.getMessage().contains("Unable to execute HTTP request: Timeout waiting for connection from pool")) {
                    try {
                        log.error(e.getMessage());
                        log.debug("All the HTTP connections in the client are full,creating the new client");
                        S3ClientPool.createAndGetClient().copyObject(copyObjectRequest);
                    } catch (Exception exp) {
                        throw new BaseTeamsException("message.error.content.amazons3.unknown.error", exp.getMessage(), exp);
                    }
                } else {
                    throw new BaseTeamsException("message.error.content.amazons3.unknown.error", e.getMessage(), e);
                }
            }
            log.debug("<<< copying the object in AmazonS3 with new name reference :" + updatedName);
            /**
             * Delete the object after copying by new name reference
             */
            try {
                // The delete runs only after the copy succeeds. If the delete fails, both keys
                // exist, an exception is thrown, and contentInfo still points at the old path.
                S3ClientPool.getClientFromPool().deleteObject(bucketName, oldRelativePath);
            } catch (AmazonClientException e) {
                if (e.getMessage().contains("Unable to execute HTTP request: Timeout waiting for connection from pool")) {
                    try {
                        log.error(e.getMessage());
                        log.debug("All the HTTP connections in the client are full,creating the new client");
                        S3ClientPool.createAndGetClient().deleteObject(bucketName, oldRelativePath);
                    } catch (Exception exp) {
                        throw new BaseTeamsException("message.error.content.amazons3.unknown.error", exp.getMessage(), exp);
                    }
                } else {
                    throw new BaseTeamsException("message.error.content.amazons3.unknown.error", e.getMessage(), e);
                }
            }
            log.trace("deleting the object in AmazonS3 with file reference :" + oldRelativePath);
        }
        // The path and name are updated even when no copy happened. The stored name is the
        // requested newName, without the id suffix.
        contentInfo.setContentPath(newRelativePath);
        contentInfo.setName(newName);
        log.trace("<<<renameContent .");
        return contentInfo;
    }

    /**
     * Stores the specified content as described in the content info.
     * 
     * @param sourceInfo The content info that describes the content that should be stored.
     * @param request A description of how to read the data as specified by the content info.
     * @param resources
     * @return The content info with the key of the stored object set as its content path.
     * @throws BaseTeamsException
     * @throws IOException
     * @see ContentInfo
     */
    public ContentInfo storeContent(ContentInfo sourceInfo, ContentDataRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.trace(">>>StoreContent.");
        if (log.isDebugEnabled()) {
            log.debug("Storing content for ContentInfo [" + sourceInfo + "].");
        }
        ContentData contentData = sourceInfo.getContentData();
        /**
         * Creating the file name using myfile_<objectId>.<extension> form with objectID in it
         */
        String relDir = getRelativeDirectoryForNewContent(sourceInfo.getContentKind());
        // A preset content file name is used as given. Otherwise a name is generated with the id
        // suffix.
        String fileName = generateFileName(sourceInfo);
        log.debug("Checking if the file with the name already exists in AmazonS3:" + fileName);
        String key= relDir + DIR_SEPARATOR + fileName;
        boolean fileExists;
        try {
            // The existence check and the later put are separate calls. Nothing here prevents
            // another writer from creating the same key between them.
            fileExists = S3ClientPool.getClientFromPool().doesObjectExist(bucketName, key);
        } catch (AmazonClientException e) {
            if (e.getMessage().contains("Unable to execute HTTP request: Timeout waiting for connection from pool")) {
                try {
                    log.error(e.getMessage());
                    log.debug("All the HTTP connections in the client are full,creating the new client");
                    fileExists = S3ClientPool.createAndGetClient().doesObjectExist(bucketName, key);
                } catch (Exception exp) {
                    throw new BaseTeamsException("message.error.content.amazons3.unknown.error", exp.getMessage(), exp);
                }
            } else {
                throw new BaseTeamsException("message.error.content.amazons3.unknown.error", e.getMessage(), e);
            }
        }
        if (fileExists) {
            // The file name has no '/' unless a preset content file name contains one, so the
            // substring normally returns the whole name.
            throw new BaseTeamsException("message.error.content.store-already-exists", "Attempted to store new content but a file already exists with the name:" + fileName.substring(fileName.lastIndexOf(DIR_SEPARATOR) + 1) + " in AmazonS3");
        }
        // The first stream is used only to read the resolution and is closed in the finally block.
        // A fresh stream is opened for the upload.
        byte[] streamBytes = null;
        if (contentData.getDataSource() == ContentDataSource.INPUTSTREAM) {
            InputStream source = contentData.getInputStream();
            try {
                streamBytes = IOUtils.toByteArray(source);
            } finally {
                IOUtils.closeQuietly(source);
            }
        }
        InputStream in = streamBytes != null ? new ByteArrayInputStream(streamBytes) : getInputStream(contentData);
        try {
            // The key is recorded before the upload. If the upload then fails, the caller's
            // sourceInfo already holds a path for an object that was never stored.
            sourceInfo.setContentPath(key);
            // Set Resolutions
            setResolution(in, sourceInfo);
            // Set content size to the ContentInfo object
            long contentSize = getContentSize(contentData);
            // Size stays -1 for a stream source, so the content size is set only for file and
            // byte-array data.
            if (contentSize != -1) {
                log.trace("Evaluated content size:" + contentSize);
                sourceInfo.setContentSize(contentSize);
            }
        } finally {
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
        }
        try {
            in = streamBytes != null ? new ByteArrayInputStream(streamBytes) : getInputStream(contentData);
            /**
             * Uploading an object to Amazon S3 with Storage class and Access Control list
             */
            log.debug(">>Uploading the content to AmazonS3 with name:" + fileName);
            // The metadata has no content length, so the SDK is not told it. For a plain stream
            // the SDK may buffer the data in memory before sending it.
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, key, in, createSseMetadata());
            putObjectRequest.setStorageClass(storageClass);
            putObjectRequest.withAccessControlList(accessControlList);
            try {
                S3ClientPool.getClientFromPool().putObject(putObjectRequest);
            } catch (AmazonClientException e) {
                if (e.getMessage().contains("Unable to execute HTTP request: Timeout waiting for connection from pool")) {
                    try {
                        log.error(e.getMessage());
                        log.debug("All the HTTP connections in the client are full,creating the new client");
                        S3ClientPool.createAndGetClient().putObject(putObjectRequest);
                    } catch (Exception exp) {
                        throw new BaseTeamsException("message.error.content.amazons3.unknown.error", exp.getMessage(), exp);
                    }
                } else {
                    throw new BaseTeamsException("message.error.content.amazons3.unknown.error", e.getMessage(), e);
                }
            }
            log.debug(">>Uploading the content to AmazonS3 with name:" + fileName);
        } catch (Exception e) {
            throw new BaseTeamsException("message.error.content.amazons3.unknown.error", e.getMessage(), e);
        }
        log.trace("<<<StoreContent .");
        return sourceInfo;
    }

    /**
     * Returns the data source to be used when storing content: the suggested source if it is BYTE_ARRAY, INPUTSTREAM
     * or FILE, otherwise INPUTSTREAM.
     * 
     * @param suggestedSource The suggested content data source to be used by the server.
     * @return The preferred data source.
     * @see ContentData.ContentDataSource
     */
    public ContentDataSource getPreferredStorageDataSource(ContentDataSource suggestedSource) {
        // Any other suggested source, including null, is replaced by INPUTSTREAM, because
        // getInputStream can only read these three kinds.
        if (suggestedSource != ContentDataSource.BYTE_ARRAY && suggestedSource != ContentDataSource.INPUTSTREAM && suggestedSource != ContentDataSource.FILE) {
            return ContentDataSource.INPUTSTREAM;
        }
        return suggestedSource;
    }

    /**
     * Delete the specific object in Amazon S3
     * 
     * @param ref
     * @param request
     * @param resources
     * @throws BaseTeamsException
     * @throws IOException
     */
    public void deleteContent(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.trace(">>>DeleteContent .");
        String key = ref.getContentPath();
        try {
            log.debug(">>Deleting file from AmazonS3 with reference:" + ref.getName());
            // Deleting a key that does not exist does not raise an error on S3, so deleting
            // missing content succeeds silently.
            S3ClientPool.getClientFromPool().deleteObject(bucketName, key);
            log.debug(">>Deleting file from AmazonS3 with reference:" + ref.getName());
        } catch (AmazonClientException e) {
            if (e.getMessage().contains("Unable to execute HTTP request: Timeout waiting for connection from pool")) {
                try {
                    log.error(e.getMessage());
                    log.debug("All the HTTP connections in the client are full,creating the new client");
                    S3ClientPool.createAndGetClient().deleteObject(bucketName, key);
                } catch (Exception exp) {
                    throw new BaseTeamsException("message.error.content.amazons3.unknown.error", exp.getMessage(), exp);
                }
            } else {
                throw new BaseTeamsException("message.error.content.amazons3.unknown.error", e.getMessage(), e);
            }
        }
        log.trace("<<<DeleteContent .");
    }

    /**
     * Creates the S3 client pool with the configured credentials, region and client configuration.
     * 
     * @throws BaseTeamsException If the pool cannot be created.
     */
    private void initializeClientPool() throws BaseTeamsException {
        log.trace(">>>initializeClientPool .");
        try {
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKeyID, secretAccessKey);
            // The pool is managed statically by S3ClientPool. Each call to initialize creates the
            // pool again with these settings.
            S3ClientPool.createPool(s3ClientPoolSize, awsCreds, region, clientConfiguration);
        } catch (Exception e) {
            throw new BaseTeamsException("message.error.content.amazons3.unknown.error", e.getMessage(), e);
        }
        log.trace(">>>initializeClientPool .");
    }

    /**
     * Returns metadata carrying the configured server-side encryption algorithm, or null when none is configured.
     * 
     * @return the metadata or null
     */
    private ObjectMetadata createSseMetadata() {
        if (StringUtils.isBlank(sseAlgorithm) || "NONE".equalsIgnoreCase(sseAlgorithm)) {
            return null;
        }
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setSSEAlgorithm(sseAlgorithm);
        return objectMetadata;
    }

    /**
     * Generate File name in TEAMS system unique format myfile_objectID.
     * 
     * @param sourceReference
     * @return the generated file name
     */
    private String generateFileName(ContentInfo sourceReference) {
        log.trace(">>>generateFileName .");
        // A preset content file name skips the id suffix, so uniqueness then depends only on the
        // existence check in storeContent.
        if (sourceReference.getContentFileName() != null) {
            return sourceReference.getContentFileName();
        } else {
            StringBuilder builder = new StringBuilder(100);
            final String name = sourceReference.getName();
            // getMimeType() returning null would throw NullPointerException here.
            if (sourceReference.getMimeType().equalsIgnoreCase("video/quicktime")) {
                boolean containsNonAsciiChar = true;
                Charset asciiCharset = Charset.forName("ASCII");
                CharsetEncoder asciiEncoder = asciiCharset.newEncoder();
                // QuickTime names that cannot be encoded in ASCII drop the base name completely.
                // Example: id "ab12" with an extension of "mov" gives "ab12.mov".
                if (asciiEncoder.canEncode(name)) {
                    containsNonAsciiChar = false;
                }
                if (containsNonAsciiChar) {
                    builder.append(sourceReference.getId().asString());
                } else {
                    builder.append(FilenameUtils.getBaseName(name));
                    builder.append('_');
                    builder.append(sourceReference.getId().asString());
                }
            } else {
                builder.append(FilenameUtils.getBaseName(name));
                builder.append('_');
                builder.append(sourceReference.getId().asString());
            }
            // The extension is taken from the original name. Example: "clip.final.mov" gives base
            // "clip.final" and extension "mov", so the result is "clip.final_ab12.mov".
            String ext = FilenameUtils.getExtension(name);
            if (ext != null && ext.length() > 0) {
                builder.append('.').append(ext);
            }
            log.trace(">>>generateFileName .");
            return builder.toString();
        }
    }

    /**
     * Returns an input stream as per the data source type in the ContentData.
     * 
     * @param contentData Tells from where to read the input, be it from a file, input stream or byte array which is
     * represented by the reference to the object.
     * @return The input stream from which to read the data.
     * @throws FileNotFoundException If a file to be read is not found.
     * @throws BaseTeamsException If the data source type is unknown.
     */
    private InputStream getInputStream(ContentData contentData) throws FileNotFoundException, BaseTeamsException {
        InputStream in = null;
        if (contentData.getDataSource() == ContentDataSource.BYTE_ARRAY) {
            log.debug("Content is byte array.");
            in = new ByteArrayInputStream(contentData.getContentBytes());
        } else if (contentData.getDataSource() == ContentDataSource.INPUTSTREAM) {
            log.debug("Content is input stream.");
            in = contentData.getInputStream();
        } else if (contentData.getDataSource() == ContentDataSource.FILE) {
            log.debug("Content is file.");
            in = new FileInputStream(contentData.getFile());
        } else {
            throw new BaseTeamsException("message.error.content.unknown_type", "Only storing content bytes, File and input stream are currently supported.");
        }
        return in;
    }

    /**
     * Get the content size from content data.
     * 
     * @param contentData
     * @return size or -1
     */
    private long getContentSize(ContentData contentData) {
        log.trace("Get content size from content data");
        long size = -1;
        if (contentData.getDataSource().equals(ContentData.ContentDataSource.FILE)) {
            // File.length() returns 0 for a missing file, so a missing file gives size 0 rather
            // than -1.
            size = contentData.getFile().length();
        }
        if (contentData.getDataSource().equals(ContentData.ContentDataSource.BYTE_ARRAY)) {
            size = contentData.getContentBytes().length;
        }
        return size;
    }

    /**
     * Return the relative directory "data/repository/<type>" used as prefix of the object key for the content.
     * 
     * @param contentKind Tells what the content is so it knows the relative directory to place this content.
     * @return The relative directory prefix.
     */
    private String getRelativeDirectoryForNewContent(String contentKind) {
        if ("THUMBNAIL".equals(contentKind)) {
            return THUMBNAIL_REL_DIR;
        } else if ("PREVIEW".equals(contentKind)) {
            return PREVIEW_REL_DIR;
        } else if ("RENDITION".equals(contentKind)) {
            return RENDITION_REL_DIR;
        } else if ("KEYFRAME".equals(contentKind)) {
            return KEYFRAME_REL_DIR;
        } else if ("SUPPORTING".equals(contentKind)) {
            return SUPPORTING_REL_DIR;
        } else {
            return MASTER_REL_DIR;
        }
    }

    /**
     * prepareAccessControlList constructs the accessControlList in order to set the permissions for objects stored in
     * the bucket.
     * 
     * @throws BaseTeamsException
     */
    private void prepareAccessControlList() throws BaseTeamsException {
        log.trace(">>>prepareAccessControlList .");
        if (StringUtils.isBlank(accessControlListXml)) {
            // The ACL is empty when no XML is configured. An empty grant list is sent with every
            // put and copy request.
            accessControlList = new AccessControlList();
        } else {
            /**
             * Parsing the accessControlListXml if not blank and creating acessControlList object accordingly
             */
            try {
                // The XML is expected in the S3 AccessControlPolicy format. Only Grant elements at
                // /AccessControlPolicy/AccessControlList/Grant are read.
                accessControlList = new AccessControlList();
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // Reject DOCTYPE declarations so no external entities are resolved
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = null;
                builder = builderFactory.newDocumentBuilder();
                // getBytes() uses the platform default charset, so non-ASCII text in the XML
                // depends on the JVM encoding.
                Document xmlDocument = builder.parse(new ByteArrayInputStream(accessControlListXml.getBytes()));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String expression = "/AccessControlPolicy/AccessControlList/Grant";
                NodeList grantList = (NodeList) xPath.compile(expression).evaluate(xmlDocument, XPathConstants.NODESET);
                for (int i = 0; i < grantList.getLength(); i++) {
                    Node grant = grantList.item(i);
                    Element grantElement = (Element) grant;
                    Node grantee = grantElement.getElementsByTagName("Grantee").item(0);
                    Element granteeElement = (Element) grantee;
                    // The attribute is looked up by its literal qualified name "xsi:type". The
                    // factory is not namespace-aware, so a different prefix gives an empty value
                    // and that grant is skipped.
                    String value = granteeElement.getAttribute("xsi:type");
                    if (value.equalsIgnoreCase("CanonicalUser")) {
                        String canonicalId = granteeElement.getElementsByTagName("ID").item(0).getTextContent();
                        String permission = grantElement.getElementsByTagName("Permission").item(0).getTextContent();
                        // Permission.valueOf matches enum constant names such as READ or
                        // FULL_CONTROL. Any other text throws, and that makes the whole ACL parse
                        // fail.
                        accessControlList.grantPermission(new CanonicalGrantee(canonicalId), Permission.valueOf(permission));
                    }
                    if (value.equalsIgnoreCase("Group")) {
                        String groupName = granteeElement.getElementsByTagName("URI").item(0).getTextContent();
                        String permission = grantElement.getElementsByTagName("Permission").item(0).getTextContent();
                        // The group is matched by a substring of its URI. Group URIs that match
                        // none of the three are ignored.
                        if (groupName.contains("AuthenticatedUsers")) {
                            accessControlList.grantPermission(GroupGrantee.AuthenticatedUsers, Permission.valueOf(permission));
                        } else if (groupName.contains("AllUsers")) {
                            accessControlList.grantPermission(GroupGrantee.AllUsers, Permission.valueOf(permission));
                        } else if (groupName.contains("LogDelivery")) {
                            accessControlList.grantPermission(GroupGrantee.LogDelivery, Permission.valueOf(permission));
                        }
                    }
                }
            } catch (Exception e) {
                // The cause is not attached to this exception, so details of the parse error are
                // lost.
                throw new BaseTeamsException("message.error.content.amazons3.config.error", "Error while Parsing the AccessControlList xml for Amazon S3");
            }
        }
        log.trace(">>>prepareAccessControlList .");
    }

    /**
     * prepareClientConfigurationObject creates the clientConfiguration object from the configured connection options,
     * which is passed to the AmazonS3 clients when building them.
     */
    private void prepareClientConfigurationObject() {
        log.trace(">>>prepareClientConfigurationObject .");
        clientConfiguration = new ClientConfiguration();
        clientConfiguration.setConnectionTimeout(connectionTimeout);
        clientConfiguration.setSocketTimeout(socketTimeout);
        clientConfiguration.setConnectionTTL(connectionTTL);
        clientConfiguration.setMaxConnections(maxHttpConnections);
        log.trace(">>>prepareClientConfigurationObject .");
    }

    /**
     * Reading the bucket ACL checks the credentials, the region and bucket access in one call. Any
     * failure returns false and is never thrown. There is no retry on a new client here.
     */
    public boolean validateConnection() {
        log.trace(">>validateConnection");
        try {
            S3ClientPool.getClientFromPool().getBucketAcl(bucketName);
            log.trace("<<validateConnection");
            return true;
        } catch (Exception e) {
            log.error("An exception occured when connecting to Amazon S3" + e.getMessage());
            log.error(e);
            return false;
        }
    }
}
