/*
 * Keeps per-domain-value active date windows in a Hibernate-mapped table, loads lookup domain
 * values from SQL, and filters values by whether the current time falls inside their window.
 * saveOrUpdateDomainValues inserts, updates or deletes one validator row per value and then clears
 * the static row cache. applyExistedValidationsToDomainValue refills that cache lazily. Dates are
 * written back onto values as MM/dd/yyyy strings by getStringValue, the same pattern
 * isDomainValueValidated parses, so the filter methods work on values filled by any of the apply,
 * load or convert methods. Edit permissions are cached statically on the first isEditable call,
 * and both caches are shared by every caller of the singleton.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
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
import org.hibernate.jdbc.Work;

public class DomainValueValidationStorageManager {

    private static final Log log = LogFactory.getLog(DomainValueValidationStorageManager.class);
    /**
     * Holds every validator row across all domains; null means "not loaded yet". Each saved value
     * resets it to null, so the next apply call reloads from the database.
     */
    private static List<DomainValueValidatorEntity> _domainValueValidatorList = null;
        
    //cache of domain edit permissions by domain id
    private static Map<TeamsIdentifier, DomainEditPermission> _domainEditPermissionMap = null;
    
    /**
     * The filter methods compare these names as plain strings with returnValuesType. ALL_VALUES
     * skips filtering, VALIDATED_VALUES keeps values whose window holds now, and EXPIRED_VALUES
     * keeps the rest.
     */
    public enum VALUES_TYPE_ENUM{
    	
    	ALL_VALUES,
    	VALIDATED_VALUES,
    	EXPIRED_VALUES
    	
    	
    };
    
    /**
     * Read with uniqueResult, which expects at most one row per domainId and domainValueId pair;
     * Hibernate raises an error if the query matches more than one.
     */
    private static String QUERY = "from com.eldanex.server.metadata.entity.DomainValueValidatorEntity "
        + "where domainId =:domainId and domainValueId =:domainValueId";
    private static String QUERY_ALL_VALIDATION_FOR_DOMAIN = "from com.eldanex.server.metadata.entity.DomainValueValidatorEntity "
        + "where domainId =:domainId";
    private static String QUERY_ALL_VALIDATION = "from com.eldanex.server.metadata.entity.DomainValueValidatorEntity";
   
    /**
     * Eager singleton; the static caches above are shared through it.
     */
    private static final DomainValueValidationStorageManager _instance = new DomainValueValidationStorageManager();
    
    private DomainValueValidationStorageManager() {
      
    }
    
    public static final DomainValueValidationStorageManager getInstance() {
        return _instance;
    }
    
    /**
     * This method saves DomainValue validations to persistent storage. If activeFrom and activeTo dates are blank then
     * an existing validation is deleted.
     */
    public final void saveOrUpdateDomainValues(final LookupDomain lookupDomain,final Session hibernateSession) {
        // A null domain, or a domain with no values, leaves storage and the cache untouched.
        if (lookupDomain != null) {
            log.debug(">>started saveOrUpdateDomainValues() domain id :"+lookupDomain.getDomainId().asString());
            DomainValue[] domainValues = lookupDomain.getDomainValues();
            // The pattern fits the text that Date.toString produces when the zone prints as a GMT
            // offset. Any other text drops into the deprecated Date(String) fallback below.
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'z yyyy");
           
            if (domainValues != null && domainValues.length > 0 ) {
                for (DomainValue domainValue : domainValues) 
                {
                 
                    if (domainValue != null) {
                    
                    	// Both dates start as null. If a string is blank, or fails the format and
                    	// also the Date(String) fallback, its date stays null. A value whose two
                    	// strings both fail is therefore treated as blank and its row is deleted.
                    	Date activeFrom=null;
                    	Date activeTo=null;
                    	try {
          					if(isNotNull(domainValue.getActiveFrom()))
          						activeFrom = format.parse(domainValue.getActiveFrom());
          				} catch (ParseException iae) {
          					try {
          						activeFrom = new Date(domainValue.getActiveFrom());
          					}catch(IllegalArgumentException e) {
          					  log.error("Error while parsing date for lookup domain :"+lookupDomain.getDomainId().asString()
                      			+" Date activeFrom ::"+domainValue.getActiveFrom(),e);
          					}
          				}
                        try {
                        	if(isNotNull(domainValue.getActiveTo()))
                        		activeTo = format.parse(domainValue.getActiveTo());
          				} catch (ParseException iae) {
          					try {
          						activeTo = new Date(domainValue.getActiveTo());
          					}catch(IllegalArgumentException e) {
          						log.error("Error while parsing date for lookup domain :"+lookupDomain.getDomainId().asString()
                      			+" Date activeTo ::"+domainValue.getActiveTo(),e);
          					}
          				}
                  
                        // The row key is fieldValue.toString(), so an Integer 5 and a String "5"
                        // in the same domain share one validator row.
                        DomainValueValidatorEntity domainValueValidator = new DomainValueValidatorEntity(
                            lookupDomain.getDomainId().asString(), domainValue.getFieldValue().toString(), activeFrom,
                            activeTo);
                        // The existing row is looked up first, because the branch below needs it
                        // both to delete and to choose between update and save.
                        DomainValueValidatorEntity existed = isDomainValueExisted(domainValueValidator,hibernateSession);
                        
                        // Both bounds empty means the value has no window, so any stored row is
                        // removed. One bound alone is enough to keep or create a row.
                        if (activeFrom == null && activeTo == null) {
                            //delete if it was existed
                            if (existed != null) {
                                log.debug("Deleting DomainValueValidator for DomainId: "+lookupDomain.getDomainId().asString()
                                + " FieldValue: "+domainValue.getFieldValue() 
                                + " ActiveFrom "+ activeFrom + " ActiveTo " + activeTo);
                                hibernateSession.delete(existed);
                            }
                        }
                        else {
                            // A HibernateException from update or save is logged and swallowed, so
                            // the loop continues with the next value and the flush below still
                            // runs.
                            try {
                     
                                
                                //update if it was existed
                                if (existed != null) {
                                    existed.setActiveFrom(activeFrom);
                                    existed.setActiveTo(activeTo);
                                    hibernateSession.update(existed);
                                    log.debug("Updated DomainValueValidator for DomainId: "+lookupDomain.getDomainId().asString()+ " FieldValue: "
                                        +domainValue.getFieldValue()+ " ActiveFrom " + getStringValue(activeFrom) 
                                        + " ActiveTo " + getStringValue(activeTo));
                                }
                                else {
                                	hibernateSession.save(domainValueValidator);
                                    log.debug("Saved DomainValueValidator for DomainId: "+lookupDomain.getDomainId().asString() + " FieldValue: "
                                        +domainValue.getFieldValue()+ " ActiveFrom " + getStringValue(activeFrom) 
                                        + " ActiveTo " + getStringValue(activeTo));
                                }
                            }catch(HibernateException e){
                                log.error("Exception while saveOrUpdate for DomainId : " + lookupDomain.getDomainId().asString() + " FieldValue "
                                    + domainValue.getFieldValue().toString(),e);
                          
                            }
                        }
                       
                       // Flushing each value makes the next isDomainValueExisted query see this
                       // change. Clearing the cache forces applyExistedValidationsToDomainValue to
                       // reload the changed rows.
                       hibernateSession.flush();
                       _domainValueValidatorList = null;
                     
                    }// end if
                }// end for
            }
            
            
        }

    }
        
    /**
     * This method will get all domain values from the table and columns which was provided by user
     */
    public List<DomainValue> buildDomainValuesForTableAndColumns(String tableName, String joinColumnName,
        String displayColumnName,StorageContext context)throws BaseTeamsException
        
    {
    	// Reads the join column as the field value and the display column as the display text,
    	// with the Java type chosen from the join column's SQL type. Active dates are left blank.
    	List<DomainValue> domainValues = new ArrayList<DomainValue>();
     
        String query;
        Statement stmt = null;
        ResultSet rs = null;
        PreparedStatement st = null;
    
        try
        { 
           String dataTypeQuery =null;
            String dataType = null;
            DatabaseMetaData metadata = context.getJDBCConnection().getMetaData();
           
            // The three names are concatenated into SQL further down, so each must pass the
            // identifier check first. A failure throws before any query runs.
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)
                    || !SQLQueryCleanser.isValidDatabaseObjectIdentifier(joinColumnName)
                    || !SQLQueryCleanser.isValidDatabaseObjectIdentifier(displayColumnName))
            {
                String msg = "Invalid request made for domain value validation with tableName "+tableName
                +" joinColumnName "+ joinColumnName+" displayColumnName "+ displayColumnName;
                log.error(msg);
                throw new BaseTeamsException("message.error.common.invalid-request", msg);
               
            }
            
            // Looks up the column through JDBC metadata with lower-case names, which only matches
            // where the catalog stores them that way. When nothing matches, dataType stays null
            // and the vendor catalog query below is tried with the names as given.
            ResultSet resultSet = metadata.getColumns(null, null, tableName.toLowerCase(), joinColumnName.toLowerCase());
            
            if (resultSet.next()) {
              String name = resultSet.getString("COLUMN_NAME");
              dataType = resultSet.getString("TYPE_NAME");
              log.debug(" Requested for Column name: ["+ name+"]; type: ["+dataType+"]; for table [" + tableName.toUpperCase() + "]");
            }
            resultSet.close();
          
            // The fallback depends on DatabaseConfiguration.DB_TYPE: Oracle and HANA each use
            // their own catalog view, and every other type uses INFORMATION_SCHEMA.
            if(dataType == null) { 
                 
            if(DatabaseConfiguration.DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE) { 
              dataTypeQuery ="SELECT DATA_TYPE FROM all_tab_columns WHERE TABLE_NAME = ? and column_name= ?"; 
            } 
            else if(DatabaseConfiguration.DatabaseType.HANA == DatabaseConfiguration.DB_TYPE) {
                dataTypeQuery = "SELECT DATA_TYPE_NAME FROM TABLE_COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?";
            }
            else {
              dataTypeQuery ="SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = ?"; 
              dataTypeQuery += " AND column_name LIKE ?";
              
              
            } 
            st = context.getJDBCConnection().prepareStatement(dataTypeQuery);
            
            st.setString(1, tableName);
            st.setString(2, joinColumnName);
            
            rs = st.executeQuery(); 
           
            if(rs.next()) { 
              dataType = rs.getString(1); 
              
            } 
            rs = null;
          
            }
         
            
            // Both columns come from tableName; the identifier check above is what limits this
            // concatenated text.
            query = "select " + joinColumnName + " , " + displayColumnName;
            query = query + " from " + tableName;
         
            // get database connection from storage context and create statement object
            stmt = context.getJDBCConnection().createStatement();

            // execute query to retrieve the join and display column values
            rs = stmt.executeQuery(query);
            // build domain model objects and set it as result 
            while (rs.next()) {
                
                Object fieldValue = null;
                 
                // Strings must match case-insensitively. A null or unlisted dataType throws
                // invalid-configuration on the first row, while an empty table skips the loop and
                // returns an empty list.
                if ( "NVARCHAR".equalsIgnoreCase(dataType) ||
                    "VARCHAR".equalsIgnoreCase(dataType) ||
                        "NVARCHAR2".equalsIgnoreCase(dataType) ||
                        "CHAR".equalsIgnoreCase(dataType) ||
                        "VARCHAR2".equalsIgnoreCase(dataType) ||
                        "character varying".equalsIgnoreCase(dataType)||
                        "bpchar".equalsIgnoreCase(dataType)||
                        "NCHAR".equalsIgnoreCase(dataType)) {
                    fieldValue = rs.getString(1);
                } else if("NUMBER".equalsIgnoreCase(dataType)|| "NUMERIC".equalsIgnoreCase(dataType)){
                	fieldValue = rs.getBigDecimal(1);
                } else if ("INTEGER".equalsIgnoreCase(dataType) || "INT".equalsIgnoreCase(dataType)) {
                    // getInt returns 0 for SQL NULL, so a NULL key becomes 0 rather than null. The
                    // LONG and FLOAT branches behave the same way.
                    fieldValue = new Integer(rs.getInt(1));
                } else if ("LONG".equalsIgnoreCase(dataType)) {
                    fieldValue = new Long(rs.getLong(1));
                } else if ("FLOAT".equalsIgnoreCase(dataType)) {
                    fieldValue = new Float(rs.getFloat(1));
                }else if ("DATE".equalsIgnoreCase(dataType) 
                		|| "DATETIME".equalsIgnoreCase(dataType) 
                		|| "TIMESTAMP".equalsIgnoreCase(dataType)
                		|| "timestamp without time zone".equalsIgnoreCase(dataType)) {
                	// JDBC getDate returns only the date part, so DATETIME and TIMESTAMP keys lose
                	// their time of day.
                	fieldValue = rs.getDate(1);
                }else{
                	throw new BaseTeamsException("message.error.common.invalid-configuration", 
                			"Data type of join column [" + joinColumnName 
                			+ "] in Table ["+tableName+"] is not supported. Since DoaminValue Can't build.");
                } 

              
                    String displayValue = rs.getString(2);
               
                    // The two empty strings are the active dates, so isDomainValueValidated treats
                    // these values as always valid.
                    DomainValue dv = new DomainValue(fieldValue,displayValue,"","");
                    domainValues.add(dv);
               
            }
			
	    
          
        }
        catch (SQLException sql)
        {
            // The SQLException is logged without its cause and not rethrown, so the caller gets
            // whatever rows were read before the failure, possibly none.
            log.error("Error while retrieving data for columns [" + joinColumnName + "," + displayColumnName + "]"
                + " from Table ["+tableName+"]");   
        }
        finally
        {
            // The prepared catalog statement and the current rs are closed here. The plain
            // Statement created for the main query is not passed in, so it is closed separately.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(st,rs);
            // stmt is the plain Statement for the main query; the helper call above does not
            // receive it.
            JDBCUtil.closeStatementWithoutSQLException(stmt);
        }
      
    
        return domainValues;
    }
    
    
     
    /**
     * Built on the first call and never rebuilt in this class. Null entities are skipped, and a
     * later entity with the same id replaces an earlier one.
     */
    private Map<TeamsIdentifier, DomainEditPermission> getDomainEditPermissionMap(StorageContext context) throws BaseTeamsException {
    
 
    	if(_domainEditPermissionMap== null)
    	{ 
    		_domainEditPermissionMap = new HashMap<TeamsIdentifier, DomainEditPermission>();
    		List<DomainEditPermissionEntity> domainEditPermissionEntities = MetadataEntityStorageManager.getInstance().retrieveDomainEditPermissions(context);
    		if(domainEditPermissionEntities !=null && domainEditPermissionEntities.size() > 0){
    			for (DomainEditPermissionEntity domainEditPermissionEntity : domainEditPermissionEntities) {
    				if(domainEditPermissionEntity != null){
    					_domainEditPermissionMap.put(domainEditPermissionEntity.getEntityId(), domainEditPermissionEntity.getDomainEditPermission());
    				}
    			}
    		}
    	}
   
    	return _domainEditPermissionMap;
    }
    
    
    /**
     * Only an explicit permission record can deny editing. A null id or an id with no record
     * counts as editable.
     */
    public boolean isEditable(TeamsIdentifier domainId,StorageContext context) throws BaseTeamsException {
        if (domainId != null) {
            log.debug(">>started isEditable() for domainId :"+domainId);   

            Map<TeamsIdentifier, DomainEditPermission> map = getDomainEditPermissionMap(context);   
            DomainEditPermission domainPermission = map.get(domainId);
            if(domainPermission !=null){
            	return domainPermission.isEditable();  
            }
            return true;
        }
        return true;
    }
    
    
    /**
     * Null becomes "" rather than null, which isNotNull treats as "no bound". The MM/dd/yyyy
     * pattern must stay in step with isDomainValueValidated.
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
     * Matches on the validator's domainId and domainValueId only; its active dates are ignored.
     * Returns the stored entity or null.
     */
    public final DomainValueValidatorEntity isDomainValueExisted(DomainValueValidatorEntity domainValueValidator,Session hibernateSession) {
        DomainValueValidatorEntity objExisted = (DomainValueValidatorEntity)hibernateSession.createQuery(QUERY)
            .setParameter("domainId", domainValueValidator.getDomainId())
            .setParameter("domainValueId", domainValueValidator.getDomainValueId()).uniqueResult();

        if (objExisted != null) {
            return objExisted;
        }

        return null;
    }
    
    /**
     * This method applies the cached active dates, if any, for given domain to the domain value.
     */
    public final DomainValue applyExistedValidationsToDomainValue(String domainId, DomainValue domainValue,
        Session hibernateSession) {
        // Sets the value's active dates from the cached rows and returns the same object. It
        // returns null when either argument is null.
        if (domainValue != null&&domainId!=null) {
    
            // The first call after startup or after any save loads every row for all domains.
            // Later calls scan that list in memory until saveOrUpdateDomainValues resets it.
            if (_domainValueValidatorList == null) {

                Criteria criteria = hibernateSession.createCriteria(DomainValueValidatorEntity.class);
                _domainValueValidatorList = criteria.list();
                
                log.debug(">>applyExistedValuesToDomainValue domainValueValidatorList size: "+_domainValueValidatorList.size());
 
            }
            for (DomainValueValidatorEntity objExisted : _domainValueValidatorList) {

                // The first match wins. If nothing matches, the value keeps whatever active dates
                // it already had.
                if (objExisted.getDomainId().equals(domainId)
                    && objExisted.getDomainValueId().equals(domainValue.getFieldValue().toString())) {
                    domainValue.setActiveFrom(getStringValue(objExisted.getActiveFrom()));
                    domainValue.setActiveTo(getStringValue(objExisted.getActiveTo()));
                    break;
                }

            }

            return domainValue;
        }
        else {
            log.debug(">>terminated applyExistedValidationsToDomainValue() as domainValues is "+domainValue+" or domainId "+domainId+".");
            return null;
        }
    }
    
    
	 /**
	  * Unlike applyExistedValidationsToDomainValue, this runs QUERY on every call and ignores the
	  * cache. It returns a new DomainValue with blank dates when no row exists.
	  */
	 public final DomainValue getExistedValidationsToApplyDomainValue(String domainId, Object fieldValue,String displayValue,
		        Session hibernateSession) {
	        if (fieldValue != null&&domainId!=null) {
	            DomainValueValidatorEntity objExisted = (DomainValueValidatorEntity)hibernateSession.createQuery(QUERY)
	                .setParameter("domainId", domainId)
	                .setParameter("domainValueId", fieldValue.toString()).uniqueResult();

	            if (objExisted != null) {
	                return new DomainValue(fieldValue,
	                		  displayValue, getStringValue(objExisted.getActiveFrom()), getStringValue(objExisted.getActiveTo()));
	            }

	            return new DomainValue(fieldValue,displayValue, "","");     
	        }
	        else {
	            log.debug(">>terminated applyExistedValidationsToDomainValue() as fieldValue is "+fieldValue+" or domainId "+domainId+".");
	            return null;
	        }
	    }    
	    
    
    /**
     * A null or blank domainId returns the validations of every domain. A null result from
     * Hibernate becomes an empty list, so callers can iterate without checking.
     */
    public final List<DomainValueValidatorEntity> getAllDomainValueValidations(String domainId,Session hibernateSession) {
        List<DomainValueValidatorEntity> list = null;
        if(domainId!=null&&!domainId.trim().isEmpty()){
        list= hibernateSession.createQuery(QUERY_ALL_VALIDATION_FOR_DOMAIN)
        .setParameter("domainId", domainId)
        .list();
        }else{
        	list= hibernateSession.createQuery(QUERY_ALL_VALIDATION)
            .list();
        }
        if(list==null){
        	list = new ArrayList<DomainValueValidatorEntity>();
        }
        log.debug("<<getAllDomainValueValidations():: domainId : "+domainId+" no of active validations found is :"+list.size());
        
        return list;
    }
    
    /**
     * Runs the domain's own SQL and maps column 1 to the field value and column 2 to the display
     * text. Each value gets its stored active dates, and the map is keyed by field value in query
     * order. Returns null for a null domain.
     */
    public final Map<Object,DomainValue> loadDomainValues(final LookupDomain domain,Session hibernateSession,SecuritySession session) throws BaseTeamsException{

    if(domain== null){
      log.debug(">>terminated loadDomainValues() as domain is null.");
       return null;
    }
    	Map<Object,DomainValue> valueMap = new LinkedHashMap<Object,DomainValue>();
    	try
        {
    		
    	// doWork hands over the session's JDBC connection. A SQLException thrown inside reaches
    	// the outer catch as a HibernateException and is rethrown as BaseTeamsException.
    	hibernateSession.doWork(new Work() {
            public void execute(Connection c) throws SQLException {
                Statement s =null;
                ResultSet rs=null;
                String query=null;
                try {
                s = c.createStatement();
                boolean debug = log.isDebugEnabled();
                if (debug ) {
                    log.debug(new StringBuilder("Executing SQL [").append(domain.getQuery())
                    .append(']').toString());
                }
                
                query =  domain.getQuery();    
                // The only check is that the trimmed, lower-cased query begins with "select".
                // Anything else fails before it is executed.
                if(!domain.getQuery().toLowerCase().trim().startsWith("select")) {              
              
                  log.error("Look up domain query should be a read-only query. It should start with select.");
                  String msg = "Look up domain query should be a read-only query. It should start with select."
                    + "Lookup query for " + domain.getDomainId().asString() + "is not valid.";
                          
                  throw new SQLException(msg);
                }              
                rs = s.executeQuery(query);
                while (rs.next()) {
                    
                    Object fieldValue =null;
                    // These names are compared case-sensitively. NUMBER becomes a Float here,
                    // while buildDomainValuesForTableAndColumns reads NUMBER as BigDecimal.
                    if ("CHAR".equals(domain.getDatatype())) {
                        fieldValue = rs.getString(1);
                    } else if ("INTEGER".equals(domain.getDatatype())) {
                        fieldValue = new Integer(rs.getInt(1));
                    } else if ("NUMBER".equals(domain.getDatatype())) {
                        fieldValue = new Float(rs.getFloat(1));
                    } else {
                        String mesg = "Domain datatype " + domain.getDatatype()
                            + " is not supported. Domain id is " + domain.getDomainId();
                        log.error(mesg);
                        throw new HibernateException(mesg);
                    }
                    String displayValue = rs.getString(2);
                   
                    if(debug){ log.debug("Loaded domain value with field value=" + fieldValue + ",display="
                        + displayValue + ",field class=" + fieldValue.getClass().getName());
                  }
                    // Only the CHAR branch can yield null, because getInt and getFloat return 0
                    // for SQL NULL.
                    if(fieldValue!= null){
                    DomainValue dv = getExistedValidationsToApplyDomainValue(domain.getDomainId().asString(),fieldValue,displayValue,hibernateSession);
                    // A repeated field value replaces the earlier entry. LinkedHashMap keeps the
                    // first position, so the entry ends up at its first place with the last row's
                    // data.
                    valueMap.put(dv.getFieldValue(),dv); 
                    }
                    
                 
                }
                }
                catch (SQLException e) {
                  String msg = new StringBuilder(
                  "An error occurred while executing the SQL query for the domain with id ")
                  .append(domain.getDomainId()).append(". The SQL is [")
                  .append(domain.getQuery()).append("]. Please validate the SQL. Error:")
                  .append(e).toString();
                  log.error(msg, e);

                  throw e;
                } finally {
                	 // The ResultSet is closed before its Statement. A failure while closing is
                	 // only logged, so it cannot hide the outcome of the try block.
                	 try {
						if (rs != null) {
							 rs.close();
						 }
						if (s != null) {
							 s.close();
						 }
					} catch (SQLException e) {
						log.error("SQLException while closing resources.", e);
					}
                }
                
            }
        });
    	
        }catch(HibernateException he){
        	// Both the unsupported-datatype error and wrapped SQL errors end up here as
        	// invalid-configuration.
        	throw new BaseTeamsException("message.error.common.invalid-configuration", 
       			 "Error loading domain values for domain "+domain.getName(),he);
        }
    	
      return valueMap;
    }
 
	/**
	 * This method returns validated domain values only using active dates
	 * for given Domain Values.
	 */
	public final DomainValue[] getValidatedDomainValues(DomainValue[] domainValues) {

		// A null array returns null rather than an empty array.
		if (domainValues == null) {
			log.debug(">>terminated getValidatedDomainValues() as domainValues is null.");
			return null;
		}

		// Keeps input order. Null elements are dropped because isDomainValueValidated returns
		// false for them.
		List<DomainValue> listValues = new ArrayList<DomainValue>();

		for (DomainValue domainValue : domainValues) {
			if (isDomainValueValidated(domainValue)) {
				listValues.add(domainValue);
			}
		}

		return listValues.toArray(new DomainValue[listValues.size()]);
	}
    

    /**
     * Same filter as getValidatedDomainValues, but it returns a List and logs each value it
     * rejects.
     */
    public final List<DomainValue> getValidatedDomainValueList(DomainValue[] domainValues) {

	if (domainValues == null) {
		log.debug(">>terminated getValidatedDomainValueList() as domainValues is null.");
		return null;
	}
	
	List<DomainValue> listValues = new ArrayList<DomainValue>();		
	
	for (DomainValue domainValue : domainValues) {

		if (isDomainValueValidated(domainValue)) {				
			listValues.add(domainValue);
		}else{
			log.debug(">>getValidatedDomainValueList():: domainFieldValue["+domainValue.getFieldValue()
			+"] is not validated as activeFrom["+domainValue.getActiveFrom()+"] and activeTo["+domainValue.getActiveTo()+"]");
		}
 
		
	}

	return listValues;
    }
    
	/**
	 * This method checks whether DomainValue is in valid date range or not
	 * using active dates for given Domain Values.
	 */
	public final boolean isDomainValueValidated(DomainValue domainValue) {

		// A null value counts as not valid, so the filter methods drop it.
		if (domainValue == null) {
			log.debug(">>terminated isDomainValueValidated() as domainValue is null.");
			return false;
		}
		
		// Must match getStringValue. A date that fails to parse is logged and treated as no bound,
		// so a malformed string never excludes a value by itself.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		Date activeFrom = null;
		Date activeTo = null;

		
		if(isNotNull(domainValue.getActiveFrom())){
			try {
				activeFrom = format.parse(domainValue.getActiveFrom());
			} catch (ParseException pe) {
                log.error("Error while parsing date for domain field:"+domainValue.getFieldValue()+ 
                    " Date activeFrom ::"+domainValue.getActiveFrom(),pe);
	        }
		}
		if(isNotNull(domainValue.getActiveTo())){
			
			try {
				activeTo = format.parse(domainValue.getActiveTo());
				
			} catch (ParseException pe) {
				log.error("Error while parsing date for domain field :"+domainValue.getFieldValue()+ 
         			 " Date activeTo ::"+domainValue.getActiveTo(),pe);
	        }
		}
		
		// Parsed dates fall at midnight, which makes activeTo exclusive: a value ending today
		// already fails once the day has begun. Equal from and to dates also fail, through the
		// activeTo check or the third check.
		boolean validated = true;

		if (activeFrom != null && activeFrom.compareTo(new Date()) > 0) {
			validated = false;
		}else 
		if (activeTo != null && activeTo.compareTo(new Date()) < 0) {
			validated = false;
		}else
		if (activeFrom != null && activeTo != null &&activeFrom.compareTo(activeTo) >= 0) {
			validated = false;
		}
			
		return validated;
	}

	
	/**
	 * Blank means null, empty, or only whitespace.
	 */
	private boolean isNotNull(String obj) {

		if (obj != null && !obj.trim().equals("")) {
			return true;
		}
		return false;

	}

	/**
	 * Copies matching validation dates onto the given DomainValue objects, so the caller's array
	 * elements are changed in place. The first validator with the same toString key and domainId
	 * wins.
	 */
	public List<DomainValue> convertValidationToDomainValues(String domainId, String returnValuesType, DomainValue[] domainValues,List<DomainValueValidatorEntity> validations) {
		
		final List<DomainValue> ListValues = new ArrayList<DomainValue>();

		for (DomainValue domainValue : domainValues) {
			
			for (DomainValueValidatorEntity validator : validations) 
			{
				if(domainValue.getFieldValue().toString().equals(validator.getDomainValueId()) && domainId.equals(validator.getDomainId()))
				{
					domainValue.setActiveFrom(getStringValue(validator.getActiveFrom()));
					domainValue.setActiveTo(getStringValue(validator.getActiveTo()));
					break;
				}
				
			}
			
			ListValues.add(domainValue);
			
		}		

		// Any returnValuesType other than ALL_VALUES or EXPIRED_VALUES is treated as
		// VALIDATED_VALUES below.
		if (returnValuesType.equals(VALUES_TYPE_ENUM.ALL_VALUES.name())) 
		{
			return ListValues;
		}
		
		// validOnly picks which side of the date check to keep: valid values when true, failing
		// values when false.
		boolean validOnly = true;
		
		List<DomainValue> domainValuesResult = new ArrayList<DomainValue>();

		if(returnValuesType.equals(VALUES_TYPE_ENUM.EXPIRED_VALUES.name()))
		{
			validOnly = false;
		}
		
		for (DomainValue domainValue : ListValues) {

			if (isDomainValueValidated(domainValue)) 
			{
				if(validOnly)
				{
					domainValuesResult.add(domainValue);
				}
			}else
			{
				if(!validOnly)
				{
					domainValuesResult.add(domainValue);
				}
			}
			
			
		}

		return domainValuesResult;

	}

	   
       /**
        * Same filter as the tail of convertValidationToDomainValues, without copying dates in. The
        * values' existing active date strings decide the result.
        */
       public List<DomainValue> filterDomainExpirationValues(String returnValuesType, DomainValue[] domainValues) 
	   {
	    		
                // Arrays.asList is a fixed-size view over the caller's array, and the ALL_VALUES
                // branch returns that view itself.
                final List<DomainValue> ListValues = Arrays.asList(domainValues);
		
		if (returnValuesType.equals(VALUES_TYPE_ENUM.ALL_VALUES.name())) 
		{
			return ListValues;
		}
		
		boolean validOnly = true;
		
		List<DomainValue> domainValuesResult = new ArrayList<DomainValue>();

		if(returnValuesType.equals(VALUES_TYPE_ENUM.EXPIRED_VALUES.name()))
		{
			validOnly = false;
		}
		
		for (DomainValue domainValue : ListValues) {

			if (isDomainValueValidated(domainValue)) 
			{
				if(validOnly)
				{
					domainValuesResult.add(domainValue);
				}
			}else
			{
				if(!validOnly)
				{
					domainValuesResult.add(domainValue);
				}
			}
			
		}
		return domainValuesResult;
	    }

		/**
		 * Only VALIDATED_VALUES filters. ALL_VALUES, EXPIRED_VALUES and any other string return
		 * the input map unchanged.
		 */
		public Map<Object,CascadingDomainValue> filterCascadingExpirationValues(String returnValuesType, Map<Object,CascadingDomainValue> valueMap) 
		{
			if (returnValuesType.equals(VALUES_TYPE_ENUM.ALL_VALUES.name())) 
			{
				
				return valueMap;
				
			}
			
			if (returnValuesType.equals(VALUES_TYPE_ENUM.VALIDATED_VALUES.name())) 
			{
				Map<Object,CascadingDomainValue> cascadingDomainResult = new LinkedHashMap<Object,CascadingDomainValue>();
				// Each entry's element map is replaced in place on the original
				// CascadingDomainValue objects, so the input map's values change as well.
				Map<Integer,DomainValue> newElementValues =null;
				for (Object obj :valueMap.keySet())
				{
					CascadingDomainValue value = valueMap.get(obj);
					Map<Integer,DomainValue> elementValues =value.getElementValues();
					newElementValues = new LinkedHashMap<Integer,DomainValue>();
					// Elements are copied in order until the first one that fails the date check.
					// The break drops that element and every later one, even those that are valid.
					for (Integer id : elementValues.keySet()) {
						DomainValue domainValue = elementValues.get(id);
						if(!DomainValueValidationStorageManager.getInstance().isDomainValueValidated(domainValue))
						{
							break;
						}
						newElementValues.put(id,domainValue);
					}
					value.setElementValues(newElementValues);
					cascadingDomainResult.put(obj,value);
				}
				return cascadingDomainResult;
				
			}
			
			
			return valueMap;

		}	
	    
}
