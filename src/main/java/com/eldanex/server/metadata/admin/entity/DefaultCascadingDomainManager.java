package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingDomainValuesComparator;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupDomain;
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

public class DefaultCascadingDomainManager implements CascadingDomainManager {

	private static final Log log = LogFactory.getLog(DefaultCascadingDomainManager.class);
	
	/*****************************************************
	 * Implementation of CascadingDomainManager methods.
	 *****************************************************/
	
	public void initialize(Map<String, String> attributesMap) throws BaseTeamsException{
		
	}

	/**
	 * Builds a map from each code in the group's domain table to its element display values,
	 * ordered by the cascading comparator.
	 */
	public Map<Object, CascadingDomainValue> retrieveFieldValueToCascadingDomainValueMap(CascadingGroup group,
			ServerPluginResources resources) throws BaseTeamsException {

		log.debug(">>retrieveFieldValueToCascadingDomainValueMap()");
		
		StorageContext context = resources.getStorageContext();
		SecuritySession session = resources.getSecuritySession();
		List<LookupDomain> lookupDomain = new ArrayList<LookupDomain>();

		Statement statement = null;
		ResultSet rs = null;
		StringBuffer queryFromElements = null;
		Map<Object, CascadingDomainValue> sortedValueMap;

		try {

			// Retrieve a reference to the Teams database Connection object.
			Connection connection = context.getJDBCConnection();
			statement = connection.createStatement();

			// Create a new Map which will contain CascadingDomainValue objects
			// keyed by the domain values (field values).
			Map<Object, CascadingDomainValue> valueMap = new LinkedHashMap<Object, CascadingDomainValue>();
			sortedValueMap = new LinkedHashMap<Object, CascadingDomainValue>();
			
			// Retrieve all of the cascading group elements.
			Map<Integer, CascadingElement> elementMap = group.getElementMap();
			// When the group carries no elements, they are taken from the full list of cascading
			// groups; the cast entity must exist for this group id.
			if(elementMap==null || elementMap.isEmpty()){
				CascadingGroupEntity entity = CascadingGroupEntityStorageManager.getInstance()
					.retrieveAllCascadingGroups(true, resources).get(group.getId());
				CascadingGroup group2 = entity.getGroup();
				elementMap = group2.getElementMap();
			}

			if(elementMap==null || elementMap.isEmpty()){
				throw new BaseTeamsException("message.error.common.invalid-configuration",
					"Domain table asscoiated with group does not have any elements ");
			}

			// Declare a new Map which will contain the metadata domain value
			// maps for each of the elements. The maps are loaded on first use
			// and cached here to improve performance.
			Map<MetadataFieldDomainEntity, Map<Object, DomainValue>> domainValuesMap = new HashMap<MetadataFieldDomainEntity, Map<Object, DomainValue>>();

			// Declare the Map key Object for use.
			Object key;

			// Create the SQL statement based on the cascading group table and
			// the elements.
			queryFromElements = new StringBuffer("Select code, ");
			StringBuffer columnNames = new StringBuffer(" ");
			// Element keys are sorted so the column list and the per-row lookup visit elements in
			// the same ascending order.
			List keys = new ArrayList(elementMap.keySet());
			Collections.sort(keys);

			// The table and column names are concatenated into the SQL text, so each is checked as
			// a database identifier before the query runs.
			if (SQLQueryCleanser.isValidDatabaseObjectIdentifier(group.getDomainTableName()) == false) {
				log.error("Database identifier for the column "
						+ group.getDomainTableName() + " is not valid.");
				String msg = "Database identifier for the column"
						+ group.getDomainTableName() + " is not valid.";
				throw new BaseTeamsException(
						"message.error.common.invalid-configuration", msg);
			}

			// Iterate through the elements and determine what to retrieve from
			// the cascading groups table.
			for (Iterator columnIterator = keys.iterator(); columnIterator.hasNext();) {
				key = columnIterator.next();
				columnNames.append(elementMap.get(key).getId().getColumnName());
				if (SQLQueryCleanser
						.isValidDatabaseObjectIdentifier(elementMap.get(key)
								.getId().getColumnName()) == false) {
					log.error("Database identifier for the column "
							+ elementMap.get(key).getId().getColumnName()
							+ " is not valid.");
					String msg = "Database identifier for the column"
							+ elementMap.get(key).getId().getColumnName()
							+ " is not valid.";
					throw new BaseTeamsException(
							"message.error.common.invalid-configuration", msg);
				}
				if (columnIterator.hasNext()) {
					columnNames.append(" , ");
				}
			}

			// Execute the SQL query on the cascading group table.
			queryFromElements.append(columnNames).append(" from ").append(group.getDomainTableName());

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Executing SQL [").append(queryFromElements).append(']').toString());
			}

			// The first column is always the code column, read below by index 1; element columns
			// are read by name.
			rs = statement.executeQuery(queryFromElements.toString());

			log.debug("Query complete.");

			// Iterate over the results and construct the field values,
			// translating the element codes to the associated domain values.
			while (rs.next()) {

				// Declare the field value and its cascading domain value.
				Object fieldValue = null;
				CascadingDomainValue cascadingDomainValue = new CascadingDomainValue();

				// Set the fieldValue.
				fieldValue = rs.getString(1);
				cascadingDomainValue.setFieldValue(fieldValue);

				// Declare a new Map to hold the element values for this field
				// value.
				Map<Integer, DomainValue> elementValues = new HashMap<Integer, DomainValue>(elementMap.size());

				// Iterate over the element Ids.
				for (Iterator keyIterator = keys.iterator(); keyIterator.hasNext();) {
					key = keyIterator.next();

					// Reset local variables for each iteration
					MetadataFieldDomainEntity domainEntity = null;
					DomainValue displayValue = null;

					// Retrieve the result value of the current column.
					CascadingElement element = elementMap.get(key);
					Object displayCode = rs.getObject(element.getId().getColumnName());
					
					// A null code stops this row's element loop, so this element and all later
					// ones get no entry in elementValues; the row is still added to the map.
					if (displayCode == null)
						break;

					// Retrieve the domain value assigned to the result value
					// and add this to the FieldValue object.

					TeamsIdentifier elementDoaminId = element.getDomainId();

					domainEntity = MetadataFieldDomainEntityStorageManager
							.getInstance().retrieveDomainById(elementDoaminId, context, session);
					// Domain value maps are cached per domain entity, so each domain's values are
					// fetched at most once per call.
					Map<Object, DomainValue> domainValues = domainValuesMap
							.get(domainEntity);

					// Lookup the domain values map. If not in the cache then
					// retrieve and cache it.
					if (domainValues == null) {
						domainValues = MetadataFieldDomainEntityStorageManager
								.getInstance().retrieveFieldValueToDomainValueMap(
										domainEntity, context, session);
						domainValuesMap.put(domainEntity, domainValues);
					}

					//Char to string
					if(("CHAR".equals( domainEntity.getDomain().getDatatype())) ) {
						displayCode = new String(displayCode.toString());
					}
					//Integer to Integer
					else if(("INTEGER".equals( domainEntity.getDomain().getDatatype())) ) {
						displayCode = new Integer(displayCode.toString());
					}
					//Number to BigDecimal
					else if(("NUMBER".equals( domainEntity.getDomain().getDatatype())) ) {
						displayCode = new BigDecimal(displayCode.toString());						
					}


					// Domains are collected once per element, in sorted key order, on the first
					// row that reaches each element; the comparator relies on this list lining up
					// with the element order.
					if(lookupDomain.size()==keys.indexOf(key))
					{
						lookupDomain.add(domainEntity.getDomain());
					}

					// Retrieve the DomainCode from the Domain Value Map.
					displayValue = domainValues.get(displayCode);

					// Add the domain value to the element values Map
					elementValues.put((Integer) key, displayValue);

				}// end iterator

				// Add the element values to this field value.
				cascadingDomainValue.setElementValues(elementValues);

				// Add the cascading domain value to the Map keyed by the field
				// value.
				valueMap.put(cascadingDomainValue.getFieldValue(),
						cascadingDomainValue);

			}// end ResultSet iterator

			// Rows are sorted after loading and copied into a LinkedHashMap so callers see the
			// comparator's order rather than database order.
			List<Map.Entry<Object, CascadingDomainValue>> entries = new ArrayList<Map.Entry<Object, CascadingDomainValue>>(valueMap.entrySet());
			Collections.sort(entries, new CascadingDomainValuesComparator(lookupDomain));

			for(Map.Entry<Object, CascadingDomainValue> entry : entries ){

				sortedValueMap.put(entry.getKey(), entry.getValue());
			}

		} catch (SQLException e) {
			String msg =  new StringBuilder("An error occurred while executing the SQL query for the cascading group with id ")
			.append(group.getId())
			.append(". The SQL is [")
			.append(queryFromElements)
			.append("]. Please validate the SQL. Error:")
			.append(e)
			.toString();
			
			log.error(msg, e);
			throw new BaseTeamsException( "message.error.common.invalid-configuration", msg, e);
		}
		
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(statement, rs);
		}

		log.debug("<<retrieveFieldValueToCascadingDomainValueMap()");
		
		return sortedValueMap;
	}
	
	
}
