/*
 * Adds and removes entries of a metadata domain, where each domain names its own database table,
 * display column, join column and join datatype. Both public operations first load the domain
 * through retrieveDomainEntity and write nothing if it comes back null. They then check each
 * configured table and column name with SQLQueryCleanser before splicing it into SQL text, while
 * the values themselves are bound as statement parameters, as text or as numbers depending on what
 * setJoinValue decides. Next to the domain table, each value has rows in DOMAIN_VALUE_VALIDATOR,
 * keyed by domain id and value id, that hold its active dates. All statements run on the
 * connection supplied by the StorageContext, and SQL errors become BaseTeamsException, with the
 * two helpers at the end choosing a more specific message key from vendor-specific message text.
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

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainValueStorageManager {
    private static final Log log = LogFactory
            .getLog(DomainValueStorageManager.class);
    /**
     * Created eagerly when the class loads, and the private constructor leaves getInstance as the
     * only way to reach it; the class keeps no mutable state, so all callers share this one
     * instance.
     */
    private static final DomainValueStorageManager _instance = new DomainValueStorageManager();

    private DomainValueStorageManager() {
    }

    public static final DomainValueStorageManager getInstance() {
        return _instance;
    }

    /**
     * Inserts the value into the domain's own table and then records its active dates in
     * DOMAIN_VALUE_VALIDATOR, in that order and on the context's connection; nothing here commits
     * or rolls back, so earlier statements are left to the connection's transaction handling if a
     * later step fails. An error loading the domain propagates, while a null domain makes the
     * method return without writing.
     */
    public void addDomainValue(DomainValue domainValue,
            TeamsIdentifier domainId, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        log.debug(">>addDomainValue()");

        MetadataFieldDomainEntity domainEntity = retrieveDomainEntity(domainId,
                context, session);

        if (domainEntity != null) {
            String tableName = domainEntity.getDomain().getQueryTableName();
            // Table and column names cannot be bound as parameters, so each one is checked before
            // it is appended to the SQL text below; a name that fails the check stops the add
            // before any statement is prepared.
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)) {
                log.error("Database identifier  " + tableName
                        + " is not valid.");
                String msg = "Database identifier for the table" + tableName
                        + " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration", msg);
            }
            String displayColumnName = domainEntity.getDomain()
                    .getQueryDisplayColumnName();
            if (!SQLQueryCleanser
                    .isValidDatabaseObjectIdentifier(displayColumnName)) {
                log.error("Database identifier  " + displayColumnName
                        + " is not valid.");
                String msg = "Database identifier for the column "
                        + displayColumnName + " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration", msg);

            }
            String joinColumnName = domainEntity.getDomain()
                    .getQueryJoinColumnName();
            if (!SQLQueryCleanser
                    .isValidDatabaseObjectIdentifier(joinColumnName)) {
                log.error("Database identifier  " + joinColumnName
                        + " is not valid.");
                String msg = "Database identifier for the column "
                        + joinColumnName + " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration", msg);

            }
            String joinDataType = domainEntity.getDomain().getDatatype();

            if (joinColumnName == null || displayColumnName == null
                    || tableName == null) {
                throw new BaseTeamsException(
                        "message.error.table.columnnames.null",
                        "Domain cannot be edited. The table name or the join or display column names are null in the database");
            }

            if (log.isDebugEnabled()) {
                log.debug("The table associated with the domain is "
                        + tableName);
                log.debug("The display column is " + displayColumnName);
                log.debug("The join column is " + joinColumnName);
                log.debug("The join column datatype is " + joinDataType);
            }

            // Only an INTEGER join type gets this early check. NumberUtils.isDigits accepts a
            // string made of digits alone, so "42" passes while "-5", "4.2" or an empty code are
            // rejected before the table is touched. Other numeric types are checked only later,
            // when setJoinValue parses the value. The check reads the field value even in the case
            // where display and join column are the same and the display value is what gets bound.
            if (joinDataType.equals("INTEGER")) {
                String codeValue = domainValue.getFieldValue().toString();
                if (!NumberUtils.isDigits(codeValue)) {
                    throw new BaseTeamsException(
                            "message.error.value.specified.not.integer",
                            "An invalid value was specified for domain code. Please specify a valid integer value.");
                }
            }

            StringBuilder query = new StringBuilder("insert into ");
            query.append(tableName);

            // With table T, display column D and join column J this builds "insert into T (D,J)
            // values (?,?)"; when D and J are the same column it builds "insert into T (D) values
            // (?)", so the single value is written once.
            if (displayColumnName.equals(joinColumnName)) {
                if (log.isDebugEnabled()) {
                    log.debug("The display column is same as the join column for the given domain. Inserting using display column");
                }
                query.append(" (");
                query.append(displayColumnName);
                query.append(")");
                query.append(" values ");
                query.append("(?)");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("The display column is different from the join column for the given domain.");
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
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Executing SQL " + query);
                }
                // Each statement in this class asks the context for its connection and closes only
                // the statement, leaving the connection open for the caller.
                ps = context.getJDBCConnection().prepareStatement(
                        query.toString());
                // The bind order must match the column list built above. In the one-column case
                // the display value is bound with the join column's type. In the two-column case
                // the display value goes in as text at position 1 and the field value at position
                // 2, typed by the join type.
                if (displayColumnName.equals(joinColumnName)) {
                    setJoinValue(ps, 1, (Object) domainValue.getDisplayValue(),
                            joinDataType);
                } else {
                    ps.setString(1,
                            String.valueOf((Object) domainValue.getDisplayValue()));
                    setJoinValue(ps, 2, domainValue.getFieldValue(),
                            joinDataType);
                }
                ps.execute();

            }

            catch (SQLException e) {
                // A unique-key violation, recognised from vendor message text, becomes the
                // duplicate-code message without the SQL cause attached; any other SQL error keeps
                // the cause.
                if (isDomainValueCodeUniqueConstraint(e)) {
                    throw new BaseTeamsException(
                            "message.error.domain.duplicate.code-value",
                            "Value of code for a domain must be unique.");
                } else {
                    throw new BaseTeamsException(
                            "message.error.domain.add.domain-value",
                            "An error occured while adding value to the domain", e);
                }
            } finally {
                JDBCUtil.closeStatementWithoutSQLException(ps);
            }

            PreparedStatement prest = null;
            try {
                // Looks up validator rows already stored for this domain id and value id, both
                // bound as text, using the field value's toString as the value id.
                String selectQuery = "select * from DOMAIN_VALUE_VALIDATOR where DOMAIN_ID = ?"
                        + " and DOMAIN_VALUE_ID = ? ";
                prest = context.getJDBCConnection().prepareStatement(
                        selectQuery.toString());
                prest.setString(1, domainId.toString());
                prest.setString(2, domainValue.getFieldValue().toString());
                ResultSet rs = prest.executeQuery();
                // Each matching row triggers the same update, whose where clause covers every row
                // with this domain id and value id, so the first pass already sets them all; the
                // dates are parsed anew in each pass.
                while (rs.next()) {

                    java.sql.Date activeFrom = null;
                    java.sql.Date activeTo = null;

                    // Active dates are parsed as day, abbreviated month name and two-digit year,
                    // for example "05-Mar-24", with English month names. An empty date stays
                    // null, so the column is written as SQL null; a date that fails to parse fails
                    // the add.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);

                    if (StringUtils.isNotEmpty(domainValue.getActiveFrom())) {

                        try {
                            activeFrom = new java.sql.Date(sdf.parse(
                                    domainValue.getActiveFrom()).getTime());
                        } catch (ParseException e) {
                            throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                        }
                    }
                    if (StringUtils.isNotEmpty(domainValue.getActiveTo())) {
                        try {
                            activeTo = new java.sql.Date(sdf.parse(
                                    domainValue.getActiveTo()).getTime());
                        } catch (ParseException e) {
                            throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                        }
                    }
                    // Writes the parsed dates over ACTIVE_FROM and ACTIVE_TO. A BaseTeamsException
                    // thrown from the catch below is not an SQLException, so it passes straight
                    // out through the outer catch, and prest is still closed by the outer finally.
                    StringBuilder updateDomValueValidatorQuery = new StringBuilder(
                            "update DOMAIN_VALUE_VALIDATOR set ACTIVE_FROM = ? ,ACTIVE_TO = ? where DOMAIN_ID =? and DOMAIN_VALUE_ID = ? ");
                    PreparedStatement updatestmt = null;
                    try {

                        updatestmt = context.getJDBCConnection()
                                .prepareStatement(
                                        updateDomValueValidatorQuery.toString());

                        updatestmt.setDate(1, activeFrom);
                        updatestmt.setDate(2, activeTo);
                        updatestmt.setString(3, domainId.toString());
                        updatestmt.setString(4, domainValue.getFieldValue()
                                .toString());
                        updatestmt.executeUpdate();

                    } catch (SQLException e) {
                        if (isDomainValueCodeUniqueConstraint(e)) {
                            throw new BaseTeamsException(
                                    "message.error.domain.duplicate.code-value",
                                    "Value of code for a domain must be unique.");
                        } else {
                            throw new BaseTeamsException(
                                    "message.error.domain.add.domain-value",
                                    "An error occured while adding value to the domain", e);
                        }
                    } finally {
                        JDBCUtil.closeStatementWithoutSQLException(updatestmt);
                    }
                } // end of while loop

                // After the loop the dates are parsed again for the insert, because the loop's own
                // variables are out of scope here. The insert runs whether or not the select found
                // rows, and a unique-key failure on it is reported as a duplicate code, as for the
                // domain-table insert.
                java.sql.Date activeFrom = null;
                java.sql.Date activeTo = null;

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);

                if (StringUtils.isNotEmpty(domainValue.getActiveFrom())) {

                    try {
                        activeFrom = new java.sql.Date(sdf.parse(
                                domainValue.getActiveFrom()).getTime());
                    } catch (ParseException e) {
                        throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                    }
                }
                if (StringUtils.isNotEmpty(domainValue.getActiveTo())) {
                    try {
                        activeTo = new java.sql.Date(sdf.parse(
                                domainValue.getActiveTo()).getTime());
                    } catch (ParseException e) {
                        throw new BaseTeamsException("ComponentMsg65546", "Unsupported date format", e);
                    }
                }

                StringBuilder addDomValueValidatorQuery = new StringBuilder(
                        "insert into DOMAIN_VALUE_VALIDATOR (DOMAIN_ID, ACTIVE_FROM, ACTIVE_TO, DOMAIN_VALUE_ID ) VALUES (?,?,?,?)");

                PreparedStatement insertstmt = null;
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Executing SQL "
                                + addDomValueValidatorQuery);
                    }
                   
                    insertstmt = context.getJDBCConnection()
                            .prepareStatement(
                                    addDomValueValidatorQuery.toString());

                    // Parameter order follows the column list DOMAIN_ID, ACTIVE_FROM, ACTIVE_TO,
                    // DOMAIN_VALUE_ID, which differs from the update above, where the two dates
                    // come first.
                    insertstmt.setString(1, domainId.toString());
                    insertstmt.setDate(2, activeFrom);
                    insertstmt.setDate(3, activeTo);
                    insertstmt.setString(4, domainValue.getFieldValue()
                            .toString());
                    insertstmt.execute();

                } catch (SQLException e) {
                    if (isDomainValueCodeUniqueConstraint(e)) {
                        throw new BaseTeamsException(
                                "message.error.domain.duplicate.code-value",
                                "Value of code for a domain must be unique.");
                    } else {
                        throw new BaseTeamsException(
                                "message.error.domain.add.domain-value",
                                "An error occured while adding value to the domain", e);
                    }
                } finally {
                    JDBCUtil.closeStatementWithoutSQLException(insertstmt);
                }

            } catch (SQLException s) {
                throw new BaseTeamsException(
                        "message.error.domain.add.domain-value",
                        "An error occured while adding value to the domain", s);
            } finally {
                JDBCUtil.closeStatementWithoutSQLException(prest);
            }
        }

        log.debug("<<addDomainValue()");
    }

    /**
     * Removes a value by its join column: first its DOMAIN_VALUE_VALIDATOR row, then its row in
     * the domain table, each in its own statement on the context's connection. If the second
     * delete fails, the first has already run on the connection. Both steps map failures to the
     * same two message keys, choosing the constraint key when isConstraint recognises a delete
     * refused because something still refers to the value.
     */
    public void deleteDomainValue(DomainValue domainValue,
            TeamsIdentifier domainId, StorageContext context,
            SecuritySession session) throws BaseTeamsException {

        log.debug(">>deleteDomainValue()");

        MetadataFieldDomainEntity domainEntity = retrieveDomainEntity(domainId,
                context, session);
        // As in addDomainValue, the configured names are checked before being spliced into SQL,
        // and a failing name stops the delete before any statement runs.
        if (domainEntity != null) {
            String tableName = domainEntity.getDomain().getQueryTableName();
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)) {
                log.error("Database identifier  " + tableName
                        + " is not valid.");
                String msg = "Database identifier for the table" + tableName
                        + " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration", msg);
            }
            String displayColumnName = domainEntity.getDomain()
                    .getQueryDisplayColumnName();
            if (!SQLQueryCleanser
                    .isValidDatabaseObjectIdentifier(displayColumnName)) {
                log.error("Database identifier  " + displayColumnName
                        + " is not valid.");
                String msg = "Database identifier for the column "
                        + displayColumnName + " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration", msg);

            }
            String joinColumnName = domainEntity.getDomain()
                    .getQueryJoinColumnName();
            if (!SQLQueryCleanser
                    .isValidDatabaseObjectIdentifier(joinColumnName)) {
                log.error("Database identifier  " + joinColumnName
                        + " is not valid.");
                String msg = "Database identifier for the column "
                        + joinColumnName + " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration", msg);
            }
            String joinDataType = domainEntity.getDomain().getDatatype();
            if (joinColumnName == null || displayColumnName == null
                    || tableName == null) {
                throw new BaseTeamsException(
                        "message.error.table.columnnames.null",
                        "Domain cannot be edited. The table name or the join or display column names are null in the database");
            }

            if (log.isDebugEnabled()) {
                log.debug("The table associated with the domain is "
                        + tableName);
                log.debug("The display column is " + displayColumnName);
                log.debug("The join column is " + joinColumnName);
                log.debug("The join column datatype is " + joinDataType);
            }

            // With table T and join column J this yields "delete from T where J=?"; only the join
            // column identifies the row, and the display column plays no part.
            StringBuilder query = new StringBuilder("delete from ");
            query.append(tableName);
            query.append(" where ");
            query.append(joinColumnName);
            query.append("=");
            query.append("?");

            StringBuilder delDomValueValidatorQuery = new StringBuilder(
                    "delete from DOMAIN_VALUE_VALIDATOR");
            delDomValueValidatorQuery.append(" where ");
            delDomValueValidatorQuery.append("DOMAIN_ID");
            delDomValueValidatorQuery.append("=");
            delDomValueValidatorQuery.append("?");
            delDomValueValidatorQuery.append(" AND");
            delDomValueValidatorQuery.append(" ");
            delDomValueValidatorQuery.append("DOMAIN_VALUE_ID");
            delDomValueValidatorQuery.append("=");
            delDomValueValidatorQuery.append("?");

            PreparedStatement deletestmt = null;
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Executing SQL " + delDomValueValidatorQuery);
                }
                
                deletestmt = context.getJDBCConnection().prepareStatement(
                        delDomValueValidatorQuery.toString());
                // The domain id is bound as text, while the value id goes through setJoinValue
                // with the join column's type. For a numeric join type it is therefore bound as a
                // number, whereas the add path stored it with setString.
                deletestmt.setString(1, String.valueOf(domainId));
                setJoinValue(deletestmt, 2, domainValue.getFieldValue(),
                        joinDataType);
                deletestmt.execute();

            } catch (SQLException e) {
                if (isConstraint(e)) {
                    throw new BaseTeamsException(
                            "message.error.domain.delete.constraint",
                            "This value is being used and cannot be deleted from the domain",
                            e);
                } else {
                    throw new BaseTeamsException(
                            "message.error.domain.delete.domain-value",
                            "An error occurred while deleting value from the domain",
                            e);
                }
            } finally {
                JDBCUtil.closeStatementWithoutSQLException(deletestmt);
            }

            PreparedStatement ps = null;
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Executing SQL " + query);
                }
                ps = context.getJDBCConnection().prepareStatement(
                        query.toString());
                // The field value is the key here, bound with the join type. A value that does not
                // parse as a number raises the SQLException from setJoinValue, which ends in the
                // general delete error because its text matches no constraint pattern.
                setJoinValue(ps, 1, domainValue.getFieldValue(),
                        joinDataType);
                ps.execute();

            }

            catch (SQLException e) {
                if (isConstraint(e)) {
                    throw new BaseTeamsException(
                            "message.error.domain.delete.constraint",
                            "This value is being used and cannot be deleted from the domain",
                            e);
                } else {
                    throw new BaseTeamsException(
                            "message.error.domain.delete.domain-value",
                            "An error occurred while deleting value from the domain",
                            e);
                }
            }

            finally {
                JDBCUtil.closeStatementWithoutSQLException(ps);
            }
        }

        log.debug("<<deleteDomainValue()");
    }

    /**
     * Binds a key value according to the join column's declared type: CHAR and VARCHAR get the
     * value as text through String.valueOf, and every other type is treated as numeric. For
     * numeric types null is bound as SQL NULL of type NUMERIC, and otherwise the trimmed text is
     * parsed to BigDecimal, so " 42 " binds 42 and "4.5" binds 4.5. Text that does not parse, such
     * as "abc", is rethrown as an SQLException so that callers handle it with their other SQL
     * errors. The type names are compared case-sensitively.
     */
    private void setJoinValue(PreparedStatement ps, int index, Object value,
            String joinDataType) throws SQLException {
        if (joinDataType.equals("CHAR") || joinDataType.equals("VARCHAR")) {
            ps.setString(index, String.valueOf(value));
        } else if (value == null) {
            ps.setNull(index, Types.NUMERIC);
        } else {
            try {
                ps.setBigDecimal(index, new BigDecimal(value.toString().trim()));
            } catch (NumberFormatException e) {
                throw new SQLException("Invalid numeric value: " + value);
            }
        }
    }

    /**
     * Loads the domain through MetadataFieldDomainEntityStorageManager. Any BaseTeamsException
     * from it is rewrapped as the domain-id-not-found error with the original as cause, while a
     * null result is returned as is and makes both public methods skip their work.
     */
    private MetadataFieldDomainEntity retrieveDomainEntity(
            TeamsIdentifier domainId, StorageContext context,
            SecuritySession session) throws BaseTeamsException {
        MetadataFieldDomainEntity domainEntity = null;
        try {
            domainEntity = MetadataFieldDomainEntityStorageManager
                    .getInstance().retrieveDomainById(domainId, context,
                            session);

            return domainEntity;
        } catch (BaseTeamsException e) {
            throw new BaseTeamsException(
                    "message.error.domain.id.not.found",
                    "The domain id specified is invaid.", e);
        }
    }

    /**
     * Decides whether an SQL error is a unique-key violation by searching its message for a fixed
     * substring chosen by DatabaseConfiguration.DB_TYPE; Oracle, SQL Server, PostgreSQL and HANA
     * each have their own text, and for SQL Server it is the primary key wording. A null message
     * or any other database type gives false, which sends the caller to the general add error.
     * Matching is a plain, case-sensitive substring search.
     */
    private boolean isDomainValueCodeUniqueConstraint(SQLException e) {
        String message = e.getMessage();
        log.debug("isDomainValueCodeUniqueConstraint"
                + "::SQL Exception=" + message);

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            if (message != null && message.indexOf("ORA-00001") != -1) {
                log.debug("Code for Domain Value Unique Constraint "
                        + "IS violated.");
                return true;
            }
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
            if (message != null
                    && message.indexOf("Violation of PRIMARY KEY constraint") != -1) {
                log.debug("Code for Domain Value Unique Constraint "
                        + "IS violated.");
                return true;
            }
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {           
            if (message != null
                    && message.indexOf("violates unique constraint") != -1) {
                log.debug("Code for Domain Value Unique Constraint "
                        + "IS violated.");
                return true;
            }  
        }else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {           
            if (message != null
                    && message.indexOf("unique constraint violated") != -1) {
                log.debug("Code for Domain Value Unique Constraint "
                        + "IS violated.");
                return true;
            }  
        }

        log.debug("Code for Domain Value Unique Constraint " + "IS NOT violated.");
        return false;
    }

    /**
     * Works like isDomainValueCodeUniqueConstraint, but looks for the text each of the four
     * database types uses when a delete is blocked because the value is still referenced; a null
     * message or any other database type returns false, which selects the general delete error.
     */
    private boolean isConstraint(SQLException e) {
        String message = e.getMessage();
        log.debug("isConstraint" + "::SQL Exception=" + message);

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            if (message != null && message.indexOf("ORA-02292") != -1) {
                log.debug("Delete was prevented because "
                        + "of a constraint on the value being deleted.");
                return true;
            }
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
            if (message != null
                    && message
                            .indexOf("The DELETE statement conflicted with the REFERENCE constraint") != -1) {
                log.debug("Delete was prevented because "
                        + "of a constraint on the value being deleted.");
                return true;
            }

        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {

            if (message != null
                    && message.indexOf("is still referenced from table") != -1) {
                log.debug("Delete was prevented because "
                        + "of a constraint on the value being deleted.");
                return true;
            }
        }else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
            if (message != null
                    && message.indexOf("failed on update or delete by foreign key constraint violation") != -1) {
                log.debug("Delete was prevented because "
                        + "of a constraint on the value being deleted.");
                return true;
            }
        }
            
        log.debug("Delete not prevented by constraint.");
        return false;
    }
}
