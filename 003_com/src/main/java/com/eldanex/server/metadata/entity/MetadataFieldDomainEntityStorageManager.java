/*
 * Loads lookup domain definitions through a Hibernate named query and keeps them, keyed by domain
 * id, in the "METADATA_INFO" cache region. Domains that name an implementation class get a
 * reflectively created MetadataDomainManager while they load. A domain's
 * field-value-to-DomainValue map comes from that manager if it has one. Otherwise it comes from
 * running the domain's own SQL over JDBC, with validity periods from
 * DomainValueValidationStorageManager applied. Value maps are cached lazily in a second cache
 * entry, and only for cacheable domains. clearLocalCache drops both entries, so the next calls
 * reload everything from storage.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.metadata.MetadataDomainManager;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Entity storage for domains.
 */
public class MetadataFieldDomainEntityStorageManager
{
    /**
     * Logging category
     */
    final private static Log       log                             = LogFactory
                                                                           .getLog(MetadataFieldDomainEntityStorageManager.class);

    /**
     * Cache key for the domain-id-to-entity map; the class-name prefix keeps it distinct from
     * other keys in the shared "METADATA_INFO" region.
     */
    public static final String     DOMAINS_CACHE_KEY               = MetadataFieldDomainEntityStorageManager.class
                                                                           .getName()
                                                                           + "-DOMAINS_CACHE_KEY";

    /**
     * Cache key for the map from domain id to that domain's field-value-to-DomainValue map.
     */
    public static final String     DOMAIN_VALUES_CACHE_KEY         = MetadataFieldDomainEntityStorageManager.class
                                                                           .getName()
                                                                           + "-DOMAIN_VALUES_CACHE_KEY";

    /**
     * Must match a Hibernate named query whose rows are MetadataFieldDomainEntity instances;
     * retrieveAllDomains casts each row to that type.
     */
    public static final String     ALL_DOMAINS_NAMED_QUERY         = "com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager.ALL_DOMAINS_QUERY";

    public static final String     LOAD_DOMAIN_NAMED_QUERY         = "com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager.LOAD_DOMAIN_QUERY";

    // Private Constructors
    private MetadataFieldDomainEntityStorageManager()
    {}

    // ****************************************************
    // ****************************************************
    /**
     * Get instance of storage manager
     * 
     * @return Singleton instance of storage manager
     */
    public static final MetadataFieldDomainEntityStorageManager getInstance()
    {
        // Returns the instance held in the static field at the end of the class, which class
        // initialization creates once.
        return _instance;
    }

    
    /**
     * Returns the cached map if it is present and non-empty, otherwise reloads every domain and
     * caches the result. Callers receive the cached instance itself, and domain managers are
     * created during this load, so this must run before a domain's values are read through its
     * manager.
     */
    @SuppressWarnings("unchecked")
    public Map<TeamsIdentifier, MetadataFieldDomainEntity> retrieveAllDomains(StorageContext context)
            throws BaseTeamsException
    {

        Map<TeamsIdentifier, MetadataFieldDomainEntity> domainMap = null;

        log.trace(">>retrieveAllDomains()");

        domainMap = (Map<TeamsIdentifier, MetadataFieldDomainEntity>) CacheManager
                .getInstance().getCachedObject("METADATA_INFO",
                        DOMAINS_CACHE_KEY);
        // An empty cached map counts as a miss. If the query yields no domains, every call runs it
        // again.
        if (domainMap == null || domainMap.values().size() == 0)
        {
            List<MetadataFieldDomainEntity> l;
            // LinkedHashMap keeps the named query's row order. A repeated domain id replaces the
            // earlier entity but keeps its first position.
            domainMap = new LinkedHashMap<TeamsIdentifier, MetadataFieldDomainEntity>();
            try
            {
                Session s = context.getHibernateSession();
                Query q = s.getNamedQuery(ALL_DOMAINS_NAMED_QUERY);
                boolean debug = log.isDebugEnabled();
                l = q.list();
                for (MetadataFieldDomainEntity entity : l)
                {
                    domainMap.put(entity.getDomain().getDomainId(), entity);
                    if (debug)
                    {
                        log.debug("Loaded entity " + entity.getDomain().getDomainId());
                    }
                    // Domains without an implementation class keep a null manager, which later
                    // sends loadDomainValues down the SQL path.
                    if (entity.getDomain().getImplementationClass() != null)
                    {
                        initializeDomain(entity, context);
                    }
                }
            }
            catch (HibernateException he)
            {
                // Nothing is cached when loading fails, so the next call retries the whole load. A
                // BaseTeamsException from initializeDomain also propagates before the cache write.
                throw new BaseTeamsException("message.error.metadata.cannot-load-domains",
                        "Unable to load domains: " + he, he);
            }
            // The map is cached only after every entity is loaded and its manager initialized. Two
            // callers that both miss will each build a map, and the later write replaces the
            // earlier one.
            CacheManager.getInstance().setCachedObject(
                    "METADATA_INFO", DOMAINS_CACHE_KEY, domainMap);

        }

        log.trace("<<retrieveAllDomains()");

        return domainMap;
    }
    
    /**
     * Looks the id up in the full domain map, loading it if needed; the security session is not
     * used. An unknown id, including null, throws with error code INVALID_LOOKUP_DOMAIN_ID instead
     * of returning null.
     */
    public MetadataFieldDomainEntity retrieveDomainById(TeamsIdentifier id, StorageContext context,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>retrieveDomainById()");

        Map<TeamsIdentifier, MetadataFieldDomainEntity> domainMap          = retrieveAllDomains(context);
        MetadataFieldDomainEntity                       ret                = null;

        ret = domainMap.get(id);
        if (ret == null)
        {
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg655386",
                    "Invalid domain id: " + id);
            bte.setErrorCode(ErrorCode.METADATA.INVALID_LOOKUP_DOMAIN_ID);
            throw bte;
        }
        log.debug("<<retrieveDomainById()");
        return ret;
    }
    
    /**
     * Loads a metadata domain and its contents based on given domain id
     * 
     * @param id TeamsIdentifier - id of the domain to be loaded
     * @param context StorageContext
     * @param session SecuritySession
     * @return MetadataFieldDomainEntity - the loaded metadata domain
     * @throws BaseTeamsException
     */
    public MetadataFieldDomainEntity loadDomainById(TeamsIdentifier id, StorageContext context,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>loadDomainById() id" + id);
        // Same result and same exception for unknown ids as retrieveDomainById.
        MetadataFieldDomainEntity entity = retrieveDomainById(id, context, session);
        log.debug("<<loadDomainById()" + id);
        return entity;
    }
    
    /**
     * Returns a domain's value map. A cached map is used when present; otherwise the map is loaded
     * and stored only if the domain is cacheable. Non-cacheable domains go back to their manager
     * or SQL on every call.
     */
    @SuppressWarnings("unchecked")
    public Map<Object, DomainValue> retrieveFieldValueToDomainValueMap(MetadataFieldDomainEntity domainEntity, StorageContext context,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>loadDomainValues()");

        Map<TeamsIdentifier, Map<Object, DomainValue>> cachedValueMaps;
        cachedValueMaps = (Map<TeamsIdentifier, Map<Object, DomainValue>>) CacheManager
                .getInstance().getCachedObject("METADATA_INFO",
                        DOMAIN_VALUES_CACHE_KEY);
        if (cachedValueMaps == null)
        {
            // The outer map sits in the shared cache and is mutated after being stored, hence the
            // synchronized wrapper. It is registered empty at once, so later puts land directly in
            // the cached instance.
            cachedValueMaps = Collections.synchronizedMap(new HashMap<TeamsIdentifier, Map<Object, DomainValue>>());
            CacheManager.getInstance().setCachedObject(
                    "METADATA_INFO", DOMAIN_VALUES_CACHE_KEY,
                    cachedValueMaps);
        }

        Map<Object, DomainValue> valueMap = cachedValueMaps.get(domainEntity.getDomain().getDomainId());
        if (valueMap == null)
        {
            // Not loaded.
            valueMap = loadDomainValues(domainEntity, context, session);
            if (domainEntity.getDomain().isCacheable())
                cachedValueMaps.put(domainEntity.getDomain().getDomainId(), valueMap);
        }

        log.debug("<<loadDomainValues()");

        return valueMap;
    }

    /**
     * Builds a fresh value map for one domain, either by delegating to the domain manager or by
     * running the domain's SQL. Validations are fetched up front for the domain id but are applied
     * only on the SQL path.
     */
    @SuppressWarnings("unchecked")
    private Map<Object, DomainValue> loadDomainValues(MetadataFieldDomainEntity domainEntity, StorageContext context,
            SecuritySession session) throws BaseTeamsException
    {
        Map<Object, DomainValue> valueMap;

        LookupDomain domain = domainEntity.getDomain();
        
        if (log.isDebugEnabled())
            log.debug("Loading values for domain " + domain.getDomainId());
        
        // get all validations
        List<DomainValueValidatorEntity> existedValidations = 
        	DomainValueValidationStorageManager.getInstance()
        		.getAllDomainValueValidations(domain.getDomainId().asString(), context.getHibernateSession());

        // The manager is set by initializeDomain during retrieveAllDomains, so the entity passed
        // in should come from that map. Values from a manager get no validity periods here.
        if (domainEntity.getDomainManager() != null)
        {
            // Use the domain manager.
            log.debug("Asking domain manager for values...");
            valueMap = domainEntity.getDomainManager().retrieveFieldValueToDomainValueMap(
                    new ServerPluginResources(context, session));
            if (log.isDebugEnabled())
                log.debug("Retrieved map " + valueMap);
        }
        else
        {
            Statement s = null;
            ResultSet rs = null;
            try
            {
                // Only the statement and result set are closed in the finally block; the
                // connection is left open.
                Connection c = context.getJDBCConnection();
                s = c.createStatement();

                if (log.isDebugEnabled())
                    log.debug(new StringBuilder("Executing SQL [").append(domain.getQuery()).append(
                            ']').toString());
                // Rejects queries that do not start with "select" after trimming and lowercasing.
                // For example, "  SELECT code, name FROM t" passes, while "update t ..." throws
                // before execution. The finally block still closes the statement already created.
                if (!domain.getQuery().toLowerCase().trim().startsWith("select")) {
                    log.error("Look up domain query should be a read-only query. It should start with select.");
                    String msg = "Look up domain query should be a read-only query. It should start with select." + 
                    			"Lookup query for " +domain.getDomainId().asString()+ "is not valid.";
                    throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
                }

                rs = s.executeQuery(domain.getQuery());

                log.debug("Query complete.");

                // Insertion order follows the result rows, so an ORDER BY in the domain query
                // decides the map's iteration order.
                valueMap = new LinkedHashMap<Object, DomainValue>();

                Object fieldValue;
                String displayValue;
                DomainValue dv;
                boolean debug = log.isDebugEnabled();
                while (rs.next())
                {
                    fieldValue = null;

                    // Column 1 is read according to the domain datatype. For INTEGER, getInt
                    // returns 0 for SQL NULL, so such a row is kept with key 0. For CHAR, NUMBER
                    // and DATE, a NULL gives null and the row is skipped below.
                    if ("CHAR".equals(domain.getDatatype()))
                    {
                        fieldValue = rs.getString(1);
                    }
                    else if ("INTEGER".equals(domain.getDatatype()))
                    {

                        fieldValue = new Integer(rs.getInt(1));
                    }
                    else if ("NUMBER".equals(domain.getDatatype()))
                    {
                        fieldValue = rs.getBigDecimal(1);
                    }
                    else if ("DATE".equals(domain.getDatatype()))
                    {
                        java.sql.Date sqlDate = rs.getDate(1);
                        // Converts to java.util.Date so DATE keys are plain Date objects, not
                        // java.sql.Date.
                        fieldValue = sqlDate != null ? new Date(sqlDate.getTime()) : null;
                    }
                    else
                    {
                        // Any other datatype aborts the whole load on the first row; no partial
                        // map is returned. An empty result never reaches this check.
                        throw new BaseTeamsException("message.error.common.invalid-configuration",
                                "Domain datatype " + domain.getDatatype() + " is not supported. Domain id is "
                                        + domain.getDomainId());
                    }
                    // Column 2 is the display text and may be null; the row is still kept.
                    displayValue = rs.getString(2);

                    if (debug)
                    {
                        log.debug("Loaded domain value with field value=" + fieldValue + ",display=" + displayValue + ",field class=" + (fieldValue != null ? fieldValue.getClass().getName() : null));
                    }

                    // Rows whose key read as null are dropped.
                    if (fieldValue != null)
                    {
                        dv = new DomainValue(fieldValue, displayValue, "", "");
                        
                        // apply the validity period of the matching validation, if any
                        for (DomainValueValidatorEntity validator: existedValidations) {
                        	// A validator matches when the value's toString equals its domain
                        	// value id and the domain ids agree. An INTEGER key 5 matches "5", but
                        	// a NUMBER read as BigDecimal 5.00 gives "5.00" and would not match
                        	// "5". The first match wins because of the break.
                        	if (dv.getFieldValue().toString().equals(validator.getDomainValueId()) 
                        			&& domain.getDomainId().asString().equals(validator.getDomainId())) {
                        		dv.setActiveFrom(getStringValue(validator.getActiveFrom()));
                        		dv.setActiveTo(getStringValue(validator.getActiveTo()));
                        		break;
                        	}
                        }
                        
                        // A repeated field value overwrites the earlier DomainValue but keeps its
                        // first position in the LinkedHashMap.
                        valueMap.put(dv.getFieldValue(), dv);
                    }
                }
            }
            catch (SQLException e)
            {
                // SQL failures are logged and rethrown as configuration errors that carry the
                // domain id and the query text.
                String msg = new StringBuilder(
                        "An error occurred while executing the SQL query for the domain with id ")
                        .append(domain.getDomainId()).append(". The SQL is [").append(
                                domain.getQuery()).append("]. Please validate the SQL. Error:") .append(
                                e).toString();
                log.error(msg, e);
                throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
            }
            finally
            {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(s, rs);
            }
        }
        return valueMap;
    }
    
   /**
    * get value of date as String 
    * @param date the date for validation, null of valid for all
    * @return String date value
    */
    private String getStringValue(Date date)
    {
    	// Null yields an empty string; otherwise the pattern gives a zero-padded month, day and
    	// four-digit year joined by slashes. A new SimpleDateFormat is built per call because that
    	// class is not thread-safe.
    	String str = "";
    	if (date != null){
    		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        	str = format.format(date);
    	}
    	
    	return str;
    }
    
    /**
     * Initialize the domain manager.
     * 
     * @param domainEntity
     * @param context
     * @throws BaseTeamsException
     */
    private void initializeDomain(MetadataFieldDomainEntity domainEntity, StorageContext context)
            throws BaseTeamsException
    {
        // Instantiates the named class through its public no-argument constructor and attaches it
        // to the entity. Reflection failures become invalid-configuration exceptions. A class that
        // does not implement MetadataDomainManager fails the cast with a ClassCastException, which
        // is not caught here.
        if (log.isDebugEnabled())
        {
            log.debug(">>initializeDomain()");
            log.debug("Loading class " + domainEntity.getDomain().getImplementationClass());
        }
        MetadataDomainManager mgr;
        try
        {
            mgr = (MetadataDomainManager) Class.forName(
                    domainEntity.getDomain().getImplementationClass()).newInstance();
            log.debug("Class loaded.");
            // Initialization runs before setDomainManager, so if initialize throws, the entity is
            // left without a manager instead of holding an uninitialized one.
            mgr.initialize(domainEntity.getDomain().getAttributes());
            log.debug("Manager initialized.");
            domainEntity.setDomainManager(mgr);
        }
        catch (InstantiationException e)
        {
            String msg = new StringBuilder("InstantiationException for class ").append(
                    domainEntity.getDomain().getImplementationClass()).append(':').append(e)
                    .toString();
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
        }
        catch (IllegalAccessException e)
        {
            String msg = new StringBuilder("IllegalAccessException for class ").append(
                    domainEntity.getDomain().getImplementationClass()).append(':').append(e)
                    .toString();
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
        }
        catch (ClassNotFoundException e)
        {
            String msg = new StringBuilder("ClassNotFoundException for class ").append(
                    domainEntity.getDomain().getImplementationClass()).append(':').append(e)
                    .toString();
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
        }

        log.debug("<<initializeDomain()");
    }
    
    // ****************************************************
    // ****************************************************
    /**
     * Clear the whole local cache
     */
    public void clearLocalCache()
    {
        // Removes both cache entries. The next retrieveAllDomains requeries and creates new
        // managers, and value maps reload on demand. Entities that callers already hold keep their
        // old managers.
        log.info("::clearLocalCache()");
        CacheManager.getInstance().removeCachedObject(
                "METADATA_INFO", DOMAINS_CACHE_KEY);
        CacheManager.getInstance().removeCachedObject(
                "METADATA_INFO", DOMAIN_VALUES_CACHE_KEY);
    }

    // ****************************************************
    // ****************************************************
    // Private Fields
    private static final MetadataFieldDomainEntityStorageManager _instance = new MetadataFieldDomainEntityStorageManager();
}
