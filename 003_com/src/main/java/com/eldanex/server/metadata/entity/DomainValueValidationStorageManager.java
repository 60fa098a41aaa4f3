package com.eldanex.server.metadata.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainEditPermission;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * This class is used for to apply the validations (Dates -ActiveFrom and
 * ActiveTo) for domain values.
 * 
 */
public class DomainValueValidationStorageManager {

	private static final Log log = LogFactory
			.getLog(DomainValueValidationStorageManager.class);

	/**
	 * These static caches are shared by all sessions and are filled lazily, without locking.
	 */
	private static List<DomainValueValidatorEntity> _domainValueValidatorList = null;

	private static Map<TeamsIdentifier, DomainEditPermission> _domainEditPermissionMap = null;

	private static String QUERY = "from com.eldanex.server.metadata.entity.DomainValueValidatorEntity "
			+ "where domainId =:domainId and domainValueId =:domainValueId";

	private static String QUERY_ALL_VALIDATION_FOR_DOMAIN = "from com.eldanex.server.metadata.entity.DomainValueValidatorEntity "
			+ "where domainId =:domainId";
	
	private static String QUERY_ALL_VALIDATION = "from com.eldanex.server.metadata.entity.DomainValueValidatorEntity";


	/**
	 * Enum class used for represent the the possible values of what type
	 * of domain values need to return.
	 * 
	 */
	public enum VALUES_TYPE_ENUM {
		/** Return all values */
		ALL_VALUES,
		/** Return validated values */
		VALIDATED_VALUES,
		/** Return expired values */
		EXPIRED_VALUES;
	}

	/**
	 * Default constructor
	 */
	private DomainValueValidationStorageManager() {
	}

	private static final DomainValueValidationStorageManager _instance = new DomainValueValidationStorageManager();

	/**
	 * Get instance
	 * 
	 * @return DomainValueValidationStorageManager
	 */
	public static final DomainValueValidationStorageManager getInstance() {

		return _instance;
	}


	/**
	 * Creates, updates or deletes the validation entry for all values of a domain.
	 * 
	 * @param lookupDomain
	 *            the domain whose values are stored.
	 * @param hibernateSession
	 *            the Hibernate session.
	 */
	public final void saveOrUpdateDomainValues(LookupDomain lookupDomain,
			Session hibernateSession) {
		if (lookupDomain != null) {
			log.debug(">>started saveOrUpdateDomainValues() domain id :"
					+ lookupDomain.getDomainId().asString());
			DomainValue[] domainValues = lookupDomain.getDomainValues();
			// The first pattern matches the Date.toString style with a literal GMT prefix, e.g.
			// "Mon Jan 05 10:00:00 GMT+05:30 2015". Other text falls back to the deprecated
			// Date(String) parser, and a date neither can read is logged and treated as absent.
			SimpleDateFormat format = new SimpleDateFormat(
					"EEE MMM dd HH:mm:ss 'GMT'z yyyy");
			if (domainValues != null && domainValues.length > 0)
				for (DomainValue domainValue : domainValues) {
					if (domainValue != null) {
						Date activeFrom = null;
						Date activeTo = null;
						try {
							if (isNotNull(domainValue.getActiveFrom())) {
								activeFrom = format.parse(domainValue
										.getActiveFrom());
							}
						} catch (ParseException pe) {
							try {
								activeFrom = new Date(domainValue
										.getActiveFrom());
							} catch (IllegalArgumentException iae) {
								log.error(
										"Error while parsing date for lookup domain :"
												+ lookupDomain.getDomainId()
														.asString()
												+ " Date activeFrom ::"
												+ domainValue.getActiveFrom(),
										iae);
							}
						}
						try {
							if (isNotNull(domainValue.getActiveTo())) {
								activeTo = format.parse(domainValue
										.getActiveTo());
							}
						} catch (ParseException pe) {
							try {
								activeTo = new Date(domainValue.getActiveTo());
							} catch (IllegalArgumentException iae) {
								log.error(
										"Error while parsing date for lookup domain :"
												+ lookupDomain.getDomainId()
														.asString()
												+ " Date activeTo ::"
												+ domainValue.getActiveTo(),
										iae);
							}
						}
						DomainValueValidatorEntity domainValueValidator = new DomainValueValidatorEntity(
								lookupDomain.getDomainId().asString(),
								domainValue.getFieldValue().toString(),
								activeFrom, activeTo);
						DomainValueValidatorEntity existed = isDomainValueExisted(
								domainValueValidator, hibernateSession);
						// With both dates empty or unparseable, the validator row is deleted
						// rather than stored, so a value with no window never has an entry.
						if (activeFrom == null && activeTo == null) {
							if (existed != null) {
								log.debug("Deleting DomainValueValidator for DomainId: "
										+ lookupDomain.getDomainId().asString()
										+ " FieldValue: "
										+ domainValue.getFieldValue()
										+ " ActiveFrom "
										+ activeFrom
										+ " ActiveTo " + activeTo);
								hibernateSession.delete(existed);
							}
						} else {
							try {
								if (existed != null) {
									existed.setActiveFrom(activeFrom);
									existed.setActiveTo(activeTo);
									hibernateSession.update(existed);
									log.debug("Updated DomainValueValidator for DomainId: "
															+ lookupDomain
																	.getDomainId()
																	.asString()
															+ " FieldValue: "
															+ domainValue
																	.getFieldValue()
															+ " ActiveFrom "
															+ getStringValue(activeFrom)
															+ " ActiveTo "
															+ getStringValue(activeTo));
								} else {
									hibernateSession.save(domainValueValidator);
									log.debug("Saved DomainValueValidator for DomainId: "
															+ lookupDomain
																	.getDomainId()
																	.asString()
															+ " FieldValue: "
															+ domainValue
																	.getFieldValue()
															+ " ActiveFrom "
															+ getStringValue(activeFrom)
															+ " ActiveTo "
															+ getStringValue(activeTo));
								}
							} catch (HibernateException he) {
								log.error(
										"Exception while saveOrUpdate for DomainId : "
												+ lookupDomain.getDomainId()
														.asString()
												+ " FieldValue "
												+ domainValue.getFieldValue()
														.toString(), he);
							}
						}
						// The flush runs after every value, so the lookup for the next value sees
						// rows saved or deleted for earlier values in the same session.
						hibernateSession.flush();
					}
				}
			_domainValueValidatorList = null;
		}
	}

	/**
	 * This method builds the domain values from the given table, join column
	 * and display column. The domain values are built based on the DataType of
	 * the join column in the table.
	 * 
	 * 
	 * @param tableName
	 * @param joinColumnName
	 * @param displayColumnName
	 * @param context
	 * @return List<DomainValue>
	 * @throws BaseTeamsException
	 */
	public List<DomainValue> buildDomainValuesForTableAndColumns(
			String tableName, String joinColumnName, String displayColumnName,
			StorageContext context) throws BaseTeamsException {
		List<DomainValue> domainValues = new ArrayList<DomainValue>();
		PreparedStatement st = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			String dataTypeQuery = null;
			String dataType = null;

			DatabaseMetaData metadata = context.getJDBCConnection()
					.getMetaData();
			// The three names are concatenated directly into the select statement below, so each
			// must pass the identifier check before any SQL is built.
			if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)
					|| !SQLQueryCleanser
							.isValidDatabaseObjectIdentifier(joinColumnName)
					|| !SQLQueryCleanser
							.isValidDatabaseObjectIdentifier(displayColumnName)) {
				String msg = "Invalid request made for domain value validation with tableName "
						+ tableName
						+ " joinColumnName "
						+ joinColumnName
						+ " displayColumnName " + displayColumnName;
				log.error(msg);
				throw new BaseTeamsException("message.error.common.invalid-request",msg);
			}
			// Only the first column the driver reports is read; if metadata returns nothing,
			// dataType stays null and the fallback query below looks the type up from the catalog
			// instead.
			ResultSet resultSet = metadata.getColumns(null, null, tableName.toUpperCase(), joinColumnName.toUpperCase());

			while (resultSet.next()) {
				String name = resultSet.getString("COLUMN_NAME");
				dataType = resultSet.getString("TYPE_NAME");
				log.debug(" Requested for Column name: [" + name + "]; type: ["
						+ dataType + "]; for table [" + tableName.toUpperCase()
						+ "]");
				break;
			}
			resultSet.close();

			if (dataType == null) {
				// The Oracle catalog query matches column_name exactly, while the other branch
				// uses LIKE, so a joinColumnName containing '_' or '%' can match more than one
				// column there; only the first row is taken.
				if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
					dataTypeQuery = "SELECT DATA_TYPE FROM all_tab_columns WHERE TABLE_NAME = ? and column_name= ?";
				} else {
					dataTypeQuery = "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = ?"
							+ " AND column_name LIKE ?";
				}
				st = context.getJDBCConnection().prepareStatement(
						dataTypeQuery);
				// The catalog lookup uses the names as passed, not upper-cased, so it finds a row
				// only where the catalog stores names in that same case.
				st.setString(1, tableName);
				st.setString(2, joinColumnName);

				rs = st.executeQuery();

				if (rs.next()) {
					dataType = rs.getString(1);
				}
				// The catalog result set is dropped without being closed, so that the finally
				// block closes the select result set assigned below rather than this one.
				rs = null;

			}
			String query = "select " + joinColumnName + " , "
					+ displayColumnName + " from " + tableName;
			stmt = context.getJDBCConnection().createStatement();
			rs = stmt.executeQuery(query);
			// The join column's type is fixed once for the whole table. A type outside the listed
			// names, including a null type when neither lookup found the column, aborts the build
			// on the first row.
			while (rs.next()) {
				Object fieldValue = null;
				if ("NVARCHAR".equalsIgnoreCase(dataType)
						|| "VARCHAR".equalsIgnoreCase(dataType)
						|| "NVARCHAR2".equalsIgnoreCase(dataType)
						|| "CHAR".equalsIgnoreCase(dataType)
						|| "NCHAR".equalsIgnoreCase(dataType)
						|| "VARCHAR2".equalsIgnoreCase(dataType)) {
					fieldValue = rs.getString(1);
				} else if ("NUMBER".equalsIgnoreCase(dataType)
						|| "NUMERIC".equalsIgnoreCase(dataType)) {
					fieldValue = rs.getBigDecimal(1);
				} else if ("INTEGER".equalsIgnoreCase(dataType)
						|| "INT".equalsIgnoreCase(dataType)) {
					// For INTEGER, LONG and FLOAT, a SQL NULL is read as 0 and kept as a value.
					// For strings, numbers and dates, a NULL stays null and the row is skipped
					// below.
					fieldValue = new Integer(rs.getInt(1));
				} else if ("LONG".equalsIgnoreCase(dataType)) {
					fieldValue = new Long(rs.getLong(1));
				} else if ("FLOAT".equalsIgnoreCase(dataType)) {
					fieldValue = new Float(rs.getFloat(1));
				} else if ("DATE".equalsIgnoreCase(dataType)
						|| "DATETIME".equalsIgnoreCase(dataType)
						|| "TIMESTAMP".equalsIgnoreCase(dataType)) {
					fieldValue = rs.getDate(1);
				} else {
					throw new BaseTeamsException(
							"message.error.common.invalid-configuration",
							"Data type of join column [" + joinColumnName
									+ "] in Table [" + tableName
									+ "] is not supported. Since DoaminValue Can't build.");
				}
				String displayValue = rs.getString(2);
				if (fieldValue != null) {
					DomainValue dv = new DomainValue(fieldValue, displayValue,
							"", "");
					domainValues.add(dv);
				}

			}
		} catch (SQLException sql) {
			log.error("Error while retrieving data for columns ["
					+ joinColumnName + "," + displayColumnName
					+ "] from Table [" + tableName + "]");
			return domainValues;
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(st, rs);
			JDBCUtil.closeStatementWithoutSQLException(stmt);
		}
		return domainValues;
	}

	/*
	 * Lazily builds and caches the map of domain id to domain edit permission.
	 */
	private Map<TeamsIdentifier, DomainEditPermission> getDomainEditPermissionMap(
			StorageContext context) throws BaseTeamsException {
		// The map is built once and shared by every caller for the life of the JVM. Permission
		// changes made later are not seen, and the null check is not synchronized.
		if (_domainEditPermissionMap == null) {
			_domainEditPermissionMap = new HashMap<TeamsIdentifier, DomainEditPermission>();
			List<DomainEditPermissionEntity> domainEditPermissionEntities = MetadataEntityStorageManager
					.getInstance().retrieveDomainEditPermissions(context);
			if (domainEditPermissionEntities != null
					&& domainEditPermissionEntities.size() > 0) {
				for (DomainEditPermissionEntity domainEditPermissionEntity : domainEditPermissionEntities) {
					if (domainEditPermissionEntity != null) {
						_domainEditPermissionMap
								.put(domainEditPermissionEntity.getEntityId(),
										domainEditPermissionEntity
												.getDomainEditPermission());
					}
				}
			}
		}
		return _domainEditPermissionMap;
	}

	/*
	 * Returns whether the given domain is editable, using the cached domain
	 * edit permissions. Domains without a permission entry are editable.
	 */
	public boolean isEditable(TeamsIdentifier domainId, StorageContext context)
			throws BaseTeamsException {
		{
			if (domainId != null) {
				log.debug(">>started isEditable() for domainId :" + domainId);
				Map<TeamsIdentifier, DomainEditPermission> map = getDomainEditPermissionMap(context);
				DomainEditPermission domainPermission = map.get(domainId);
				if (domainPermission != null) {
					return domainPermission.isEditable();
				}
			}else{
				return true;
			}
		}
		// A domain with no permission entry, or a null id, counts as editable.
		return true;
	}

	/**
	 * Dates are cut to day precision as MM/dd/yyyy; isDomainValueValidated parses this exact
	 * pattern back.
	 */
	private String getStringValue(Date obj) {
		String str = "";
		if (obj != null) {
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
			str = format.format(obj);
		}
		return str;
	}

	/**
	 * Returns the stored validator entity if the value exists
	 * 
	 * @param domainValueValidator
	 *            the domainValueValidator to be checked in DB
	 * @param hibernateSession
	 *            the Hibernate session.
	 */
	@SuppressWarnings("deprecation")
	public final DomainValueValidatorEntity isDomainValueExisted(
			DomainValueValidatorEntity domainValueValidator,
			Session hibernateSession) {
		// The domainId and domainValueId pair is expected to be unique; uniqueResult fails if more
		// than one row matches.
		DomainValueValidatorEntity objExisted = (DomainValueValidatorEntity) hibernateSession
				.createQuery(QUERY)
				.setParameter("domainId", domainValueValidator.getDomainId())
				.setParameter("domainValueId",
						domainValueValidator.getDomainValueId()).uniqueResult();
		if (objExisted != null) {
			return objExisted;
		}
		return null;
	}

	/**
	 * Applies the validations made already to the given domainValue for a given
	 * domain.
	 * 
	 * @param domainId
	 *            as String
	 * @param domainValue
	 *            as DomainValue
	 * @return DomainValue as DomainValue
	 */
	public final DomainValue applyExistedValidationsToDomainValue(
			String domainId, DomainValue domainValue, Session hibernateSession) {
		if (domainValue != null && domainId != null) {
			// get all domain value validations, to reduce the DB transactions
			// for each domain value presence check
			if (_domainValueValidatorList == null) {

				Criteria criteria = hibernateSession
						.createCriteria(DomainValueValidatorEntity.class);
				_domainValueValidatorList = criteria.list();
				log.debug(">>applyExistedValuesToDomainValue domainValueValidatorList size: "
						+ _domainValueValidatorList.size());
			}

			// Loop through the DB result for each given domain value
			for (DomainValueValidatorEntity objExisted : _domainValueValidatorList) {

				// Field values are matched by their toString form, the same form
				// saveOrUpdateDomainValues stores as domainValueId.
				if (objExisted.getDomainId().equals(domainId)
						&& objExisted.getDomainValueId().equals(
								domainValue.getFieldValue().toString())) {
					domainValue.setActiveFrom(getStringValue(objExisted
							.getActiveFrom()));
					domainValue.setActiveTo(getStringValue(objExisted
							.getActiveTo()));
					break;
				}
			}
			return domainValue;
		} else {
			log.debug(">>terminated applyExistedValidationsToDomainValue() as domainValues is "
					+ domainValue + " or domainId " + domainId + ".");
		}
		return null;

	}

	/**
	 * Applies the validations made already for given fieldValue and displayValue of a given domain
	 * 
	 * @param domainId
	 *            as String
	 * @param fieldValue
	 * 			 as Object
	 * @param displayValue
	 *            as String
	 * @return DomainValue as DomainValue
	 */
	public final DomainValue getExistedValidationsToApplyDomainValue(
			String domainId, Object fieldValue, String displayValue, Session hibernateSession) {
		if (fieldValue != null && domainId != null) {
			
			DomainValueValidatorEntity objExisted = (DomainValueValidatorEntity) hibernateSession
					.createQuery(QUERY)
					.setParameter("domainId", domainId)
					.setParameter("domainValueId", fieldValue.toString()).uniqueResult();
			if(objExisted != null){
				return new DomainValue(fieldValue, displayValue, getStringValue(objExisted.getActiveFrom()), getStringValue(objExisted.getActiveTo()));
			}else{
				return new DomainValue(fieldValue, displayValue, "", "");
			}
		} else {
			log.debug(">>terminated applyExistedValidationsToDomainValue() as fieldValue is "
					+ fieldValue + " or domainId " + domainId + ".");
		}
		return null;

	}

	/**
	 * Returns the domain value validator entities of the given domain, or all
	 * of them if no domain id is given
	 * 
	 * @return DomainValues as List<DomainValueValidatorEntity>
	 */
	@SuppressWarnings("unchecked")
	public final List<DomainValueValidatorEntity> getAllDomainValueValidations(String domainId, Session hibernateSession) {
		List<DomainValueValidatorEntity> list = null;
		if(domainId != null && !domainId.trim().isEmpty()){
			list = hibernateSession.createQuery(QUERY_ALL_VALIDATION_FOR_DOMAIN).setParameter("domainId", domainId).list();
		}else
			list = hibernateSession.createQuery(QUERY_ALL_VALIDATION).list();
		if (list == null) {
			list = new ArrayList<DomainValueValidatorEntity>();
		}
		log.debug("<<getAllDomainValueValidations():: domainId : " + domainId + " no of active validations found is :" + list.size());
		return list;
	}

	/**
	 * DB query to load domain from query definitions and applies the
	 * validation if configured with ActiveFrom and ActiveTo dates.
	 * 
	 * @param domain
	 *            the domain to be loaded
	 * @param hibernateSession
	 *            the Hibernate session.
	 * @param session
	 *            SecuritySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public final Map<Object, DomainValue> loadDomainValues(LookupDomain domain,Session hibernateSession, SecuritySession session) throws BaseTeamsException {
		if(domain == null) {
			log.debug(">>terminated loadDomainValues() as domain is null.");
			return null;
		}
		Statement s = null;
		ResultSet rs = null;
		Connection c = null;
		String query = null;
		try {
			c = hibernateSession.connection();
			s = c.createStatement();
			boolean debug = log.isDebugEnabled();
			if (debug)
				log.debug(new StringBuilder("Executing SQL [")
						.append(domain.getQuery()).append(']').toString());
			query = domain.getQuery();
			// Only a leading "select" is checked, ignoring case and surrounding whitespace; the
			// rest of the configured query runs unchanged.
			if(!domain.getQuery().toLowerCase().trim().startsWith("select")){
				log.error("Look up domain query should be a read-only query. It should start with select.");
				String msg="Look up domain query should be a read-only query. It should start with select."+"Lookup query for "+domain.getDomainId().asString()+"is not valid.";
				throw new BaseTeamsException("message.error.common.invalid-configuration",msg);
				
			}
			rs = s.executeQuery(query);

			Map<Object, DomainValue> valueMap = new LinkedHashMap<Object, DomainValue>();
			while (rs.next()) {
				// first column must be the field value.
				// second column will be the display. Display is optional.
				Object fieldValue = null;
				// Here NUMBER is read as a Float, unlike buildDomainValuesForTableAndColumns,
				// which uses BigDecimal. A SQL NULL reads as 0 for INTEGER and NUMBER, so only
				// CHAR rows can be skipped as null.
				if ("CHAR".equals(domain.getDatatype())) {
					fieldValue = rs.getString(1);
				} else if ("INTEGER".equals(domain.getDatatype())) {
					fieldValue = new Integer(rs.getInt(1));
				} else if ("NUMBER".equals(domain.getDatatype())) {
					fieldValue = new Float(rs.getFloat(1));
				} else {
					throw new BaseTeamsException(
							"message.error.common.invalid-configuration",
							"Domain datatype " + domain.getDatatype()
									+ " is not supported. Domain id is "
									+ domain.getDomainId());
				}
				String displayValue = rs.getString(2);
				if (debug)
					log.debug("Loaded domain value with field value="
							+ fieldValue + ",display=" + displayValue
							+ ",field class=" + (fieldValue != null ? fieldValue.getClass().getName() : null));

				if (fieldValue != null) {
					// dv is never null here, because fieldValue and the domain id are both
					// non-null. A repeated field value replaces the earlier entry but keeps its
					// first position in the LinkedHashMap.
					DomainValue dv = getExistedValidationsToApplyDomainValue(domain.getDomainId().asString(), fieldValue, displayValue, hibernateSession);
					valueMap.put(dv.getFieldValue(), dv);
				}
			}
			return valueMap;

		} catch (SQLException e) {
			String msg = new StringBuilder(
					"An error occurred while executing the SQL query for the domain with id ")
					.append(domain.getDomainId())
					.append(". The SQL is [")
					.append(domain.getQuery())
					.append("]. Please validate the SQL. Error:").append(e)
					.toString();
			log.error(msg, e);
			throw new BaseTeamsException(
					"message.error.common.invalid-configuration", msg, e);
		} finally {
			try {

				if (rs != null) {
					rs.close();
				}
				if (s != null) {
					s.close();
				}
				// This closes the connection taken from the Hibernate session.
				if (c != null) {
					c.close();
				}
			} catch (SQLException err) {
				log.error("SQLException while closing resources.", err);
			}
		}

	}

	
	/**
	 * Returns only validated DomainValue from DomainValue[]
	 * 
	 * @param domainValues
	 *            the domainValues of a domain to be validated and return them
	 * @return
	 */
	public final DomainValue[] getValidatedDomainValues(
			DomainValue[] domainValues) {
		if (domainValues == null) {
			log.debug(">>terminated getValidatedDomainValues() as domainValues is null.");
			return null;
		}
		List<DomainValue> listValues = new ArrayList<DomainValue>();
		for (DomainValue domainValue : domainValues) {
			if (isDomainValueValidated(domainValue)) {
				listValues.add(domainValue);
			}
		}
		return listValues.toArray(new DomainValue[listValues.size()]);
	}

	/**
	 * Returns only validated DomainValue from DomainValue[]
	 * 
	 * @param domainValues
	 *            the domainValues of a domain to be validated and return them
	 * @return
	 */
	public final List<DomainValue> getValidatedDomainValueList(
			DomainValue[] domainValues) {
		if (domainValues == null) {
			log.debug(">>terminated getValidatedDomainValueList() as domainValues is null.");
			return null;
		}
		List<DomainValue> listValues = new ArrayList<DomainValue>();
		for (DomainValue domainValue : domainValues) {
			if (isDomainValueValidated(domainValue)) {
				listValues.add(domainValue);
			}else{
				log.debug(">>getValidatedDomainValueList():: "+
						"domainFieldValue["+domainValue.getFieldValue()+
						"] is not validated as activeFrom["+domainValue.getActiveFrom()+
						"] and activeTo["+domainValue.getActiveTo()+"]");
			}
		}
		return listValues;
	}
	
	/**
	 * checks if the DomainValue validated with ActiveFrom and ActiveTo
	 * 
	 * @param domainValue
	 *            the DomainValue to be validated
	 * @return boolean
	 */
	public final boolean isDomainValueValidated(DomainValue domainValue) {
		if (domainValue == null) {
			log.debug(">>terminated isDomainValueValidated() as domainValue is null.");
			return false;
		}
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		Date activeFrom = null;
		Date activeTo = null;
		if (isNotNull(domainValue.getActiveFrom())) {
			try {
				activeFrom = format.parse(domainValue.getActiveFrom());
			} catch (ParseException pe) {
				log.error("Error while parsing date for domain field:"
						+ domainValue.getFieldValue() + " Date activeFrom ::"
						+ domainValue.getActiveFrom(), pe);
			}
		}
		if (isNotNull(domainValue.getActiveTo())) {
			try {
				activeTo = format.parse(domainValue.getActiveTo());
			} catch (ParseException pe) {
				log.error("Error while parsing date for domain field :"
						+ domainValue.getFieldValue() + " Date activeFrom ::"
						+ domainValue.getActiveTo(), pe);
			}
		}
		boolean validated = true;

		// The parsed dates fall at midnight, so a value whose activeTo is today is already expired
		// after midnight, and one whose activeFrom is today is active from midnight. For example,
		// activeTo 01/05/2015 makes the value invalid from 01/05/2015 00:00:00.001.
		if (activeFrom != null && activeFrom.compareTo(new Date()) > 0) {
			validated = false;
		} else if (activeTo != null && activeTo.compareTo(new Date()) < 0) {
			validated = false;
		} else if (activeFrom != null && activeTo != null
				&& activeFrom.compareTo(activeTo) >= 0) {
			// active from date is >= active to date, invalid config.
			validated = false;
		}
		return validated;
	}

	private boolean isNotNull(String obj) {
		// A blank or whitespace-only string counts as absent.
		if (obj != null && !obj.trim().equals("")) {
			return true;
		}
		return false;
	}
	
	/**
	 * This method applies the DomainValueValidatorEntities of
	 * domainId to the given domain values. If returnValuesType is ALL_VALUES, then all values are returned,
	 * otherwise the filter "VALIDATED_VALUES" or "EXPIRED_VALUES" is applied.
	 * 
	 * @param validations: To store validation entities by a domain
	 * @param domainId: for which domain, entities need to get converted
	 * @param returnValuesType : what are the set of values need to return. valid values are "VALUES_TYPE_ENUM.ALL_VALUES.name"() or 
	 * 							"VALUES_TYPE_ENUM.VALIDATED_VALUES.name"() or "VALUES_TYPE_ENUM.EXPIRED_VALUES.name"()
	 * @param domainValues: domain values to which validation dates need to be applied.
	 * @return List<DomainValue>
	 */
	public List<DomainValue> convertValidationToDomainValues(String domainId, String returnValuesType, DomainValue[] domainValues, 
			List<DomainValueValidatorEntity> validations) {
		//convert DomainValue[] to List<DomainValue> and get actual result from this list
		List<DomainValue> domainValuesList = new ArrayList<DomainValue>();
		// The array elements are changed in place, so the caller's DomainValue objects carry the
		// applied dates. A null domainValues, validations, domainId or returnValuesType throws
		// NullPointerException.
		for(DomainValue domainValue: domainValues){
			for(DomainValueValidatorEntity validator: validations){
				if(domainValue.getFieldValue().toString().equals(validator.getDomainValueId()) 
						&& domainId.equals(validator.getDomainId())){
					domainValue.setActiveFrom(getStringValue(validator.getActiveFrom()));
					domainValue.setActiveTo(getStringValue(validator.getActiveTo()));
					break;
				}
			}
			domainValuesList.add(domainValue);
		}
		// Any returnValuesType other than ALL_VALUES or EXPIRED_VALUES, including an unknown
		// string, is treated as VALIDATED_VALUES.
		if (returnValuesType.equals(VALUES_TYPE_ENUM.ALL_VALUES.name())){
			return domainValuesList;
		}
		boolean validOnly = true;
		List<DomainValue> domainValuesResult = new ArrayList<DomainValue>();
		if(returnValuesType.equals(VALUES_TYPE_ENUM.EXPIRED_VALUES.name())){
			validOnly = false;
		}
		
		for(DomainValue domainValue: domainValuesList){
			if(isDomainValueValidated(domainValue)){
				if(validOnly){
					domainValuesResult.add(domainValue);	
				}
			}else{
				if(!validOnly){
					domainValuesResult.add(domainValue);	
				}
			}
		}
		
		return domainValuesResult;
	}
	
	/**
	 * This method filters or returns DomainValue list based on what is needed 
	 * i.e:ALL,VALIDATED,EXPIRED
	 * @param returnValuesType: What set of values need to return.
	 * @param domainValues : having All configured domain values
	 * @return List<DomainValue>
	 */
	
	public List<DomainValue> filterDomainExpirationValues( String returnValuesType,DomainValue[] domainValues) {
		//convert DomainValue[] to List<DomainValue> and get actual result from this list
		List<DomainValue> domainValuesList = Arrays.asList(domainValues);
		
		if (returnValuesType.equals(VALUES_TYPE_ENUM.ALL_VALUES.name())){
			return domainValuesList;
		}
		boolean validOnly = true;
		List<DomainValue> domainValuesResult = new ArrayList<DomainValue>();
		if(returnValuesType.equals(VALUES_TYPE_ENUM.EXPIRED_VALUES.name())){
			validOnly = false;
		}
		
		for(DomainValue domainValue: domainValuesList){
			if(isDomainValueValidated(domainValue)){
				if(validOnly){
					domainValuesResult.add(domainValue);	
				}
			}else{
				if(!validOnly){
					domainValuesResult.add(domainValue);	
				}
			}
		}
		
		return domainValuesResult;
	}
}
