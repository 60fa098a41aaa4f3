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
import com.eldanex.server.metadata.util.MetadataSqlBuilderUtil;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Storage Manager singleton that manages CRUD methods for the LookupDomain
 * object.
 */

public class MetadataFieldDomainEntityStorageManager {

	private static final Log log = LogFactory
			.getLog(MetadataFieldDomainEntityStorageManager.class);

	/**
	 * The key is prefixed with the class name, so it stays distinct from other entries in the
	 * "METADATA_INFO" region.
	 */
	public static final String DOMAINS_CACHE_KEY = MetadataFieldDomainEntityStorageManager.class
			.getName()
			+ "-" + "DOMAINS_CACHE_KEY";

	public static final String DOMAIN_VALUES_CACHE_KEY = MetadataFieldDomainEntityStorageManager.class
			.getName()
			+ "-" + "DOMAIN_VALUES_CACHE_KEY";

	/**
	 * These names must match the named queries declared in the Hibernate mappings.
	 */
	public static final String ALL_DOMAINS_NAMED_QUERY = "com.eldanex.server.metadata.entity."
			+ "MetadataFieldDomainEntityStorageManager.ALL_DOMAINS_QUERY";

	public static final String LOAD_DOMAIN_NAMED_QUERY = "com.eldanex.server.metadata.entity."
			+ "MetadataFieldDomainEntityStorageManager.LOAD_DOMAIN_QUERY";

	/**
	 * The single instance is created eagerly when the class loads. All state lives in CacheManager
	 * under the "METADATA_INFO" region, not in fields.
	 */
	private static final MetadataFieldDomainEntityStorageManager _instance = new MetadataFieldDomainEntityStorageManager();

	/**
	 * Private constructor.
	 */
	private MetadataFieldDomainEntityStorageManager() {
	}

	/**
	 * Returns the singleton instance.
	 * 
	 * @return MetadataFieldDomainEntityStorageManager
	 */
	public static final MetadataFieldDomainEntityStorageManager getInstance() {
		return _instance;
	}

	/**
	 * Returns a map containing all lookup domains, with the key of each entry
	 * being the domain ID.
	 * 
	 * @param context -
	 *            storage context
	 * @return Map
	 * @throws BaseTeamsException
	 */
	public Map<TeamsIdentifier, MetadataFieldDomainEntity> retrieveAllDomains(
			StorageContext context) throws BaseTeamsException {
		log.trace(">>retrieveAllDomains()");
		Map<TeamsIdentifier, MetadataFieldDomainEntity> domainMap = (Map) CacheManager
				.getInstance().getCachedObject("METADATA_INFO",
						DOMAINS_CACHE_KEY);
		// An empty cached map counts as a miss, so an empty domain table is queried again on every
		// call.
		if ((domainMap == null) || (domainMap.values().size() == 0)) {
			domainMap = new LinkedHashMap<TeamsIdentifier, MetadataFieldDomainEntity>();
			try {
				Session s = context.getHibernateSession();
				Query q = s.getNamedQuery(ALL_DOMAINS_NAMED_QUERY);

				boolean debug = log.isDebugEnabled();
				List<MetadataFieldDomainEntity> l = q.list();
				for (Iterator<MetadataFieldDomainEntity> iterator = l.iterator(); iterator
						.hasNext();) {
					MetadataFieldDomainEntity entity = iterator.next();
					domainMap.put(entity.getDomain().getDomainId(), entity);
					if (debug)
						log
								.debug("Loaded entity "
										+ entity.getDomain().getDomainId());
					// Domains that name an implementation class get a manager instance at load
					// time. A class that cannot be loaded or created fails the whole call, and
					// then nothing is cached.
					if (entity.getDomain().getImplementationClass() != null)
						initializeDomain(entity, context);
				}

			} catch (HibernateException he) {
				throw new BaseTeamsException(
						"message.error.metadata.cannot-load-domains",
						"Unable to load domains: " + he, he);
			}
			// The map is cached only after every domain loaded and initialized. The cached map
			// itself is returned to callers.
			CacheManager.getInstance().setCachedObject(
					"METADATA_INFO", DOMAINS_CACHE_KEY, domainMap);
		}
		log.trace("<<retrieveAllDomains()");
		return domainMap;
	}

	/**
	 * Returns a lookup domain by its valued ID.
	 * 
	 * @param id
	 *            the metadata domain identifier.
	 * @param context -
	 *            storage context
	 * @return MetadataFieldDomainEntity
	 * @throws BaseTeamsException
	 */
	public MetadataFieldDomainEntity retrieveDomainById(TeamsIdentifier id,
			StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>retrieveDomainById()");
		Map<TeamsIdentifier, MetadataFieldDomainEntity> domainMap = 
			retrieveAllDomains(context);
		MetadataFieldDomainEntity ret = domainMap
				.get(id);

		// An unknown id is reported with the METADATA invalid-lookup-domain error code instead of
		// returning null.
		if (ret == null) {
			BaseTeamsException bte = new BaseTeamsException(
					"ComponentMsg655386", "Invalid domain id: " + id);
			bte.setErrorCode(ErrorCode.METADATA.INVALID_LOOKUP_DOMAIN_ID);
			throw bte;
		}
		log.debug("<<retrieveDomainById()");
		return ret;
	}

	/**
	 * Returns a lookup domain by its valued ID.
	 * 
	 * @param id
	 *            the metadata domain identifier.
	 * @param context -
	 *            storage context
	 * @return MetadataFieldDomainEntity
	 * @throws BaseTeamsException
	 */
	public MetadataFieldDomainEntity loadDomainById(TeamsIdentifier id,
			StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>loadDomainById() id" + id);
		// This delegates to retrieveDomainById, so it is served from the cached domain map as
		// well.
		MetadataFieldDomainEntity entity = retrieveDomainById(id, context,
				session);
		log.debug("<<loadDomainById()" + id);
		return entity;
	}

	/**
	 * Returns a map containing domain values keyed on the actual value of the
	 * domain and values being the DomainValue objects.
	 * 
	 * @param domainEntity
	 *            the metadata domain entity.
	 * @param context -
	 *            storage context
	 * @return Map
	 * @throws BaseTeamsException
	 */

	public Map<Object, DomainValue> retrieveFieldValueToDomainValueMap(
			MetadataFieldDomainEntity domainEntity, StorageContext context,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>loadDomainValues()");
		Map<Object, DomainValue> valueMap = null;
		Map<TeamsIdentifier, Map<Object, DomainValue>> cachedValueMaps = (Map) CacheManager
				.getInstance().getCachedObject("METADATA_INFO",
						DOMAIN_VALUES_CACHE_KEY);
		// The per-domain value cache is registered before it is filled. Entries added later go
		// into that same registered map, so it does not need to be stored again.
		if (cachedValueMaps == null) {
			cachedValueMaps = Collections.synchronizedMap(new HashMap<TeamsIdentifier, Map<Object,DomainValue>>());
			CacheManager.getInstance().setCachedObject(
					"METADATA_INFO", DOMAIN_VALUES_CACHE_KEY,
					cachedValueMaps);

		}

		valueMap = (Map) cachedValueMaps.get(domainEntity.getDomain()
				.getDomainId());

		if (valueMap == null) {
			valueMap = loadDomainValues(domainEntity, context, session);
			// Only domains marked cacheable keep their values. All other domains are reloaded on
			// each call.
			if (domainEntity.getDomain().isCacheable())
				cachedValueMaps
						.put(domainEntity.getDomain().getDomainId(), valueMap);
		}
		log.debug("<<loadDomainValues()");
		return valueMap;

	}
	/**
	 * Returns a map holding the domain value for the given field value, keyed
	 * on that field value; the map is empty if no domain value was found.
	 * @param domainEntity
	 * @param fieldValue
	 * @param context
	 * @param session
	 * @return Map
	 * @throws BaseTeamsException
	 */
	public Map<Object, DomainValue> retrieveDomainValueForFieldValue(MetadataFieldDomainEntity domainEntity, Object fieldValue, StorageContext context, SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveDomainValueForFieldValue()");
        Map<Object,DomainValue> valueMap = new HashMap<Object, DomainValue>();        
               
        DomainValue dv= loadDomainValueByFieldId(domainEntity, fieldValue, context, session); 
        if(dv!=null)
        valueMap.put(fieldValue, dv);
        log.debug("<<retrieveDomainValueForFieldValue()");        
        return valueMap;
    }

	/**
	 * Returns a map of objects that stores the appropriate domain values for a
	 * given domain. If the domain's implementationClass is defined, it uses the
	 * implementationClass to load the associated values. Otherwise, it will use
	 * the query to load the values.
	 * 
	 * @param domainEntity
	 *            the domain entity
	 * @param context -
	 *            storage context
	 * @return Map
	 * @throws BaseTeamsException
	 */
	private Map<Object, DomainValue> loadDomainValues(
			MetadataFieldDomainEntity domainEntity, StorageContext context,
			SecuritySession session) throws BaseTeamsException {
		LookupDomain domain = domainEntity.getDomain();
		if (log.isDebugEnabled())
			log.debug("Loading values for domain " + domain.getDomainId());

		// Validations are read once per load, before the branch, even when the domain manager
		// supplies the values.
		List<DomainValueValidatorEntity> existedValidations = DomainValueValidationStorageManager
				.getInstance()
				.getAllDomainValueValidations(domain.getDomainId().asString(),
						context.getHibernateSession());

		Map<Object, DomainValue> valueMap;

		// if manager is defined, use the manager to retrieve and return the
		// map.
		if (domainEntity.getDomainManager() != null) {
			log.debug("Asking domain manager for values...");
			valueMap = domainEntity.getDomainManager()
					.retrieveFieldValueToDomainValueMap(
							new ServerPluginResources(context, session));
			if (log.isDebugEnabled())
				log.debug("Retrieved map " + valueMap);
		} else {
			Statement s = null;
			ResultSet rs = null;
			try {
				Connection c = null;
				c = context.getJDBCConnection();
				s = c.createStatement();
				if (log.isDebugEnabled())
					log.debug(new StringBuilder().append(
							"Executing SQL [").append(domain.getQuery())
							.append(']').toString());
				// only read-only lookup queries are allowed
				if (!domain.getQuery().toLowerCase().trim().startsWith("select")) {
					log.error("Look up domain query should be a read-only query. It should start with select.");
					String msg = "Look up domain query should be a read-only query. It should start with select."+"Lookup query for "+domain.getDomainId().asString()+"is not valid.";
					throw new BaseTeamsException("message.error.common.invalid-configuration",msg);
				}
				rs = s.executeQuery(domain.getQuery());
				log.debug("Query complete.");
				valueMap = new LinkedHashMap<Object, DomainValue>();

				boolean debug = log.isDebugEnabled();
				while (rs.next()) {
					Object fieldValue = null;
					// Column 1 is the field value and becomes the map key. Its Java type follows
					// the domain datatype: CHAR gives a String, INTEGER an Integer, NUMBER a
					// BigDecimal, and DATE a java.util.Date. Any other datatype aborts the whole
					// load.
					if ("CHAR".equals(domain.getDatatype())) {
						fieldValue = rs.getString(1);
					} else if ("INTEGER".equals(domain.getDatatype())) {
						fieldValue = new Integer(rs.getInt(1));
					} else if ("NUMBER".equals(domain.getDatatype())) {
						fieldValue = rs.getBigDecimal(1);
					} else if ("DATE".equals(domain.getDatatype())) {
						java.sql.Date sqlDate = rs.getDate(1);
						fieldValue = sqlDate != null ? new Date(sqlDate.getTime()) : null;
					} else {
						throw new BaseTeamsException(
								"message.error.common.invalid-configuration",
								"Domain datatype " + domain.getDatatype()
										+ " is not supported. Domain id is "
										+ domain.getDomainId());
					}

					Object value = rs.getObject(2);
					String displayValue = null;

					// Column 2 is the display value. A date-valued column is shown as, for
					// example, "05-Mar-2021". Any other column is taken as its string form.
					if (value instanceof java.util.Date) {
						// The display value happens to look like a date, so
						// format it appropriately.
						displayValue = getStringValue((java.util.Date) value,
								"dd-MMM-yyyy");
					} else {
						displayValue = rs.getString(2);
					}

					if (debug)
						log.debug("Loaded domain value with field value="
								+ fieldValue + ",display=" + displayValue
								+ ",field class="
								+ (fieldValue == null ? null : fieldValue.getClass().getName()));
					// Rows with a null field value are skipped, so they never appear in the map.
					if (fieldValue != null) {
						DomainValue dv = new DomainValue(fieldValue,
								displayValue, "", "");
						dv.setDescription(getDomainValueDescription(domain,
								fieldValue, displayValue, context));
						// Only the first validator whose value id and domain id both match is
						// applied. Its dates are formatted as MM/dd/yyyy, and a null date becomes
						// "".
						for (DomainValueValidatorEntity validator : existedValidations) {
							if (dv.getFieldValue().toString().equals(
									validator.getDomainValueId())
									&& domain.getDomainId().asString().equals(
											validator.getDomainId())) {
								dv.setActiveFrom(getStringValue(validator
										.getActiveFrom()));
								dv.setActiveTo(getStringValue(validator
										.getActiveTo()));
								break;
							}
						}
						// A LinkedHashMap keeps the query's row order. A repeated field value
						// keeps its first position, but the later row's DomainValue replaces the
						// earlier one.
						valueMap.put(dv.getFieldValue(), dv);
					}
				}
			} catch (SQLException e) {
				String msg = new StringBuilder().append("An error occurred while executing the SQL query for the domain with id ").append(domain.getDomainId()).append(". The SQL is [").append(domain.getQuery()).append("]. Please validate the SQL. Error:").append(e).toString();
				log.error(msg,e);
				throw new BaseTeamsException("message.error.common.invalid-configuration",msg,e);
			} finally {
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(s, rs);
			}
		}
		return valueMap;
	}

	/**
	 * Loads the domain value for a single field value, either through the
	 * domain manager or by restricting the domain query to that value.
	 * 
	 * @param domainEntity
	 * @param domainFieldValue
	 * @param context
	 * @param session
	 * @return DomainValue, or null if none was found
	 * @throws BaseTeamsException
	 */
	private DomainValue loadDomainValueByFieldId(
			MetadataFieldDomainEntity domainEntity, Object domainFieldValue,
			StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		LookupDomain domain = domainEntity.getDomain();
		DomainValue dv = null;
		if (log.isDebugEnabled())
			log.debug("Loading values for domain " + domain.getDomainId());

		// if manager is defined, use the manager to retrieve and return the
		// map.
		if (domainEntity.getDomainManager() != null) {
			log.debug("Asking domain manager for values...");
			dv = domainEntity.getDomainManager()
					.retrieveDomainValueForFieldValue(domainFieldValue,
							new ServerPluginResources(context, session));
			if (log.isDebugEnabled())
				log.debug("Retrieved Domain value from domain manager" + dv);
		} else {
			Statement s = null;
			ResultSet rs = null;
			String domQuery = null;
			PreparedStatement ps = null;
			try {
				Connection c = null;
				c = context.getJDBCConnection();

				if (log.isDebugEnabled())
					log.debug(new StringBuilder().append(
							"Executing SQL [").append(domain.getQuery())
							.append(']').toString());
				// only read-only lookup queries are allowed
				if (!domain.getQuery().toLowerCase().trim().startsWith("select")) {
					log.error("Look up domain query should be a read-only query. It should start with select.");
					String msg = "Look up domain query should be a read-only query. It should start with select."+"Lookup query for "+domain.getDomainId().asString()+"is not valid.";
					throw new BaseTeamsException("message.error.common.invalid-configuration",msg);
				}
				// restrict the domain query to the join column value
				domQuery = domain.getQuery();
				String lowerQuery = domQuery.toLowerCase();
				String queryCond = domain.getQueryJoinColumnName() + "=?";
				// With an existing WHERE, the join-column condition is placed first, right after
				// the keyword, and joined with "and" to the existing conditions, which are kept in
				// parentheses. The single '?' it adds is bound as parameter 1 below.
				if (lowerQuery.contains("where")) {
					int whereIdx = lowerQuery.indexOf("where");
					int condEnd = lowerQuery.indexOf("group by", whereIdx);
					if (condEnd < 0)
						condEnd = lowerQuery.indexOf("order by", whereIdx);
					if (condEnd < 0)
						condEnd = domQuery.length();
					domQuery = domQuery.substring(0, whereIdx + 6)
							+ queryCond
							+ " and ("
							+ domQuery.substring(whereIdx + 5, condEnd)
							+ ") "
							+ domQuery.substring(condEnd, domQuery.length());
				} else if (lowerQuery.contains("order by") && !lowerQuery.contains("where")) {
					// With no WHERE but an ORDER BY, a WHERE clause holding only the join-column
					// condition goes in front of the ORDER BY, so the sort still applies to the
					// filtered rows.
					domQuery = domQuery.substring(0, lowerQuery
							.indexOf("order by"))
							+ "where "
							+ queryCond
							+ domQuery.substring(
									lowerQuery.indexOf(" order by"), domQuery.length());
				} else {
					// With neither a WHERE nor an ORDER BY, the join-column condition is appended
					// at the end of the query.
					domQuery = domQuery += " where " + queryCond;
				}
				ps = c.prepareStatement(domQuery);
				// The bind type follows the domain datatype. FLOAT and NUMBER go through the
				// Number's string form into a BigDecimal, LONG uses setLong, and DATE uses setDate. Any other
				// datatype is bound as the value's string form, so a null field value fails here.
				if ("CHAR".equals(domain.getDatatype())) {
					ps.setString(1, (String) domainFieldValue);
				} else if ("INTEGER".equals(domain.getDatatype())) {
					ps.setInt(1, ((Number) domainFieldValue).intValue());
				} else if ("FLOAT".equals(domain.getDatatype())
						|| "NUMBER".equals(domain.getDatatype())) {
					ps.setBigDecimal(1, new BigDecimal(((Number) domainFieldValue)
							.toString()));
				} else if ("LONG".equals(domain.getDatatype())) {
					ps.setLong(1, ((Number) domainFieldValue).longValue());
				} else if ("DATE".equals(domain.getDatatype())) {
					ps.setDate(1, new java.sql.Date(((java.util.Date) domainFieldValue).getTime()));
				} else {
                    ps.setString(1, domainFieldValue.toString());
                }

				rs = ps.executeQuery();
				log.debug("Query complete.");

				boolean debug = log.isDebugEnabled();
				// Each returned row replaces dv, so when several rows match, the last one wins.
				// When no row matches, dv stays null and the caller gets an empty map.
				while (rs.next()) {
					Object fieldValue = null;
					if ("CHAR".equals(domain.getDatatype())) {
						fieldValue = rs.getString(1);
					} else if ("INTEGER".equals(domain.getDatatype())) {
						fieldValue = new Integer(rs.getInt(1));
					} else if ("NUMBER".equals(domain.getDatatype())) {
						fieldValue = rs.getBigDecimal(1);
					} else if ("DATE".equals(domain.getDatatype())) {
						fieldValue = new Date(rs.getDate(1).getTime());
					} else {
						throw new BaseTeamsException(
								"message.error.common.invalid-configuration",
								"Domain datatype " + domain.getDatatype()
										+ " is not supported. Domain id is "
										+ domain.getDomainId());
					}

					Object value = rs.getObject(2);
					String displayValue = null;
					if (value instanceof java.util.Date) {
						// The display value happens to look like a date, so
						// format it appropriately.
						displayValue = getStringValue((java.util.Date) value,
								"dd-MMM-yyyy");
					} else {
						displayValue = rs.getString(2);
					}

					if (debug)
						log.debug("Loaded domain value with field value="
								+ fieldValue + ",display=" + displayValue
								+ ",field class="
								+ fieldValue.getClass().getName());
					// Active-from and active-to data for this single value come from the
					// validation storage manager rather than from the loop used in
					// loadDomainValues.
					dv = DomainValueValidationStorageManager
							.getInstance()
							.getExistedValidationsToApplyDomainValue(
									domain.getDomainId().asString(),
									fieldValue, displayValue,
									context.getHibernateSession());
				}
			}
			catch (SQLException e) {
				String msg = new StringBuilder().append("An error occurred while executing the SQL query for the domain with id ").append(domain.getDomainId()).append(". The SQL is [").append(domQuery).append("]. Please validate the SQL. Error:").append(e).toString();		
				log.error(msg,e);
				throw new BaseTeamsException("message.error.common.invalid-configuration",msg,e);				
			}
			finally {
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
			}
		}
		return dv;
	}

	/**
	 * gets a date object and returns a String representation of that date.
	 * returns "" if date is null
	 */
	private String getStringValue(java.util.Date date) {
		String cvs = "";
		if (date != null) {
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
			cvs = format.format(date);
		}
		return cvs;
	}

	private String getStringValue(java.util.Date date, String formatString) {
		String cvs = "";
		if (date != null) {
			SimpleDateFormat format = new SimpleDateFormat(formatString);
			cvs = format.format(date);
		}
		return cvs;
	}

	/**
	 * Initializes the given domain, using the implementationClass. The
	 * implementationClass will be instantiated and initialized with
	 * initialization attribute map.
	 * 
	 * @param domainEntity
	 *            to be initialized
	 * @param context
	 *            - storage context
	 * @throws BaseTeamsException
	 */
	private void initializeDomain(MetadataFieldDomainEntity domainEntity,
			StorageContext context) throws BaseTeamsException {
		if (log.isDebugEnabled()) {
			log.debug(">>initializeDomain()");
			log.debug("Loading class "
					+ domainEntity.getDomain().getImplementationClass());
		}
		try {
			// The implementation class needs an accessible no-argument constructor and must
			// implement MetadataDomainManager. The manager is initialized with the domain's
			// attributes before it is attached to the entity.
			MetadataDomainManager mgr = (MetadataDomainManager) (Class
					.forName(domainEntity.getDomain().getImplementationClass()))
					.newInstance();
			log.debug("Class loaded.");
			mgr.initialize(domainEntity.getDomain().getAttributes());
			log.debug("Manager initialized.");
			domainEntity.setDomainManager(mgr);
		} catch (InstantiationException e) {
			String msg = new StringBuilder().append(
					"InstantiationException for class ").append(
					domainEntity.getDomain().getImplementationClass()).append(
					':').append(e).toString();
			log.error(msg, e);
			throw new BaseTeamsException(
					"message.error.common.invalid-configuration", msg, e);
		} catch (IllegalAccessException e) {
			String msg = new StringBuilder().append(
					"IllegalAccessException for class ").append(
					domainEntity.getDomain().getImplementationClass()).append(
					':').append(e).toString();
			log.error(msg, e);
			throw new BaseTeamsException(
					"message.error.common.invalid-configuration", msg, e);
		} catch (ClassNotFoundException e) {
			String msg = new StringBuilder().append(
					"ClassNotFoundException for class ").append(
					domainEntity.getDomain().getImplementationClass()).append(
					':').append(e).toString();
			log.error(msg, e);
			throw new BaseTeamsException(
					"message.error.common.invalid-configuration", msg, e);
		}
		log.debug("<<initializeDomain()");
	}

	/**
	 * Clears the metadata from the cache.
	 */
	public void clearLocalCache() {
		log.info("::clearLocalCache()");
		CacheManager.getInstance().removeCachedObject(
				"METADATA_INFO", DOMAINS_CACHE_KEY);
		CacheManager.getInstance().removeCachedObject(
				"METADATA_INFO", DOMAIN_VALUES_CACHE_KEY);
	}

	/**
	 * Returns the DESCRIPTION column value of the domain table for the given
	 * field value, or null if the table has no DESCRIPTION column.
	 * @param domain
	 * @param fieldValue
	 * @param displayValue
	 * @param context
	 * @return the description, or null
	 */
	public String getDomainValueDescription(LookupDomain domain, Object fieldValue, String displayValue, StorageContext context)
			throws BaseTeamsException {
		String result = null;
		// The DESCRIPTION column is looked up on the domain's table first. When the column is
		// absent, no query runs and null is returned.
		boolean isDescriptionColExist = MetadataSqlBuilderUtil.containsColumn(context.getJDBCConnection(), domain
				.getQueryTableName(), "DESCRIPTION");
		if (isDescriptionColExist) {
			String query = "SELECT DESCRIPTION FROM "+domain.getQueryTableName()+" WHERE "+ domain.getQueryJoinColumnName()+" = ?";
			Connection connection = context.getJDBCConnection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
		        connection = context.getJDBCConnection();       				
				ps = connection.prepareStatement(query);
				
				// Parameter binding follows the domain datatype. The casts expect the types that
				// loadDomainValues produces for each datatype.
				if ("CHAR".equals(domain.getDatatype())) {
		            ps.setString(1, (String) fieldValue );
		        } else if ("INTEGER".equals(domain.getDatatype())) {
		            ps.setInt(1, ((Integer) fieldValue).intValue() );
		        } else if ("NUMBER".equals(domain.getDatatype())) {
		            ps.setBigDecimal(1, (BigDecimal) fieldValue);
		        } else if ("DATE".equals(domain.getDatatype())) {
		            ps.setDate(1,  new java.sql.Date(((java.util.Date)fieldValue).getTime()));
		        }
				rs = ps.executeQuery();
				// When several rows match, the last non-null description wins. Date descriptions
				// are formatted as MM/dd/yyyy.
				while (rs.next()) {
					Object value = rs.getObject(1);
					if(value!=null){
					   if (value instanceof java.util.Date) {
						result = getStringValue((java.util.Date) value);
					    } else { 
					    result= String.valueOf(value);
					  }
					}
				}	
			}catch (SQLException e) {				
					String msg = new StringBuilder().append("An error occurred while executing the SQL query for the domain description with id ").append(domain.getDomainId()).append(". The SQL is [").append(query)
					.append("]. Please validate the SQL. Error:").append(
							e).toString();
			log.error(msg,e);
			throw new BaseTeamsException("message.error.common.invalid-configuration",msg, e);
			}
			finally {
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
			}

		}
		return result;
	}

}
