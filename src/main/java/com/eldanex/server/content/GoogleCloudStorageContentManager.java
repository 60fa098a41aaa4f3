package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.PemReader;
import com.google.api.client.util.PemReader.Section;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.Storage.Objects.Get;
import com.google.api.services.storage.Storage.Objects.Insert;
import com.google.api.services.storage.model.Bucket;
import com.google.api.services.storage.model.ObjectAccessControl;
import com.google.api.services.storage.model.StorageObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content Manager used to store content in a Google Cloud Storage bucket.
 */
public class GoogleCloudStorageContentManager extends BaseContentManager
{
    /** Commons logger */
    private final static Log log = LogFactory.getLog(GoogleCloudStorageContentManager.class);

    private final static String THUMBNAIL_REL_DIR = "data/repository/thumb";
    private final static String PREVIEW_REL_DIR = "data/repository/screen";
    private final static String KEYFRAME_REL_DIR = "data/repository/keyframe";
    private final static String MASTER_REL_DIR = "data/repository/original";
    private final static String SUPPORTING_REL_DIR = "data/repository/supporting";
    private final static String RENDITION_REL_DIR = "data/repository/rendition";
    private final static char DIR_SEPARATOR = 0x2F;


    // Instance fields
    private String serviceAccountID;
    private String serviceAccountPrivateKeyId;
    private String serviceAccountPrivateKey;
    private String storageClass;
    private String bucketName;
    private PrivateKey privateKey;
    private String accessControlListJSON;
    private List<ObjectAccessControl> objectAccessControlList;


    /**
     * Initializes the content manager with the Google Cloud Storage service
     * account settings and the bucket to store content in.
     * 
     * @param attributesMap
     *            the google cloud storage attributes map
     * @param storageRoot
     *            the bucket name
     */
    @Override
    public void initialize(final Map<String, String> attributesMap, final String storageRoot) throws BaseTeamsException
    {
        log.trace(">>>Initialize");

        // With a null map every setting stays null, no validation runs and the later storage calls
        // fail instead of initialize.
        if (attributesMap != null)
        {
            this.serviceAccountID = attributesMap.get("service_account_id");

            this.serviceAccountPrivateKeyId = attributesMap.get("service_account_private_key_id");

            this.bucketName = storageRoot;

            this.storageClass = attributesMap.get("storage_class");

            // The key arrives with line breaks written as the two characters backslash and n; this
            // turns them back into real newlines so the PEM reader can find the header and footer
            // lines. A missing key attribute throws NullPointerException here, before the blank
            // check below runs.
            this.serviceAccountPrivateKey = attributesMap.get("service_account_private_key").replaceAll("\\\\n", "\n");

            this.accessControlListJSON = attributesMap.get("access_control_list_json");

            // service account id is mandatory
            if (StringUtils.isBlank(this.serviceAccountID))
            {
                throw new BaseTeamsException("message.error.content.Google.cloud.storage.config.error",
                        "ServiceAccountId is not configured for Google Cloud Storage");
            }


            // service account private key id is mandatory
            if (StringUtils.isBlank(this.serviceAccountPrivateKeyId))
            {
                throw new BaseTeamsException("message.error.content.Google.cloud.storage.config.error",
                        "ServiceAccountPrivateKeyId is not configured for Google Cloud Storage");
            }

            // bucket name is mandatory
            if (StringUtils.isBlank(this.bucketName))
            {
                throw new BaseTeamsException("message.error.content.Google.cloud.storage.config.error",
                        "bucketName is not configured for Google Cloud Storage");
            }

            // if the storage class is not specified use multi_regional as
            // default
            if (StringUtils.isBlank(this.storageClass))
            {
                log.debug("Storage Class is not configured for Google Cloud Storage, using the default storage class : multi_regional");
                this.storageClass = "multi_regional";
            }

            // service account private key is mandatory
            if (StringUtils.isBlank(this.serviceAccountPrivateKey))
            {
                throw new BaseTeamsException("message.error.content.Google.cloud.storage.config.error",
                        "PrivateKey is not configured for Google Cloud Storage");
            }

            // if access control list is not configured then it is treated as a
            // bucket/object that has uniform bucket level access enabled, in this
            // case a list with a single empty object access control is set
            if (StringUtils.isBlank(this.accessControlListJSON))
            {
                log.debug("AccessControlList is not configured for Google Cloud Storage");
                this.objectAccessControlList = new ArrayList<>();
                this.objectAccessControlList.add(new ObjectAccessControl());
            }

            // Runs before the ACL is parsed, so a bad key fails initialization even when the ACL
            // JSON is also bad.
            generatePrivateKey(this.serviceAccountPrivateKey);

            // When this branch is skipped, the list holding one empty ObjectAccessControl set
            // above is used for every stored object.
            if (StringUtils.isNotBlank(this.accessControlListJSON))
            {
                generateObjectAccessControlList(this.accessControlListJSON);
            }

        }

        log.trace("serviceAccountID = " + this.serviceAccountID + " serviceAccounPrivateKeyId = "
                + this.serviceAccountPrivateKeyId + " bucketName = " + this.bucketName + "storageClass = "
                + this.storageClass + " accessControlListJSON =" + this.accessControlListJSON);
        log.trace("<<<Initialize");
    }


    /**
     * The caller owns the returned stream and must close it. It is not a temp file, so nothing is
     * deleted afterwards.
     */
    @Override
    public ContentData readContent(final ContentInfo contentToRead, final ContentDataRequest request,
            final ContentDataSource requestedFormat, final ServerPluginResources resources)
                    throws BaseTeamsException, IOException
    {
        log.trace(">>>readContent .");
        Storage googleStorage = getStorageClient();
        Get getObject = googleStorage.objects().get(this.bucketName, contentToRead.getContentPath());
        InputStream in = getObject.executeMediaAsInputStream();

        ContentData contentData = new ContentData();
        contentData.setInputStream(in);
        contentData.setTempFile(false);
        log.trace("<<<readContent .");
        return contentData;
    }

    @Override
    public ContentInfo renameContent(String newName, ContentInfo contentInfo, final ServerPluginResources resources)
            throws BaseTeamsException, IOException
    {
        log.trace(">>>renameContent .");
        if (log.isDebugEnabled())
        {
            log.debug("Renaming file " + contentInfo.getContentPath());
        }

        String oldRelativePath = contentInfo.getContentPath();


        // Evaluate the new file name by appending the existing asset id to the new name; if
        // the new name has an extension, the id is inserted before the extension
        String updatedName = null;
        String extension = FilenameUtils.getExtension(newName);
        if (StringUtils.isBlank(extension))
        {
            updatedName = newName + '_' + contentInfo.getId().asString();
        }
        else
        {
            updatedName = FilenameUtils.removeExtension(newName) + '_' + contentInfo.getId().asString() + '.'
                    + extension;
        }

        // Get the relative directory for each type of content.
        String relDir = getRelativeDirectoryForNewContent(contentInfo.getContentKind());

        // The path is built from the content kind alone, so renaming also moves content into the
        // directory for its current kind.
        String newRelativePath = relDir + DIR_SEPARATOR + updatedName;

        // Copy to a new location only if the new relative path is different
        // from old.
        if (!oldRelativePath.equals(newRelativePath))
        {
            // create a copy of the current object stored in google cloud storage
            // with the new name reference
            log.debug(">>> copying the object in Google Cloud Storage with new name reference :" + updatedName);

            Storage googleStorage = getStorageClient();
            StorageObject objectMetadata = new StorageObject();
            objectMetadata.setStorageClass(this.storageClass);
            objectMetadata.setAcl(this.objectAccessControlList);
            // updated metadata
            objectMetadata.setContentType(contentInfo.getMimeType());
            // Copy comes before delete, so a failure between them leaves both objects in place and
            // never neither. Storage class, ACL and content type are replaced with the configured
            // values.
            googleStorage.objects()
            .copy(this.bucketName, oldRelativePath, this.bucketName, newRelativePath, objectMetadata)
            .execute();
            log.debug("<<< copying the object in Google Cloud Storage with new name reference :" + updatedName);

            // delete the old object with old reference
            googleStorage.objects().delete(this.bucketName, oldRelativePath).execute();
            log.trace("deleting the object in Google Cloud Storage with file reference :" + oldRelativePath);
        }

        contentInfo.setContentPath(newRelativePath);
        contentInfo.setName(newName);

        log.trace("<<<renameContent .");
        return contentInfo;
    }

    @Override
    public ContentInfo storeContent(final ContentInfo sourceInfo, final ContentDataRequest request,
            final ServerPluginResources resources) throws BaseTeamsException, IOException
    {
        log.trace(">>>StoreContent.");
        if (log.isDebugEnabled())
        {
            log.debug("Storing content for ContentInfo [" + sourceInfo + "].");
        }
        ContentData contentData = sourceInfo.getContentData();

        // Get the relative directory for each type of content.
        String relDir = getRelativeDirectoryForNewContent(sourceInfo.getContentKind());

        // Generate file name and append it to the root repository directory.
        String fileName = generateFileName(sourceInfo);
        String key = relDir + DIR_SEPARATOR + fileName;


        // Create input stream from content, either file, byte[] or input
        // stream itself.
        InputStream in = getInputStream(contentData);
        // An input stream source can be read only once, so its bytes are kept for the upload.
        byte[] streamBytes = null;
        if (contentData.getDataSource() == ContentDataSource.INPUTSTREAM && in != null)
        {
            try
            {
                streamBytes = IOUtils.toByteArray(in);
            }
            finally
            {
                IOUtils.closeQuietly(in);
            }
            in = new ByteArrayInputStream(streamBytes);
        }

        try
        {
            // Set resolution in source content info for possible image content. To evaluate resolution we read the image bytes,
            // this means that it should be called before using it for image width/height. Image content does not contain width
            // and height in the metadata object.

            sourceInfo.setContentPath(key);
            // This consumes the stream, which is why a new stream is opened for the upload.
            setResolution(in, sourceInfo);
            // Evaluate content length.
            long contentSize = getContentSize(contentData);
            if (contentSize != -1)
            {
                log.trace("Evaluated content size:" + contentSize);
                sourceInfo.setContentSize(contentSize);
            }
        }
        finally
        {
            // Close input stream used to evaluate image resolution.
            if (in != null)
            {
                IOUtils.closeQuietly(in);
            }
        }

        // Open a fresh input stream, as the previous one was consumed and closed.
        // Uploading the file to Google Cloud Storage
        try
        {
            in = streamBytes != null ? new ByteArrayInputStream(streamBytes) : getInputStream(contentData);
            // do the upload
            log.debug(">>Uploading the content to Google Cloud Storage with name:" + fileName);
            InputStreamContent contentStream = new InputStreamContent(sourceInfo.getMimeType(), in);
            // The upload length must match the bytes sent. A size left unset by the caller reaches
            // the request unchanged.
            contentStream.setLength(sourceInfo.getContentSize());

            StorageObject objectMetadata = new StorageObject();
            objectMetadata.setName(key);
            objectMetadata.setStorageClass(this.storageClass);
            objectMetadata.setAcl(this.objectAccessControlList);
            Storage googleStorage = getStorageClient();
            Insert request1 = googleStorage.objects().insert(this.bucketName, objectMetadata, contentStream);
            request1.execute();
            log.debug(">>Uploading the content to Google Cloud Storage with name:" + fileName);
        }
        catch (Exception e)
        {
            // This wrapper also catches IOException, so upload failures surface as
            // BaseTeamsException.
            throw new BaseTeamsException("message.error.content.Google.cloud.storage.unknown.error", e.getMessage(), e);
        }
        log.trace("<<<StoreContent .");
        return sourceInfo;
    }

    @Override
    public ContentDataSource getPreferredStorageDataSource(final ContentDataSource suggestedSource)
    {
        // We only support creating content either from byte[], InputStream or File
        ContentDataSource result = null;
        // Any other suggested source, including null, is replaced with INPUTSTREAM, which
        // getInputStream can read.
        if (suggestedSource == ContentDataSource.BYTE_ARRAY || suggestedSource == ContentDataSource.INPUTSTREAM
                || suggestedSource == ContentDataSource.FILE)
        {
            result = suggestedSource;
        }
        else
        {
            result = ContentDataSource.INPUTSTREAM;
        }

        return result;
    }

    @Override
    public void deleteContent(final ContentInfo ref, final ContentDataRequest request, final ServerPluginResources resources)
            throws BaseTeamsException, IOException
    {
        log.trace(">>>DeleteContent .");
        String key = ref.getContentPath();
        try
        {
            log.debug(">>Deleting file from Google Cloud Storage with reference:" + ref.getName());
            Storage googleStorage = getStorageClient();
            // A missing object makes the service return an error, which is rethrown as
            // BaseTeamsException.
            googleStorage.objects().delete(this.bucketName, key).execute();
            log.debug(">>Deleting file from Google Cloud Storage with reference:" + ref.getName());
        }
        catch (Exception e)
        {
            throw new BaseTeamsException("message.error.content.Google.cloud.storage.unknown.error", e.getMessage(), e);
        }
        log.trace("<<<DeleteContent .");
    }

    /**
     * Creates a Google Cloud Storage client authenticated with the configured
     * service account.
     * 
     * @return the storage client.
     */
    private Storage getStorageClient() throws BaseTeamsException
    {
        log.trace(">>>getStorageClient .");
        try
        {
            // A new transport, credential and client are built on every call. No client is cached
            // between operations.
            HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            GoogleCredential credential = new GoogleCredential.Builder().setTransport(httpTransport)
                    .setJsonFactory(jsonFactory).setServiceAccountId(this.serviceAccountID)
                    .setServiceAccountPrivateKeyId(this.serviceAccountPrivateKeyId)
                    .setServiceAccountPrivateKey(this.privateKey)
                    .setServiceAccountScopes(Collections.singletonList("https://www.googleapis.com/auth/devstorage.full_control")).build();

            Storage storage = new Storage.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName("otmm").build();

            log.trace("<<<getStorageClient .");
            return storage;
        }
        catch (Exception e)
        {
            throw new BaseTeamsException("message.error.content.Google.cloud.storage.unknown.error", e.getMessage(), e);
        }
    }

    /**
     * Generates a file name based on the name and id in the reference object.
     * 
     * @param sourceReference
     *            the source reference object.
     * 
     * @return the file name based on the name and id in the reference object.
     */
    private String generateFileName(final ContentInfo sourceReference)
    {
        log.trace(">>>generateFileName .");
        // An explicit content file name is used exactly as given, with no id added.
        if (sourceReference.getContentFileName() != null)
        {
            return sourceReference.getContentFileName();
        }
        else
        {
            StringBuilder builder = new StringBuilder(100);
            String name = sourceReference.getName();
            // QuickTime names that cannot be encoded as ASCII drop the base name and use only the
            // id, for example "id.mov". Other types always keep the base name.
            if (sourceReference.getMimeType().equalsIgnoreCase("video/quicktime"))
            {
                boolean containsNonAsciiChar = true;

                CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
                if (encoder.canEncode(name))
                {
                    containsNonAsciiChar = false;
                }
                if (containsNonAsciiChar)
                {
                    builder.append(sourceReference.getId().asString());
                }
                else
                {
                    builder.append(FilenameUtils.getBaseName(name));
                    builder.append('_');
                    builder.append(sourceReference.getId().asString());
                }
            }
            else
            {
                builder.append(FilenameUtils.getBaseName(name));
                builder.append('_');
                builder.append(sourceReference.getId().asString());
            }
            String ext = FilenameUtils.getExtension(name);
            if (ext != null && ext.length() > 0)
            {
                builder.append('.').append(ext);
            }
            log.trace(">>>generateFileName .");
            return builder.toString();
        }
    }

    /**
     * Returns input stream from content data, supports either byte array, file
     * and input stream.
     * 
     * @param contentData
     *            the content data.
     * 
     * @return the input stream from content data, supports either byte array,
     *         file and input stream.
     * 
     * @throws FileNotFoundException
     *             if unable to find source file to read from.
     * @throws BaseTeamsException
     *             if the content data source is not supported.
     */
    private InputStream getInputStream(final ContentData contentData) throws FileNotFoundException, BaseTeamsException
    {
        InputStream in = null;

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
            throw new BaseTeamsException("message.error.content.unknown_type",
                    "Only storing content bytes, File and input stream are currently supported.");
        }

        return in;
    }

    /**
     * Returns content size in bytes.
     * 
     * @param contentData
     *            the content data.
     * 
     * @return the content size in bytes.
     */
    private long getContentSize(final ContentData contentData)
    {
        log.trace("Get content size from content data");
        long size = -1;
        // Only FILE and BYTE_ARRAY sources have a known size; every other source gives -1.
        if (contentData.getDataSource().equals(ContentDataSource.FILE))
        {
            size = contentData.getFile().length();
        }
        if (contentData.getDataSource().equals(ContentDataSource.BYTE_ARRAY))
        {
            size = contentData.getContentBytes().length;
        }
        return size;
    }

    /**
     * Returns the relative repository directory for the given content kind.
     * 
     * @param contentKind
     *            the content kind.
     * @return the relative directory.
     */
    private String getRelativeDirectoryForNewContent(final String contentKind)
    {
        // Unknown or null kinds fall through to the original directory.
        if ("THUMBNAIL".equals(contentKind))
        {
            // Thumb
            return THUMBNAIL_REL_DIR;
        }
        else if ("PREVIEW".equals(contentKind))
        {
            // Screen
            return PREVIEW_REL_DIR;
        }
        else if ("RENDITION".equals(contentKind))
        {
            return RENDITION_REL_DIR;
        }
        else if ("KEYFRAME".equals(contentKind))
        {
            // Keyframe
            return KEYFRAME_REL_DIR;
        }
        else if ("SUPPORTING".equals(contentKind))
        {
            // Supporting
            return SUPPORTING_REL_DIR;
        }
        else
        {
            // All other files are stored in master
            return MASTER_REL_DIR;
        }
    }


    private void generatePrivateKey(String key) throws BaseTeamsException
    {
        log.trace(">>>generatePrivateKey .");
        Reader reader = new StringReader(key);
        Section section = null;
        try
        {
            // Returns null when no PRIVATE KEY section exists. The next line then throws a
            // NullPointerException, which is caught below as a config error.
            section = PemReader.readFirstSectionAndClose(reader, "PRIVATE KEY");
            byte[] bytes = section.getBase64DecodedBytes();
            // The PEM body must be PKCS#8, not PKCS#1, and the key must be RSA.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
            KeyFactory keyFactory = SecurityUtils.getRsaKeyFactory();
            this.privateKey = keyFactory.generatePrivate(keySpec);
        }
        catch (Exception e)
        {
            // The cause is not attached, so the log does not show whether the PEM section or the
            // key spec failed.
            throw new BaseTeamsException("message.error.content.Google.cloud.storage.config.error",
                    "unable to generate the private key");
        }
        log.trace("<<<generatePrivateKey .");
    }


    private void generateObjectAccessControlList(String accessControlListJson) throws BaseTeamsException
    {
        log.trace(">>>generateObjectAccessControlList .");
        this.objectAccessControlList = new ArrayList<ObjectAccessControl>();
        try
        {
            JsonObject jsonObject = new JsonParser().parse(accessControlListJson).getAsJsonObject();
            // The JSON must be an object with an "acl" array, for example
            // {"acl":[{"entity":"allUsers","role":"READER"}]}. Any other shape throws and is
            // reported as a config error.
            JsonArray jsonArry = jsonObject.getAsJsonArray("acl");
            for (int i = 0; i < jsonArry.size(); i++)
            {
                JsonObject jobj = jsonArry.get(i).getAsJsonObject();
                // JsonElement.toString returns the value with its quotes, so the substring calls
                // below remove the first and last character. For "allUsers" with quotes this
                // yields allUsers. A missing "entity" or "role" key makes get return null, and the
                // exception becomes a config error.
                String entity = jobj.get("entity").toString();
                String role = jobj.get("role").toString();

                // strip the surrounding quotes of the JSON string values
                this.objectAccessControlList.add(
                        new ObjectAccessControl().setEntity(entity.substring(1, entity.length() - 1))
                        .setRole(role.substring(1, role.length() - 1)));
            }

        }
        catch (Exception e)
        {
            throw new BaseTeamsException("message.error.content.Google.cloud.storage.config.error",
                    "error parsing the access control list");
        }
        log.trace("<<<generateObjectAccessControlList .");
    }

    @Override
    public boolean validateConnection()
    {
        try
        {
            Storage storage = getStorageClient();
            Bucket bucket = storage.buckets().get(this.bucketName).execute();
            // The name check ignores case. A null name from the response throws, and the catch
            // turns that into false.
            if (bucket != null && bucket.getName().equalsIgnoreCase(this.bucketName))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            // The exception is not logged, so the cause of the failure is lost.
            log.error("An error occured validating the connection");
            return false;
        }
        return false;
    }
}
