/*
 * Adds and deletes rows of a domain's lookup table and keeps a matching row in
 * DOMAIN_VALUE_VALIDATOR that holds the value's active-from and active-to dates. The table name
 * and the display and join column names come from the domain's metadata. Both public methods first
 * load the domain through retrieveDomainEntity, then check each configured name with
 * SQLQueryCleanser before splicing it into SQL. Values are bound as parameters on the connection
 * taken from the StorageContext, and the code here never commits or closes that connection. Driver
 * error text is matched against Oracle or SQL Server wording to turn duplicate-key and foreign-key
 * failures into specific BaseTeamsException keys.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class DomainValueStorageManager.
 */
public class DomainValueStorageManager
{
    /** The log. */
    private static final Log log = LogFactory.getLog(DomainValueStorageManager.class);
    
    /** The instance. */
    private static final DomainValueStorageManager _instance = new DomainValueStorageManager();
   

    
    
    
    /**
     * Instantiates a new domain value storage manager.
     */
    private DomainValueStorageManager()
    {
        super();
    }
    
    /**
     * Gets the single instance of DomainValueStorageManager.
     * 
     * @return single instance of DomainValueStorageManager
     */
    public static final DomainValueStorageManager getInstance()
    {
        // Returns the eagerly built instance, so every caller shares one object. It has no fields
        // besides the logger and itself, so concurrent callers share no mutable data through it.
        return _instance;
    }

    /**
     * Adds the a domain value to the database.
     * 
     * @param domainValue
     *        the domain value
     * @param domainId
     *        the domain id
     * @param context
     *        the context
     * @param session
     *        the session
     * 
     * @throws BaseTeamsException
     *         the teams exception
     */
    public void addDomainValue(DomainValue domainValue,
            TeamsIdentifier domainId, StorageContext context,
            SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>addDomainValue()");
        
        // An unknown domain id surfaces as message.error.domain.id.not.found from
        // retrieveDomainEntity. A null result instead skips the whole add, and only the exit log
        // line runs.
        MetadataFieldDomainEntity domainEntity = retrieveDomainEntity(
                domainId, context, session);
        if (domainEntity != null)
        {
            String tableName = domainEntity.getDomain().getQueryTableName();
            // Table and column names cannot be bound as statement parameters, so each one is
            // checked before it is appended to the SQL text below. A failed check aborts with an
            // invalid-configuration error before any statement runs.
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName))
            {
                log.error("Database identifier  " + tableName + " is not valid.");
                String msg = "Database identifier for the table" + tableName
                		+ " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration",
                        msg);
            }

            String displayColumnName = domainEntity.getDomain()
                    .getQueryDisplayColumnName();
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(displayColumnName))
            {
                log.error("Database identifier  " + displayColumnName
                        + " is not valid.");
                String msg = "Database identifier for the column " + displayColumnName
                		+ " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration",
                        msg);
            }
            String joinColumnName = domainEntity.getDomain()
                    .getQueryJoinColumnName();
            
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(joinColumnName))
            {
                log.error("Database identifier  " + joinColumnName
                        + " is not valid.");
                String msg = "Database identifier for the column " + joinColumnName	
                		+ " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration",
                        msg);
            }           
            // The join column's datatype drives two later choices: the digits-only check, and
            // whether the code is bound as a string or as an object.
            String joinDataType = domainEntity.getDomain().getDatatype();
            
            if (joinColumnName == null || displayColumnName == null
                    || tableName == null)
            {
                throw new BaseTeamsException(
                        "message.error.table.columnnames.null",
                        "Domain cannot be edited. The table name or the join or display column names are null in the database");
            }
            if (log.isDebugEnabled())
            {
                log.debug("The table associated with the domain is "
                        + tableName);
                log.debug("The display column is " + displayColumnName);
                log.debug("The join column is " + joinColumnName);
                log.debug("The join column datatype is " + joinDataType);
            }
            // For INTEGER domains the code must be plain digits. "42" passes, while "-5", "4.2" or
            // an empty string fail NumberUtils.isDigits and stop the add before any SQL runs.
            if (joinDataType.equals("INTEGER"))
            {
                String codeValue = domainValue.getFieldValue().toString();            
                // if this value is not an integer throw exception                
                if (!NumberUtils.isDigits(codeValue))
                {
                    throw new BaseTeamsException(
                            "message.error.value.specified.not.integer",
                            "An invalid value was specified for domain code. Please specify a valid integer value.");
                }
            }
            // The insert takes one of two shapes. With display column NAME and join column CODE on
            // table T it becomes insert into T (NAME,CODE) values (?,?). When both names are equal
            // it is insert into T (NAME) values (?), and only the display value is written.
            StringBuilder query = new StringBuilder("insert into ");
            query.append(tableName);
            if (displayColumnName.equals(joinColumnName))
            {
                if (log.isDebugEnabled())
                {
                    log
                            .debug("The display column is same as the join column for the given domain. Inserting using display column");
                }
                query.append(" (");
                query.append(displayColumnName);
                query.append(")");
                query.append(" values ");
                query.append("(?)");
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log
                            .debug("The display column is different from the join column for the given domain.");
                }
                query.append(" (");
                query.append(displayColumnName);
                query.append(",");
                query.append(joinColumnName);
                query.append(")");
                query.append(" values ");
                query.append("(?,?)");
            }
            PreparedStatement ps = null;
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Executing SQL " + query);
                }
                ps = context.getJDBCConnection().prepareStatement(
                        query.toString());
                // Parameter 1 is always the display value. Parameter 2 exists only when the two
                // column names differ, matching the placeholder count built above.
                ps.setString(1, domainValue.getDisplayValue());
                if (!displayColumnName.equals(joinColumnName))
                {
                    // A CHAR or VARCHAR join column gets the code through String.valueOf, so a
                    // numeric code 7 is stored as "7". Any other datatype passes the object to
                    // setObject and leaves the conversion to the driver.
                    if (joinDataType.equals("CHAR")
                            || joinDataType.equals("VARCHAR"))
                    {
                        ps.setString(2, String.valueOf(domainValue.getFieldValue()));
                    }
                    else
                    {
                        ps.setObject(2, domainValue.getFieldValue());
                    }
                }
                ps.execute();                
            }
            catch (SQLException e)
            {
                // A duplicate-key message from the driver becomes the dedicated duplicate-code
                // error, without the cause attached. Any other SQL failure is wrapped with its
                // cause under the generic add error.
                if (isDomainValueCodeUniqueConstraint(e))
                {
                    throw new BaseTeamsException(
                            "message.error.domain.duplicate.code-value",
                            "Value of code for a domain must be unique.");
                }
                else
                {
                    throw new BaseTeamsException(
                            "message.error.domain.add.domain-value",
                            "An error occured while adding value to the domain",
                            e);
                }
            }
            finally
            {
                // Closing in finally releases the statement on success and on every exception,
                // before the validator work starts.
                JDBCUtil.closeStatementWithoutSQLException(ps);
            }
            //inserting or updating the active from and active to dates of the domain value.
            PreparedStatement prest = null;
            ResultSet rs = null;
            try
            {
                 // Looks up validator rows for this domain and code, binding both as their string
                 // forms. The code's string form is therefore the link between the lookup-table
                 // row and its validator row.
                 String selectQuery = "select * from DOMAIN_VALUE_VALIDATOR where DOMAIN_ID = ? and DOMAIN_VALUE_ID = ? ";
                 prest = context.getJDBCConnection().prepareStatement(
                                 selectQuery.toString());
                 prest.setString(1, domainId.toString());
                 prest.setString(2,domainValue.getFieldValue().toString());
                 rs = prest.executeQuery();
                 // Each matching validator row is rewritten by the update below. The dates are
                 // parsed again with a fresh formatter on every pass.
                 while ( rs.next() )
                 {                     
                     java.sql.Date activeFrom = null;
                     java.sql.Date activeTo = null;
                     // Dates must be strings in dd-MMM-yy form, for example 05-Jan-24, and month
                     // names are read in English.
                     SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
                     // A null or empty activeFrom string leaves the date null for that column
                     // instead of failing.
                     if(StringUtils.isNotEmpty(domainValue.getActiveFrom()))
                     {
                         try
                         {
                             // parse yields a java.util.Date at midnight in the default time zone.
                             // Its millisecond value is wrapped in a java.sql.Date so it can be
                             // bound with setDate.
                             activeFrom = new java.sql.Date(sdf.parse(domainValue.getActiveFrom()).getTime());
                         }
                         catch (ParseException e)
                         {
                             // A date that fails to parse fails the add rather than being
                             // stored as NULL.
                             throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                         }
                     }
                     if(StringUtils.isNotEmpty(domainValue.getActiveTo()))
                     {
                         try
                         {
                             activeTo = new java.sql.Date(sdf.parse(domainValue.getActiveTo()).getTime());
                         }
                         catch (ParseException e)
                         {
                             throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                         }
                     }   
                     // Sets both dates on the row found by domain id and code. The parameter order
                     // is from, to, domain id, code.
                     StringBuilder updateDomValueValidatorQuery = new StringBuilder(
                     "update DOMAIN_VALUE_VALIDATOR set ACTIVE_FROM = ? ,ACTIVE_TO = ? where DOMAIN_ID =? and DOMAIN_VALUE_ID = ? ");
                     PreparedStatement updatestmt = null;
                     try
                     {
                         
                         updatestmt = context.getJDBCConnection().prepareStatement(
                                 updateDomValueValidatorQuery.toString());
                         updatestmt.setDate(1,activeFrom);
                         updatestmt.setDate(2,activeTo);
                         updatestmt.setString(3, domainId.toString());
                         updatestmt.setString(4,domainValue.getFieldValue().toString());
                         updatestmt.executeUpdate();
                    }
                    catch (SQLException e)
                    {
                        // Driver errors are mapped the same way as for the lookup-table insert: a
                        // duplicate key gets its own key, and anything else gets the generic add
                        // error with its cause.
                        if (isDomainValueCodeUniqueConstraint(e))
                        {
                            throw new BaseTeamsException(
                                    "message.error.domain.duplicate.code-value",
                                    "Value of code for a domain must be unique.");
                        }
                        else
                        {
                            throw new BaseTeamsException(
                                    "message.error.domain.add.domain-value",
                                    "An error occured while adding value to the domain",
                                    e);
                        }
                    }
                    finally
                    {
                        // Each update statement is closed inside the loop, so only one is open at
                        // a time alongside the select.
                        JDBCUtil.closeStatementWithoutSQLException(updatestmt);
                    }
                    
                }
                // The loop's date variables are scoped to each pass, so the dates are parsed once
                // more here for the insert that follows the loop.
                java.sql.Date activeFrom = null;
                java.sql.Date activeTo = null;
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);
                if(StringUtils.isNotEmpty(domainValue.getActiveFrom()))
                {
                    try
                    {
                        activeFrom = new java.sql.Date(sdf.parse(domainValue.getActiveFrom()).getTime());
                    }
                    catch (ParseException e)
                    {
                        throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                    }
                }
                if(StringUtils.isNotEmpty(domainValue.getActiveTo()))
                {
                    try
                    {
                        activeTo = new java.sql.Date(sdf.parse(domainValue.getActiveTo()).getTime());
                    }
                    catch (ParseException e)
                    {
                        throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                    }
                } 
               // Inserts the validator row. Its parameter order differs from the update's:
               // DOMAIN_ID is parameter 1 here and the code is parameter 4.
               StringBuilder addDomValueValidatorQuery = new StringBuilder(
               "insert into DOMAIN_VALUE_VALIDATOR (DOMAIN_ID, ACTIVE_FROM, ACTIVE_TO, DOMAIN_VALUE_ID ) VALUES (?,?,?,?)");
               PreparedStatement insertstmt = null;
               try
               {
                   if (log.isDebugEnabled())
                   {
                       log.debug("Executing SQL " + addDomValueValidatorQuery);
                   }
                   insertstmt = context.getJDBCConnection().prepareStatement(
                           addDomValueValidatorQuery.toString());
                   
                   
                   insertstmt.setString(1,domainId.toString());
                   insertstmt.setDate(2,activeFrom);
                   insertstmt.setDate(3,activeTo);
                   insertstmt.setString(4, domainValue.getFieldValue().toString());
                  
                  
                   insertstmt.execute();
              }
              catch (SQLException e)
              {
                  // A duplicate key on the validator row gets the same duplicate-code key as a
                  // duplicate in the lookup table, so callers cannot tell the two apart by key.
                  if (isDomainValueCodeUniqueConstraint(e))
                  {
                      throw new BaseTeamsException(
                              "message.error.domain.duplicate.code-value",
                              "Value of code for a domain must be unique.");
                  }
                  else
                  {
                      throw new BaseTeamsException(
                              "message.error.domain.add.domain-value",
                              "An error occured while adding value to the domain",
                              e);
                  }
              }
              finally
              {
                  JDBCUtil.closeStatementWithoutSQLException(insertstmt);
              }
          }
          catch(SQLException s)
          { 
               // Catches SQLException raised while preparing or running the select and while
               // stepping through its result set, and wraps it in the generic add error.
               throw new BaseTeamsException(
                    "message.error.domain.add.domain-value",
                    "An error occured while adding value to the domain",
                    s);  
          }
          finally
          {
               // Releases the select statement and result set only after the update loop and the
               // insert have finished, including when they throw.
               JDBCUtil.closeStatementAndResultSetWithoutSQLException(prest, rs);
          }
        }
        log.debug("<<addDomainValue()");
    }

    /**
     * Deletes the a domain value from the database.
     * 
     * @param domainValue
     *        the domain value
     * @param domainId
     *        the domain id
     * @param context
     *        the context
     * @param session
     *        the session
     * 
     * @throws BaseTeamsException
     *         the teams exception
     */
    @SuppressWarnings("unused")
    public void deleteDomainValue(DomainValue domainValue,
    							  TeamsIdentifier domainId, StorageContext context,
    							  SecuritySession session) throws BaseTeamsException
    {
    	log.debug(">>deleteDomainValue()");
        // As in addDomainValue, a null domain entity makes the method skip all deletes silently.
        MetadataFieldDomainEntity domainEntity = retrieveDomainEntity(
                domainId, context, session);
        if (domainEntity != null)
        {
            String tableName = domainEntity.getDomain().getQueryTableName();
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName))
            {
                log.error("Database identifier  " + tableName + " is not valid.");
                String msg = "Database identifier for the table" + tableName
                		+ " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration",
                        msg);
            }

            String displayColumnName = domainEntity.getDomain()
                    .getQueryDisplayColumnName();
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(displayColumnName))
            {
                log.error("Database identifier  " + displayColumnName
                        + " is not valid.");
                String msg = "Database identifier for the column " + displayColumnName
                		+ " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration",
                        msg);
            }
            String joinColumnName = domainEntity.getDomain()
                    .getQueryJoinColumnName();
            
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(joinColumnName))
            {
                log.error("Database identifier  " + joinColumnName
                        + " is not valid.");
                String msg = "Database identifier for the column " + joinColumnName
                		+ " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration",
                        msg);
            }           
            String joinDataType = domainEntity.getDomain().getDatatype();
            
            if (joinColumnName == null || displayColumnName == null
                    || tableName == null)
            {
                throw new BaseTeamsException(
                        "message.error.table.columnnames.null",
                        "Domain cannot be edited. The table name or the join or display column names are null in the database");
            }
            if (log.isDebugEnabled())
            {
                log.debug("The table associated with the domain is "
                        + tableName);
                log.debug("The display column is " + displayColumnName);
                log.debug("The join column is " + joinColumnName);
                log.debug("The join column datatype is " + joinDataType);
            }            
            // Rows are matched on the join column, not the display column. With join column CODE
            // on table T the text becomes delete from T where CODE=?.
            StringBuilder query = new StringBuilder("delete from ");
            query.append(tableName);
            query.append(" where ");
            query.append(joinColumnName);
            query.append("=?");
            // Removes the validator row keyed by domain id and code, mirroring the key that
            // addDomainValue wrote.
            StringBuilder delDomValueValidatorQuery = new StringBuilder(
            "delete from DOMAIN_VALUE_VALIDATOR");
            delDomValueValidatorQuery.append(" where ");
            delDomValueValidatorQuery.append("DOMAIN_ID");
            delDomValueValidatorQuery.append("=?");
            delDomValueValidatorQuery.append(" AND");
            delDomValueValidatorQuery.append(" ");
            delDomValueValidatorQuery.append("DOMAIN_VALUE_ID");
            delDomValueValidatorQuery.append("=?");
            PreparedStatement deletestmt = null;
            // The validator delete runs first. If it throws, the method stops before the
            // lookup-table delete is attempted.
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Executing SQL " + delDomValueValidatorQuery);
                }
                deletestmt = context.getJDBCConnection().prepareStatement(
                        delDomValueValidatorQuery.toString());
                // Binds the string forms of the id and the code, which equal the toString values
                // addDomainValue used for a non-null code.
                deletestmt.setString(1, String.valueOf(domainId));
                deletestmt.setString(2, String.valueOf(domainValue.getFieldValue()));
               
                deletestmt.execute();
           }
           catch (SQLException e)
           {
               // A foreign-key violation message means other rows still reference this value and
               // becomes message.error.domain.delete.constraint. Any other failure gets the
               // generic delete error, and both keep the cause.
               if ( isConstraint(e) )
               {
                   throw new BaseTeamsException(
                           "message.error.domain.delete.constraint",
                           "This value is being used and cannot be deleted from the domain",
                           e);
               }
               else
               {
                   throw new BaseTeamsException(
                           "message.error.domain.delete.domain-value",
                           "An error occurred while deleting value from the domain",
                           e);
               }
           }
           finally
           {
               JDBCUtil.closeStatementWithoutSQLException(deletestmt);
           }
            PreparedStatement ps = null;
            try
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Executing SQL " + query);
                }
                ps = context.getJDBCConnection().prepareStatement(
                        query.toString());                
                // Uses the same datatype rule as the insert, so the where parameter is bound the
                // same way the code was stored.
                if (joinDataType.equals("CHAR")
                        || joinDataType.equals("VARCHAR"))
                {
                    ps.setString(1, String.valueOf(domainValue.getFieldValue()));
                }
                else
                {
                    ps.setObject(1, domainValue.getFieldValue());
                }
                ps.execute();
               
            }
            catch (SQLException e)
            {
                // Same constraint-or-generic mapping as the validator delete. A referencing row
                // here stops the domain row's removal, even though its validator row was already
                // deleted on this connection.
                if ( isConstraint(e) )
                {
                    throw new BaseTeamsException(
                            "message.error.domain.delete.constraint",
                            "This value is being used and cannot be deleted from the domain",
                            e);
                }
                else
                {
                    throw new BaseTeamsException(
                            "message.error.domain.delete.domain-value",
                            "An error occurred while deleting value from the domain",
                            e);
                }
            }
            finally
            {
                JDBCUtil.closeStatementWithoutSQLException(ps);
            }
        }  
        log.debug("<<deleteDomainValue()");
    }

    /**
     * Retrieve the a domain entity.
     * 
     * @param domainId
     *        the domain id
     * @param context
     *        the context
     * @param session
     *        the session
     * 
     * @return the metadata field domain entity
     * 
     * @throws BaseTeamsException
     *         the teams exception
     */
    private MetadataFieldDomainEntity retrieveDomainEntity(
            TeamsIdentifier domainId, StorageContext context,
            SecuritySession session) throws BaseTeamsException
    {
        MetadataFieldDomainEntity domainEntity = null;

        try
        {
            // Any BaseTeamsException from the lookup is rewrapped as domain-id-not-found, so
            // callers see that key whatever the underlying cause. A null result is returned
            // unchanged, and both public methods then do nothing.
            domainEntity = MetadataFieldDomainEntityStorageManager
                    .getInstance().retrieveDomainById(domainId,
                            context, session);
        }
        catch (BaseTeamsException e)
        {
            throw new BaseTeamsException(
                    "message.error.domain.id.not.found",
                    "The domain id specified is invaid.", e);
        }
        
        return domainEntity;
    }


    /**
     * Checks if is domain value code a unique constraint.
     * 
     * @param e
     *        the e
     * 
     * @return true, if is domain value code unique constraint
     */
    private boolean isDomainValueCodeUniqueConstraint(SQLException e)
    {
        // The driver message may be null, and each test below checks for null before searching it.
        String message = e.getMessage();
        log.debug("isDomainValueCodeUniqueConstraint::SQL Exception=" + message);

        // Classification is by configured database type plus message text: Oracle's
        // unique-constraint code ORA-00001, or SQL Server's primary-key violation phrase. Any
        // other database type or wording returns false, and the caller falls back to the generic
        // error.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle && message != null && message.indexOf("ORA-00001") != -1)
        {
            log.debug("Code for Domain Value Unique Constraint IS violated.");
            return true;
        }
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer && message != null && message.indexOf("Violation of PRIMARY KEY constraint") != -1)
        {
            log.debug("Code for Domain Value Unique Constraint IS violated.");
            return true;
        }       
        log.debug("Code for Domain Value Unique Constraint IS NOT violated.");
        return false;       
    }
    
    /**
     * Checks for a FK constraint due to the value being deleted.
     * 
     * @param e
     *        the e
     * 
     * @return true, if is constraint deleting domain value
     */
    private boolean isConstraint(SQLException e)
    {
        String message = e.getMessage();
        log.debug("isConstraint::SQL Exception=" + message);

        // Oracle's ORA-02292 marks a parent row whose child records still exist. SQL Server is
        // recognised by its REFERENCE-constraint wording, and anything else returns false.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle && message != null && message.indexOf("ORA-02292") != -1)
        {
            log.debug("Delete was prevented because of a constraint on the value being deleted.");
            return true;
        }
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer && message != null && message.indexOf("The DELETE statement conflicted with the REFERENCE constraint") != -1)
        {
            log.debug("Delete was prevented because of a constraint on the value being deleted.");
            return true;
        }       
        log.debug("Delete not prevented by constraint.");
        return false;       
    }
}
