/*
 * Keeps a process-wide map from report keys to rendered HTML file paths, each with the time it was
 * stored, and hands out fresh folders to render into. A key is the report name, plus "#" and a
 * digest of the sorted parameters when there are any, so callers must pass the same name and
 * parameters to generateStoragePath, setCache and getCache. getCache drops entries that have
 * outlived the configured expiry or whose file is gone, and deletes the folder of an expired one;
 * setCache stores a path only when getCache finds nothing. A read-write lock guards the map, each
 * lock held only around a single map access.
 */
package com.eldanex.server.report.util;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum BirtReportCache {
    
    /**
     * The single enum constant makes the cache one shared instance; its settings are read when the
     * enum is first initialised, so later setting changes are not seen by it.
     */
    INSTANCE;
    
    private Log log = LogFactory.getLog(BirtReportCache.class);
    /**
     * The read lock lets concurrent lookups proceed together, while removal and insertion take the
     * write lock and exclude them.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();
    
    /**
     * Keyed by name or name#digest; entries are added only by setCache and removed only by
     * getCache.
     */
    private Map<String, TimeStampedFilePath> fileCache = new HashMap<String, TimeStampedFilePath>();
    private String baseFilePath = SystemProperty.getTeamsHome() + SystemSettingTaskHelper.getStringSystemSetting("REPORT", "CONFIG","BIRT_WORKING_FOLDER", "/data/cs/working_area/reports");
    // Expiry defaults to 30 mins if no value is configured
    private Integer cacheExpiry = SystemSettingTaskHelper.getIntSystemSetting("REPORT", "CONFIG","BIRT_REPORT_CACHE_EXPIRATION_TIME", 30)*60*1000; // Time in millisecs
        
    public String getCache(String name) throws BaseTeamsException{
        return getCache(name, null);
    }    
    
    /**
     * Returns the cached file path, or null on a miss, on expiry, or when the file no longer
     * exists; failures in hashing or lookup are wrapped in a BaseTeamsException.
     */
    public String getCache(String name, SortedMap<String, String> params) throws BaseTeamsException{
        log.trace(">>>getCache");
        boolean isCacheExpired = false;
        String paramHash = "";
        String cacheKey = null;
        String filePath = null;
        try {
            // A null or empty map gives the bare name as key, so report r1 with no params and with
            // an empty map share one entry.
            if (params!=null && !params.isEmpty()) {
                paramHash = "#" + generateHash(params);
            }
            cacheKey = name+paramHash;
            
            TimeStampedFilePath timeStampedPath = null;
            readLock.lock();
            try {
                timeStampedPath = fileCache.get(cacheKey);                
            } finally {
                readLock.unlock();
            }
            if(timeStampedPath==null) {
                log.trace("<<<getCache");
                return null;
            }

            Long timeStamp = timeStampedPath.getTimeStamp();
            isCacheExpired= isCacheExprired(timeStamp);
            // With a 30-minute setting cacheExpiry is 1,800,000 ms, so an entry stored at time t
            // is served up to t + 1,800,000 ms and treated as expired from t + 1,800,001 ms on,
            // since isCacheExprired uses a strict greater-than.
            if (isCacheExpired || !isExists(timeStampedPath.getFilePath())) {
                writeLock.lock();
                try {
                    // The removed value is taken under the write lock; if another thread removed
                    // the entry first it is null and no deletion is attempted.
                    timeStampedPath = fileCache.remove(cacheKey);
                } finally {
                    writeLock.unlock();    
                }
                // A missing file only drops the entry without touching the disk; expiry also
                // clears the render folder with its images.
                if (isCacheExpired && (timeStampedPath!=null) ) {
                    // Try deleting the entire parent cache directory
                    try {
                        filePath  = timeStampedPath.getFilePath();
                        File reportFile = new File(filePath);
                        File parentFolder = reportFile.getParentFile();
                        reportFile.delete();
                        // Files must go before the folder, because File.delete on a non-empty
                        // directory fails; if the folder is already gone, listFiles returns null
                        // and the resulting exception is caught and logged, not thrown.
                        File[] fileList = parentFolder.listFiles();
                        for(File f : fileList) {
                            // Deleting all the images etc.
                            f.delete();
                        }
                        parentFolder.delete();
                    } catch (Exception ex) {
                        log.warn("Failed to delete cache folder"+filePath+" Exception: "+ex.getLocalizedMessage());
                    }                    
                }
                // Both expiry and a missing file end as a miss, so the caller renders afresh.
                return null;
            } else {
                filePath  = timeStampedPath.getFilePath();
            }
        } catch (Exception ex) {
               throw new BaseTeamsException("message.error.report.cache.hit.failed", "Error fething report from cache with key : "+cacheKey+":"+ex.getLocalizedMessage(), ex);
        }        

        log.trace("<<<getCache");
        return filePath;
    }
    
    
    public void setCache(String name, String filePath) throws BaseTeamsException {
        setCache(name, null, filePath);
    }
    
    /**
     * Stores the path under the key built from name and params, stamped with the current time;
     * when getCache still returns a valid path for that key, the existing entry is kept and the
     * new path is not stored.
     */
    public void setCache(String name, SortedMap<String, String> params, String filePath) throws BaseTeamsException{
        log.trace(">>>setCache");
        String paramHash = "";
        String cacheKey = null;
        try {
            // This lookup also evicts and cleans up an expired entry before the new one is put.
            String cachedfilePath = getCache(name, params);
            if(cachedfilePath!=null) {
                return;
            }
            if (params!=null && !params.isEmpty()) {
                paramHash = "#" + generateHash(params);
            }
            cacheKey = name+paramHash;
            TimeStampedFilePath timeStampedPath = new TimeStampedFilePath(filePath);
            writeLock.lock();            
            try {
                fileCache.put(cacheKey, timeStampedPath);
            } finally {
                writeLock.unlock();                
            }
        } catch (Exception ex) {
               throw new BaseTeamsException("message.error.report.cache.insert.failed", "Error setting cache with key : "+cacheKey+":"+ex.getLocalizedMessage(), ex);
        }
        log.trace("<<<setCache");
        
    }
    
    
    public String generateStoragePath(String name) throws BaseTeamsException {
        return generateStoragePath( name,  null);
    }
    
    /**
     * For name r1 with params {b=2, a=1} the result is base/r1#D/U, where D digests "a=1;b=2;" and
     * U is a fresh unique id; the folder itself is not created here.
     */
    public String generateStoragePath(String name, SortedMap<String, String> params) throws BaseTeamsException {
        log.trace(">>>generateStoragePath");
        String paramHash = "";
        String folderPath = null;
        try {
            if (params!=null && !params.isEmpty()) {
                paramHash = "#" + generateHash(params);
            }
            // the unique id gives each call its own folder so temp folders are not reused.
            folderPath = baseFilePath+File.separator+name+paramHash+File.separator+getUniqueId();
        } catch (Exception ex) {
               throw new BaseTeamsException("message.error.report.cache.insert.failed", "Error generating storate path for report name : "+name+":"+ex.getLocalizedMessage(), ex);
        }
        log.trace("<<<generateStoragePath");
        return folderPath;
    }
    
    /**
     * Entries are joined in the SortedMap's key order as key=value;, so the same parameters in any
     * insertion order give the same digest; a null value is written as the text null.
     */
    private String generateHash(SortedMap<String, String> params) throws TeamsDigestException {

        log.trace(">>>generateHash");
        Set<String> keySet = params.keySet();
        
        StringBuffer paramStr = new StringBuffer();
        for(String key : keySet){
            paramStr.append(key+"="+params.get(key)).append(";");   
        }
        
        log.trace(">>>generateHash");
        return Digest.makeStringDigest(paramStr.toString());    
    }
    
    /**
     * Compares milliseconds elapsed since the entry was stored with cacheExpiry, also in
     * milliseconds.
     */
    private boolean isCacheExprired(Long timeStamp) {
        return (System.currentTimeMillis() - timeStamp) > cacheExpiry;
    }
    
    private boolean isExists(String filePath) {
        return new File(filePath).exists();    
    }
    
    private String getUniqueId() throws TeamsDigestException{
        return Digest.toString(Digest.generateUniqueDigest("SHA"));
    }
    
    /**
     * Pairs a path with the time it was stored; setCache uses the one-argument constructor, which
     * stamps the current time.
     */
    private class TimeStampedFilePath {
        private Long timeStamp;
        private String filePath;
                
        public TimeStampedFilePath(String filePath) {
            this(filePath,System.currentTimeMillis());
            
        }

        public TimeStampedFilePath(String filePath, Long timeStamp) {
            super();
            this.filePath = filePath;
            this.timeStamp = timeStamp;
        }

        public Long getTimeStamp() {
            return timeStamp;
        }

        public String getFilePath() {
            return filePath;
        }

    }
    
}
