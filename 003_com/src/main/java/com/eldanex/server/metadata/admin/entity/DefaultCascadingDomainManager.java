/*
 * Builds, for one cascading group, a map from each row's code to a CascadingDomainValue that holds
 * one domain value per element. It takes the group's elements, or reloads them from the stored
 * groups when none are set, and checks the table and column names as database identifiers. It then
 * selects the code plus one column per element, in ascending element key order, from the group's
 * domain table over the storage context's JDBC connection. For each row, each column value is
 * converted to its domain's datatype and looked up in that domain's values, which are loaded once
 * per domain per call. SQL errors become a BaseTeamsException, and the statement and result set
 * are closed in finally.
 */
package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.metadata.CascadingDomainManager;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no instance state besides the static logger, so every value built below lives only in
 * locals of the retrieval method.
 */
public class DefaultCascadingDomainManager implements CascadingDomainManager
{

    /**
     * The Log instance.
     */
    private static final Log log = LogFactory
            .getLog( DefaultCascadingDomainManager.class );

    /**
     * The attributes map is never read, so any map, empty or null, leaves the manager unchanged.
     */
    @Override
    public void initialize( Map<String, String> attributesMap )
            throws BaseTeamsException
    {
        // nothing to do
    }

    /**
     * Returns a LinkedHashMap, so entries follow the result set's row order; a code that appears
     * twice replaces the earlier entry but keeps its first position.
     */
    @Override
    public Map<Object, CascadingDomainValue> retrieveFieldValueToCascadingDomainValueMap(
            CascadingGroup group, ServerPluginResources resources )
            throws BaseTeamsException
    {
        log.debug( ">>retrieveFieldValueToCascadingDomainValueMap()" );

        // The connection is taken from this context and is not closed here; only the statement and
        // result set are released in finally.
        StorageContext context = resources.getStorageContext();
        SecuritySession session = resources.getSecuritySession();

        Statement statement = null;
        ResultSet resultSet = null;
        // Declared outside the try so the SQLException handler can put the SQL text in its
        // message; if the failure comes before the query is built, the text appears as "null".
        StringBuffer queryFromElements = null;
        Map<Object, CascadingDomainValue> valueMap;

        try
        {
            Connection connection = context.getJDBCConnection();

            statement = connection.createStatement();
            valueMap = new LinkedHashMap<Object, CascadingDomainValue>();

            // Retrieve elements for the group
            Map<Integer, CascadingElement> elementMap = group.getElementMap();
            if ( elementMap == null || elementMap.isEmpty() )
            {
                // Reached when the passed group carries no elements: all stored groups are loaded
                // and the one with the same id supplies the element map.
                CascadingGroupEntity cascadingGroupEntity = CascadingGroupEntityStorageManager
                        .getInstance().retrieveAllCascadingGroups( true,
                                context ).get( group.getId() );
                // retrieve group as elements are not set
                elementMap = cascadingGroupEntity.getGroup().getElementMap();
            }
            
            // Checked again after the reload, because the stored group may have no elements
            // either, and a query without element columns cannot be built.
            if ( elementMap == null || elementMap.isEmpty() )
            { // the group must have elements
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration",
                        "Domain table asscoiated with group does not have any elements " );
            }
            // Cache of domain values per metadata field domain
            Map<MetadataFieldDomainEntity, Map<Object, DomainValue>> domainValuesMap = new HashMap<MetadataFieldDomainEntity, Map<Object, DomainValue>>();

            // The code column is always first, which is why each row's code is read below by
            // position 1.
            queryFromElements = new StringBuffer( "Select code, " );

            StringBuffer columnNames = new StringBuffer( " " );
            // Sorting fixes both the column order in the SQL and the order elements are visited
            // per row; e.g. keys {3, 1, 2} give the columns of elements 1, 2, 3.
            List keys = new ArrayList( elementMap.keySet() );
            Collections.sort( keys );
            // validate the database object names
            if ( !SQLQueryCleanser.isValidDatabaseObjectIdentifier( group
                    .getDomainTableName() ) )
            {
                // The table name is concatenated straight into the SQL text, so it must pass the
                // identifier check first; otherwise a configuration error is thrown.
                log
                        .error( "Database identifier for the column "
                                + group.getDomainTableName()
                                + " is not valid." );
                String msg = "Database identifier for the column"
                        + group.getDomainTableName() + " is not valid.";
                throw new BaseTeamsException(
                        "message.error.common.invalid-configuration", msg );
            }
            // build the select query

            for ( Iterator keyIterator = keys.iterator(); keyIterator.hasNext(); )
            {
                Object key = (Object) keyIterator.next();
                // The column is appended before it is checked, but an invalid name throws before
                // the buffer is ever used.
                columnNames.append( elementMap.get( key ).getId()
                        .getColumnName() );
                if ( !SQLQueryCleanser.isValidDatabaseObjectIdentifier( elementMap
                        .get( key ).getId().getColumnName() ) )
                {
                    log
                            .error( "Database identifier for the column "
                                    + elementMap.get( key ).getId()
                                            .getColumnName() + " is not valid." );
                    String msg = "Database identifier for the column"
                            + elementMap.get( key ).getId().getColumnName()
                            + " is not valid.";
                    throw new BaseTeamsException(
                            "message.error.common.invalid-configuration", msg );
                }
                // Separators go only between names: columns A and B on table T give "Select code,
                // A , B from T".
                if ( keyIterator.hasNext() )
                {
                    columnNames.append( " , " );
                }
            }
            queryFromElements.append( columnNames ).append( " from " )
                    .append( group.getDomainTableName() );

            // The guard avoids building the debug string when debug logging is off.
            if ( log.isDebugEnabled() )
            {
                log.debug( new StringBuilder( "Executing SQL [" )
                        .append( queryFromElements ).append( ']' ).toString() );
            }
            // Execute the query
            resultSet = statement.executeQuery( queryFromElements.toString() );
            log.debug( "Query complete." );
            Object fieldValue = null;
            // process the values
            while ( resultSet.next() )
            {
                // Reset for each row so no code carries over from the previous row.
                fieldValue = null;
                // Get the fild value
                CascadingDomainValue cascadingDomainValue = new CascadingDomainValue();
                // The code is always read as a String, so every key of the returned map is a
                // String whatever the column's SQL type.
                fieldValue = resultSet.getString( 1 );

                cascadingDomainValue.setFieldValue( fieldValue );

                // Sized to the element count, the most entries a row can add.
                Map<Integer, DomainValue> elementValues = new HashMap<Integer, DomainValue>(
                        elementMap.size() );

                // iterate over elements and retrieve the code, display code
                // from domain values

                for ( Iterator elementKeyIterator = keys.iterator(); elementKeyIterator
                        .hasNext(); )
                {
                    Integer elementKey = (Integer) elementKeyIterator.next();
                    CascadingElement element = elementMap.get( elementKey );
                    // Read by column label, so the table's column names must match the elements'
                    // column names.
                    Object displayCode = resultSet.getObject( element.getId()
                            .getColumnName() );
                    // A null value stops the row at that level: with elements 1, 2, 3 and column 2
                    // null, only element 1 is stored, yet the row is still added to the result.
                    if ( displayCode == null )
                    { // if the display code is null for an element then full
                        // hierarchy is not selected
                        break;
                    }

                    TeamsIdentifier elementDoaminId = element.getDomainId();
                    // The domain entity is fetched for every element of every row; only its value
                    // map is cached, keyed on the entity itself.
                    MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager
                            .getInstance().retrieveDomainById(
                                    elementDoaminId, context, session );
                    Map<Object, DomainValue> domainValues = domainValuesMap
                            .get( domainEntity );
                    if ( domainValues == null )
                    {
                        // Loaded the first time a domain is met in this call and reused for later
                        // rows and elements that share it.
                        domainValues = MetadataFieldDomainEntityStorageManager
                                .getInstance()
                                .retrieveFieldValueToDomainValueMap(
                                        domainEntity, context, session );
                        domainValuesMap.put( domainEntity, domainValues );
                    }

                    // convert from the database value to the type the map is
                    // keyed on.
                    if ( "CHAR"
                            .equals( domainEntity.getDomain().getDatatype() ) )
                    {
                        // The value is converted so its type matches the keys of the domain's
                        // value map: a BigDecimal 5 from JDBC for an INTEGER domain becomes
                        // Integer 5, while other datatypes keep the object JDBC returned. An
                        // INTEGER value such as "5.5" throws NumberFormatException, which is not
                        // caught here.
                        displayCode = new String( displayCode.toString() );
                    }
                    else if ( "INTEGER"
                            .equals( domainEntity.getDomain().getDatatype() ) )
                    {
                        displayCode = new Integer( displayCode.toString() );
                    }
                    else if ( "NUMBER"
                            .equals( domainEntity.getDomain().getDatatype() ) )
                    {
                        displayCode = new BigDecimal( displayCode.toString() );
                    }
                    // A value with no match yields null, and the element key is still stored with
                    // that null, unlike the null-column case above where the key is left out.
                    DomainValue displayValue = domainValues.get( displayCode );

                    elementValues.put( elementKey, displayValue );

                }
                cascadingDomainValue.setElementValues( elementValues );
                // Keyed on the code read from column 1, so rows with the same code overwrite one
                // another.
                valueMap.put( cascadingDomainValue.getFieldValue(),
                        cascadingDomainValue );
            }
        }
        catch ( SQLException e )
        {
            // Only SQLException is wrapped here; the message carries the group id and the SQL
            // text. Other exceptions, such as the configuration errors above, pass through
            // unchanged.
            String msg = new StringBuilder( "An error occurred while executing the SQL query for the cascading group with id " )
                    .append( group.getId() )
                    .append( ". The SQL is [" )
                    .append( queryFromElements )
                    .append( "]. Please validate the SQL. Error:" )
                    .append( e ).toString();
            log.error( msg, e );
            throw new BaseTeamsException(
                    "message.error.common.invalid-configuration", msg, e );
        }
        finally
        {
            // Closing without throwing means a cleanup failure cannot replace the exception
            // already in flight.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException( statement,
                    resultSet );
        }

        log.debug( "<<retrieveFieldValueToCascadingDomainValueMap()" );
        return valueMap;

    }

}
