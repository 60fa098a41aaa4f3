/*
 * Stores, reads and deletes content blobs in a Centera pool through the FP library. storeContent
 * creates a clip holding one named tag, writes the blob into that tag and records the returned
 * clip id as a storage attribute. readContent uses that id to open the clip, walks the top tag's
 * children to the named tag and copies its blob into a temp file. deleteContent removes the clip
 * from the primary pool and, when replication is on, from each replica pool. Pool addresses come
 * from initialize or the setters; pools open lazily, are cached, and are dropped by initialize or
 * closePools.
 */
package com.eldanex.server.content;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ChecksumInputStreamWrapper;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Centera content manager. Stores all content in a pre-defined Centera pool. Also supports deleting content
 * from Centera replica pools.
 */
public class CenteraContentManager extends BaseContentManager {
    /**
     * Size of chunks to read in buffered streams.
     */
    private static final int BUFFER_READ_SIZE = 16384;
    private static final Log log = LogFactory.getLog(CenteraContentManager.class);

    /**
     * Name given to every clip that storeContent creates.
     */
    private static final String ASSET_CLIP_NAME = "ASSET";
    /**
     * Tag that storeContent writes the blob into and that readContent searches for, matching
     * case-insensitively.
     */
    private static final String ASSET_TAG_NAME = "ASSET_CONTENT";
    /**
     * Preference keys that initialize reads from the STORAGE/SERVER section.
     */
    private static final String CENTERA_REPLICATION_ACTIVE_NAME = "CENTERA_REPLICATION_ACTIVE";
    private static final String CENTERA_POOL_IP_ADDRESS = "CENTERA_POOL_IP_ADDRESS";
    private static final String CONTENT_TAG_NAME = "ASSET_CONTENT";
    private static final String CENTERA_REPLICA_POOL_ADDRESSES = "REPLICA_POOL_ADDRESSES";

    /**
     * Centera clip identifier/address - stored/retrieved as attribute
     */
    public static final String ATTRIBUTE_CENTERA_ID = "ATTRIBUTE_CENTERA_ID";

    /**
     * Main pool where all content goes.
     */
    private FPPool _centeraPool;

    /**
     * Flag determines whether deletes are also performed on the replica pools
     */
    private boolean _centeraReplicationActive = false;

    /**
     * Centera pool address
     */
    private String _centeraPoolAddress;
    
    /**
     * Centera replica pools. Opened from the addresses in the replica address string.
     */
    private FPPool[] _replicaPools;

    /**
     * Centera replica pool address string
     */
    private String _replicaPoolAddresses;

    /**
     * Read the specified content via the Centera library and store it in a temp file in the download directory.
     */
    @Override
    public ContentData readContent(ContentInfo ref, ContentDataRequest request, ContentData.ContentDataSource requestedFormat,
                                   ServerPluginResources resources)
            throws com.eldanex.common.exception.BaseTeamsException, IOException {

        log.trace(">>>ReadContent");

        ContentData contentData = new ContentData();

        File tempFile = getTempFile(ref.getName());
        OutputStream outStream = null;
        // Reads the clip id that storeContent recorded under this attribute.
        String clipId = ref.getStorageAttributesMap().get(ATTRIBUTE_CENTERA_ID);
        FPTag contentTag = null;
        FPClip clip = null;
        try
        {
            FPPool primaryPool = getCenteraPool();
            // Opens the existing clip in the primary pool by its id.
            clip = new FPClip(primaryPool, clipId, 1);
            FPTag topTag = clip.getTopTag();
            // The first child is fetched before the top tag is closed, because it is reached
            // through the top tag.
            FPTag firstChildTag = topTag.getFirstChild();
            topTag.Close();

            FPTag currentTag = firstChildTag;
            FPTag previousTag = null;
            // Walks the siblings and closes each tag that does not match once its sibling is in
            // hand, so only the matching tag stays open; for children [META, ASSET_CONTENT], META
            // is closed and currentTag ends on ASSET_CONTENT.
            while(currentTag != null && !ASSET_TAG_NAME.equalsIgnoreCase(currentTag.getTagName()) )
            {
                previousTag = currentTag;
                currentTag = currentTag.getSibling();
                previousTag.Close();
            }

            // The loop ends on null only when no child matched; every visited tag is already
            // closed, and the finally block still closes the clip.
            if(currentTag == null)
            {
                throw new BaseTeamsException("message.error.content.not.found",
                        "Did not find the Centera tag named [" + ASSET_TAG_NAME + "] under clip id [" + clipId + "].");
            }
            else
            {
                contentTag = currentTag;
            }

            // The file stream opens only after the tag is found, so the not-found path opens no
            // output stream.
            outStream = new BufferedOutputStream(new FileOutputStream(tempFile), BUFFER_READ_SIZE);

            // The stopwatch exists only when debug logging is on, so the timing block below
            // repeats the same check before using it.
            StopWatch watch = null;

            if (log.isDebugEnabled()) {
                watch = new StopWatch();
                watch.start();
            }

            // Streams the blob into the buffered temp file; the stream is flushed and closed here,
            // before the caller gets the file.
            contentTag.BlobRead(outStream, 0L);
            outStream.close();

			if (log.isDebugEnabled())
			{
				watch.stop();
				log.debug("Read complete in " + watch.toString());
			}

            // The returned data points at the temp file and is flagged as temporary rather than as
            // a permanent file.
            contentData.setFile(tempFile);
            contentData.setTempFile(true);
        }
        catch (FPLibraryException e)
        {
            // Only FP library errors are wrapped here; the not-found BaseTeamsException passes
            // through unchanged.
            throw new BaseTeamsException("message.error.content.centera.error",
                "Got FPLibraryException trying to access asset content.", e);
        }
        finally
        {
            // Covers failure paths where the stream was never closed; after a normal run it was
            // already closed above.
            IOUtils.closeQuietly(outStream);
            // contentTag is set only after a matching tag was found, so this null check separates
            // that case from the not-found one.
            if(contentTag != null)
            {
                try
                {
                    contentTag.Close();
                }
                catch (FPLibraryException e)
                {
                    log.warn("Unable to close content tag: " + e, e);
                }
            }
            closeClipQuietly(clip);
        }

        log.trace("<<<ReadContent");

        return contentData;
    }

    @Override
    public ContentData.ContentDataSource getPreferredStorageDataSource(ContentData.ContentDataSource suggestedSource) {
        // These are the only two sources storeContent accepts, so any other suggestion is
        // replaced.
        if(suggestedSource == ContentData.ContentDataSource.INPUTSTREAM ||
                suggestedSource == ContentData.ContentDataSource.FILE) {
            return suggestedSource;
        }

        // Any other suggestion, including null, maps to INPUTSTREAM.
        return ContentData.ContentDataSource.INPUTSTREAM;
    }

    @Override
    public ContentInfo storeContent(ContentInfo sourceReference, ContentDataRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException {
        log.trace(">>>StoreContent");

        ContentData contentData = sourceReference.getContentData();
        ContentData.ContentDataSource contentType = contentData.getDataSource();

        // Rejects other sources before any Centera call, so no clip is created for them.
        if(contentType != ContentData.ContentDataSource.INPUTSTREAM && contentType != ContentData.ContentDataSource.FILE) {
            throw new BaseTeamsException("message.error.content.unknown_type", "Unexpected content data source set to storeContent");
        }

        Object o  = null;
        // A checksum is generated only for content of kind MASTER that arrives without one.
        boolean isMasterContent = "MASTER".equals(sourceReference.getContentKind());

        FPClip assetClip = null;
        FPTag topTag = null;
        FPTag assetTag = null;

		try
        {
			FPPool primaryPool = getCenteraPool();

			// New clip in the primary pool; nothing is stored until Write is called below.
			assetClip = new FPClip(primaryPool);
			assetClip.setName(ASSET_CLIP_NAME);
			assetClip.setRetentionPeriod(0L);

			topTag = assetClip.getTopTag();
			// The single child tag that holds the blob, which is the tag readContent later looks
			// for.
			assetTag = new FPTag(topTag, ASSET_TAG_NAME);

			log.debug("Writing Centera content...");

            if(contentData.getDataSource() == ContentData.ContentDataSource.INPUTSTREAM) {
                log.debug("Content is input stream.");

                // The caller's stream is consumed here and closed in the finally block.
                o = contentData.getInputStream();
            } else if(contentData.getDataSource() == ContentData.ContentDataSource.FILE) {
                if(log.isDebugEnabled()) { log.debug("Content is file - writing " + contentData.getFile().length() + " bytes"); }
                // Opened here and closed in the finally block along with any wrapper.
                o = new FileInputStream(contentData.getFile());
            } else {
                throw new BaseTeamsException("message.error.content.unknown_type", "Unsupported content data source specified");
            }

            /* Content has no checksum - wrap stream so checksum gets generated for us */
            if(sourceReference.getContentChecksum() == null && isMasterContent) {
                log.debug("Creating checksum stream wrapper...");
                o = new ChecksumInputStreamWrapper((InputStream) o);
            }

            StopWatch watch = null;

            if (log.isDebugEnabled()) {
                watch = new StopWatch();
                watch.start();
            }

			assetTag.BlobWrite((InputStream)o, 3L);

			if (log.isDebugEnabled())
			{
				watch.stop();
				log.debug("Wrote content in " + watch.toString());
			}

			log.debug("Centera content written.");

			// The size is taken from the tag after the write, so it reflects the bytes stored
			// rather than a length the caller reported.
			long blobSize = assetTag.getBlobSize();
			// Write stores the clip and returns its id; only after this can the content be found
			// again.
			String clipId = assetClip.Write();

            if(log.isDebugEnabled()) {
                log.debug("Asset blob is size is [" + blobSize + "].");
                log.debug("Asset clip id is [" + clipId + "].");
            }

            // This attribute is how readContent and deleteContent locate the clip later.
            sourceReference.addStorageAttribute(ATTRIBUTE_CENTERA_ID, clipId);
            sourceReference.setContentSize(blobSize);

            // Set the checksum if it wasn't already set by the client
            if(sourceReference.getContentChecksum() == null && isMasterContent) {
                // The condition matches the one that wrapped the stream, so o is a
                // ChecksumInputStreamWrapper here and the cast holds.
                sourceReference.setContentChecksum(((ChecksumInputStreamWrapper) o).getChecksum());
            }
		}
		catch (FPLibraryException e)
		{
			throw new BaseTeamsException("message.error.content.centera.error",
                "Got FPLibraryException trying to store asset content.", e);
		}
		finally
		{
            // Releases resources in reverse order of creation: stream, child tag, top tag, then
            // clip.
            IOUtils.closeQuietly((InputStream)o);
            closeTagQuietly(assetTag);
            closeTagQuietly(topTag);
            closeClipQuietly(assetClip);
		}

        log.trace("<<<StoreContent");

		return sourceReference; // Already contains clip ID.
    }

    /**
     * Accepts null and logs close failures instead of throwing, so later cleanup steps still run.
     */
    private void closeTagQuietly(FPTag tag) {
        if(tag != null) {
            try
			{
				tag.Close();
			}
			catch (FPLibraryException fe)
			{
				log.warn("Unable to close tag: " + fe, fe);
			}
        }
    }

    /**
     * Same null-tolerant, log-only pattern as closeTagQuietly, applied to clips.
     */
    private void closeClipQuietly(FPClip clip) {
        if(clip != null)
		{
			try
			{
				clip.Close();
			}
			catch (FPLibraryException fe)
			{
				log.warn("Unable to close clip: " + fe, fe);
			}
		}
    }

    @Override
    public void deleteContent(ContentInfo ref, ContentDataRequest request, ServerPluginResources resources) throws BaseTeamsException, IOException {

        log.trace(">>>DeleteContent");

        String centeraId = null;

        // A null map or a missing key leaves centeraId null, which falls through to the invalid-id
        // error below.
        if(ref.getStorageAttributesMap() != null && ref.getStorageAttributesMap().containsKey(ATTRIBUTE_CENTERA_ID)) {
            centeraId = ref.getStorageAttributesMap().get(ATTRIBUTE_CENTERA_ID);
            log.debug("Centera clip id specified in the attributes map");
        }

        // An empty id is rejected the same way as a missing one.
        if(centeraId != null && centeraId.length() != 0) {
            if(log.isDebugEnabled()) { log.debug("Deleting content with centera id " + centeraId); }
            try {
                log.debug("Deleting from primary pool...");
                FPPool primaryPool = getCenteraPool();
                // The primary delete runs first; if it throws, the replica pools are not touched.
                FPClip.Delete(primaryPool, centeraId);

                // A replica error other than the tolerated code propagates and is wrapped below,
                // even though the primary copy is already gone.
                if(_centeraReplicationActive) { log.debug("Deleting from replica pools..."); deleteFromReplicaPools(centeraId); }
            } catch (FPLibraryException e) {
                log.error("Unable to delete centera clip with id " + centeraId);
                throw new BaseTeamsException("message.error.default", "Center library error", e);
            }

            if(log.isInfoEnabled()) { log.info("Successfully deleted content with centera id " + centeraId); }
        } else {
            throw new BaseTeamsException("message.error.content.invalid.centera.id", "Centera clip id failed to come from storage attributes map.");
        }

        log.trace("<<<DeleteContent");
    }

    private void deleteFromReplicaPools(String centeraId) throws BaseTeamsException, FPLibraryException {
        log.trace(">>>DeleteFromReplicaPools");

        // Opens the replica pools on first use; a bad address string raises a BaseTeamsException
        // that deleteContent passes on unwrapped.
        FPPool[] pools = getReplicaPools();

        // Pools are handled in order, and the first error that is not tolerated stops the loop,
        // leaving later replicas untouched.
        for(int i = 0; i < pools.length; i++) {
            try {
                FPClip.Delete(pools[i],centeraId);
            } catch(FPLibraryException e) {
                // -10021: the clip is not present on this replica, which is tolerated
                if(e.getErrorCode() == -10021) {
                    if(log.isInfoEnabled()) {
                        log.info("Unable to find " + centeraId + " on replicated node " + pools[i].getPoolInfo().getClusterID() + ". Unable to delete.");
                    }
                } else {
                    throw e;
                }
            }

        }

        log.trace("<<<DeleteFromReplicaPools");

    }

    private FPPool[] getReplicaPools() throws BaseTeamsException {
        log.trace(">>>GetReplicaPools");

        // Double-checked locking: the outer check skips the lock once the pools exist, and the
        // inner check keeps two threads from both opening them.
        if (_replicaPools == null)
        {
            synchronized (this)
            {
                if (_replicaPools == null)
                {
                    log.debug("Creating replica pool connections...");

                    // StringUtils.split drops empty tokens and returns null for null input; "a,,b"
                    // gives ["a","b"], while null gives null and "" gives an empty array, both
                    // rejected below.
                    String[] addresses = StringUtils.split(_replicaPoolAddresses, ',');

                    if(addresses == null || addresses.length == 0) {
                        throw new BaseTeamsException("message.error.centera",
                                "Invalid Centera Replica Pool Addresses String: " + _replicaPoolAddresses + ". Expecting a comma delimited string of pool addresses. Please verify your Tresource value");
                    }

                    FPPool[] pools = new FPPool[addresses.length];

                    for(int i=0; i<addresses.length;i++) {
                        pools[i] = openPool(addresses[i]);
                    }

					log.debug("Replica pool connections opened.");
                    // The array is stored only after every address opened, so an open failure
                    // leaves the field null and the next call retries.
                    _replicaPools = pools;
                }
            }
        }

        log.trace("<<<GetReplicaPools");

        return _replicaPools;
    }

    /**
     * Open a connection to a client FPPool
     *
     * @param address address of the pool to open
     * @return the opened pool
     * @throws BaseTeamsException if a centera error occurs
     */
    private FPPool openPool(String address) throws BaseTeamsException
    {
        log.trace(">>>OpenPool");

        if (log.isDebugEnabled())
        {
            log.debug("Opening centera pool at " + address);
        }

        FPPool pool;

        try
        {
            // Connects to the pool at the given address; a failure becomes a BaseTeamsException.
            pool = new FPPool(address);

            log.debug("Pool opened.");
        }
        catch (FPLibraryException e)
        {
            log.error("Unable to open connection to the pool with address " + address);
            throw new BaseTeamsException("message.error.default", "Center library error", e);
        }

        // Pool details are fetched only for debug output, and a failure is only warned about
        // because the pool is already open.
        if (log.isDebugEnabled())
        {
            try
            {
                FPPool.PoolInfo info = pool.getPoolInfo();
                log.debug("Opened pool with id " + info.getClusterID() + " and name " + info.getClusterName() + ". Version = " + info.getVersion());
            }
            catch (FPLibraryException e)
            {
                log.warn("Unable to retrieve pool information: " + e, e);
            }
        }

        log.trace("<<<OpenPool");

        return pool;
    }

    /**
     * Opens the primary pool on the first call and caches it; a failed open leaves the field null,
     * so the next call tries again.
     */
    private FPPool getCenteraPool() throws BaseTeamsException {

        log.trace(">>>GetCenteraPool");

        // _centeraPool is set to null when initialize() is called
        if (_centeraPool == null)
        {
            _centeraPool = openPool(_centeraPoolAddress);
        }
        log.trace("<<<GetCenteraPool");

        return _centeraPool;
    }

    /**
     * Close any open pools and reload the pool settings from the storage preferences
     *
     * @param attributesMap Map containing all underlying values
     * @param storageRoot - Not needed within Centera
     */
    @Override
    public void initialize(Map<String, String> attributesMap, String storageRoot) throws com.eldanex.common.exception.BaseTeamsException {

        log.trace(">>>Initialize");

        // Close errors are logged rather than thrown, so reinitialization continues.
        if(_centeraPool != null) {
            log.debug("Closing existing primary pool connection...");
            try {
                _centeraPool.Close();
            } catch (FPLibraryException e) {
                log.error("Unable to close centera pool: " + e, e);
            }

        }

        // Cleared so the next getCenteraPool call reopens the pool with the newly read address.
        _centeraPool = null;

        if(_replicaPools != null) {
            log.debug("Closing existing replica pool connection...");
            closeReplicaPools();
        }

        _replicaPools = null;

        // Replication turns on only for the exact, case-sensitive value "YES"; "yes" or a missing
        // preference leaves it off.
        _centeraPoolAddress = Preferences.getPreference("STORAGE", "SERVER", CENTERA_POOL_IP_ADDRESS);
        _centeraReplicationActive = "YES".equals(Preferences.getPreference("STORAGE", "SERVER", CENTERA_REPLICATION_ACTIVE_NAME));
        _replicaPoolAddresses = Preferences.getPreference("STORAGE", "SERVER", CENTERA_REPLICA_POOL_ADDRESSES);

        if(log.isDebugEnabled()) {
            log.debug("Centera pool address is " + _centeraPoolAddress);
            log.debug("Using centera replication ? " + _centeraReplicationActive);
            log.debug("Replica addresses = " + _replicaPoolAddresses);
        }

        log.trace("<<<Initialize");

    }

    /**
     * Callers check that _replicaPools is non-null first; each pool is closed even if an earlier
     * close fails.
     */
    private void closeReplicaPools()
    {
        log.trace(">>>CloseReplicaPool)");
    	for(int i=0;i<_replicaPools.length;i++) {
	        try
	        {
	            _replicaPools[i].Close();
	        }
	        catch (FPLibraryException e)
	        {
	            log.error("Unable to close pool: " + e, e);
	        }
    	}

        _replicaPools = null;

        log.trace("<<<CloseReplicaPools");
    }
    
    /**
     * Sets the primary pool address
     *
     * @param centeraPoolAddress Centera Pool Address
     */
    public void setCenteraPoolAddress(String centeraPoolAddress) {
        // Because the pool is cached, a new address takes effect only if the pool is not yet open
        // or after closePools or initialize.
        _centeraPoolAddress = centeraPoolAddress;
    }

    /**
     * Enables or disables deleting from the replica pools
     *
     * @param useReplication Enables or disables replication active
     */
    public void setCenteraReplicationActive(boolean useReplication) {
        _centeraReplicationActive = useReplication;
    }

    /**
     * Sets the comma delimited replica pool addresses
     *
     * @param replicaPoolAddresses Replica addresses string
     */
    public void setReplicaPoolAddresses(String replicaPoolAddresses) {
        // Replica pools are cached too, so new addresses apply only after the cached pools are
        // cleared.
        _replicaPoolAddresses = replicaPoolAddresses;
    }

    /**
     * Like initialize, this clears _centeraPool after closing it, so later reads or stores
     * reopen it.
     */
    public void closePools()	{

        // Unlike initialize, this keeps the current addresses and flag, so pools reopen with the
        // same settings.
        log.trace(">>closePools()");

        if(_centeraPool != null) {
            try {
                _centeraPool.Close();
            } catch (FPLibraryException e) {
                log.error("Unable to close pool: " + e, e);
            }

        }

        _centeraPool = null;

        if(_replicaPools != null) {
            closeReplicaPools();
        }

        log.trace("<<closePools()");
    }

    /** Content here cannot be renamed; always fails. */
    public ContentInfo renameContent(String newUuid, ContentInfo contentInfo, ServerPluginResources resources) throws BaseTeamsException
    {
        throw new BaseTeamsException("message.error.common.unsupported.operation", "renaming content is not allowed for this manager");
    }

    /** The connection counts as valid when the primary pool opens. */
    public boolean validateConnection() {
        try {
            // openPool either returns a pool or throws, so this reports false only when opening
            // fails.
            return getCenteraPool() != null;
        } catch (BaseTeamsException e) {
            log.error("Unable to open the Centera pool: " + e.getMessage());
            return false;
        }
    }
 }
