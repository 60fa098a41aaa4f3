/*
 * Turns a Search's conditions and sort fields into a DatabaseSearch whose fields each carry a
 * table, a table alias, a WHERE fragment with ? placeholders and the values to bind to them.
 * buildDatabaseSearch loads the metadata fields for every condition and sort id, the operator map
 * and the display date format once. It then passes each vocabulary condition to
 * processVocabularyCondition, each metadata condition to processMetadataCondition, and each sort
 * field to processSortField. One table alias map is shared by all of these calls within a single
 * build, so a table gets one alias unless a caller forces a new one; UOIS is preset to "uoi".
 * Operator SQL templates are filled by populateSqlExpression, which swaps values for ? and
 * collects them as bind values, while external fields become literal IN lists split into chunks of
 * 1000.
 */
package com.eldanex.server.search.plugin.helper;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.metadata.ExternalMetadataCriteria;
import com.eldanex.server.metadata.ExternalMetadataDatasource;
import com.eldanex.server.metadata.entity.ExtMetaDatasourceEntity;
import com.eldanex.server.metadata.entity.ExtMetaDatasourceEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.search.entity.SearchOperatorEntity;
import com.eldanex.server.search.entity.SearchOperatorEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has only static methods and no fields besides constants; all per-search state, such as the alias
 * maps, is created inside buildDatabaseSearch and passed down to the helpers.
 */
public class DatabaseSearchPluginHelper
{
    private static final Log          log  =  LogFactory.getLog(DatabaseSearchPluginHelper.class) ;

    /**
     * Every vocabulary condition joins this table and tests its node_id column against the
     * vocabulary node or its related nodes.
     */
    private static final String NODES_FOR_UOIS_TABLE = "nodes_for_uois" ;
    private static final String NODES_JOIN_COLUMN = "node_id" ;

    /**
     * Placeholder tokens found in an operator's SQL expression template; populateSqlExpression and
     * populateBetweenExpression replace them with the column reference, the date format or a ?
     * bind marker.
     */
    private static final String SQL_EXPRESSION_COLUMN = "#COLUMN#";
    private static final String SQL_EXPRESSION_VALUE = "#VALUE#";
    private static final String SQL_EXPRESSION_DATEFMT = "#DATEFMT#";
    private static final String SQL_EXPRESSION_BETWEEN_FROM_VALUE = "#BETWEEN_FROM_VALUE#";
    private static final String SQL_EXPRESSION_BETWEEN_TO_VALUE = "#BETWEEN_TO_VALUE#";
    /**
     * When a field's table equals this name and the operator is NUMBER IS or NUMBER IS NOT, the
     * template is bypassed and a subquery on UOI_ID is built instead.
     */
    private static final String SECURITY_POLICY_UOIS = "SECURITY_POLICY_UOIS";
    private static final String UOI_ID = "UOI_ID";
    private static final String DOT_OPERATOR = ".";
    private static final String AND_OPERATOR = "AND";

    /**
     * A predicate that is never true; an external condition that yields no keys still produces a
     * field, but that field matches no rows instead of being left out of the SQL.
     */
    private static final String EMPTY_QUERY = "1 <> 1";

    /**
     * Builds a DatabaseSearch from the given search.
     *
     * @param search
     * @param serverPluginResources
     * @param applyAssetSecurityFilter
     * @return A DatabaseSearch holding the search fields with their SQL and SQL parameter information
     * @throws BaseTeamsException
     */
    public static DatabaseSearch buildDatabaseSearch(Search search,  ServerPluginResources serverPluginResources, boolean applyAssetSecurityFilter)
                           throws BaseTeamsException
    {
        DatabaseSearch databaseSearch = new DatabaseSearch() ;
        // Only stored here for whoever turns the DatabaseSearch into SQL; none of the methods
        // below read it.
        databaseSearch.setApplySecurity(applyAssetSecurityFilter) ;
        SearchCondition[] searchConditions =  search.getConditions() ;
        SearchSortField[] sortFields = search.getSortFields() ;

        // A single storage lookup covers condition and sort field ids together; the map is keyed
        // by metadata field id and is read by both the condition loop and the sort loop.
        Map<TeamsIdentifier, MetadataField> metadataFieldMap = getMetadataFieldEntitiesForConditions(searchConditions,
                                                                        sortFields, serverPluginResources.getStorageContext()) ;

        SearchOperatorEntityStorageManager operatorStorageMgr = new SearchOperatorEntityStorageManager() ;
        // Operators are keyed by operator id; processMetadataCondition looks up each condition's
        // relational operator id here and fails if it is missing.
        HashMap searchOperatorHashMap = (HashMap) operatorStorageMgr.retrieveSearchOperatorsAsMap(null,
                                                            serverPluginResources.getStorageContext()) ;

        // Read once per build and substituted for #DATEFMT# in every internal condition's
        // template.
        String displayDateFormat = retrieveDatabaseDisplayDateFormat() ;

        // Sized to all conditions so that index i always matches condition i; a condition that is
        // neither a vocabulary nor a metadata condition leaves a null at its index.
        DatabaseSearchField[] dbFieldArray = new DatabaseSearchField[searchConditions.length] ;

        DatabaseSearchSortField[] sortFieldArray = new DatabaseSearchSortField[sortFields.length] ;

        // Both maps exist only for this build. The sort loop reuses tableAliasMap after the
        // conditions have filled it, so sorting on a table that a condition already joined reuses
        // that condition's alias.
        Map<String, String> tableAliasMap = new HashMap<String, String>() ;
        Map<String, String> sortColumnAliasMap = new HashMap<String, String>() ;

        // Preset so that UOIS always keeps the alias "uoi". Because new aliases are numbered from
        // the map size, the first generated table alias becomes t1, not t0.
        tableAliasMap.put("UOIS", "uoi") ;

        // Conditions are processed in order because each field keeps its own boolean operator and
        // parentheses, and forced aliases depend on how many tables came before.
        for(int i=0; i<searchConditions.length; i++)
        {
            SearchCondition searchCondition = searchConditions[i] ;

            // Vocabulary conditions create a table alias but don't order by
            if (searchCondition instanceof SearchVocabularyCondition)
            {
                dbFieldArray[i] = processVocabularyCondition(searchCondition,
                                                             tableAliasMap,
                                                             serverPluginResources.getStorageContext()) ;
            }
            else if (searchCondition instanceof SearchMetadataCondition)
            {
                dbFieldArray[i] = processMetadataCondition(searchCondition,
                                                           metadataFieldMap,
                                                           searchOperatorHashMap,
                                                           serverPluginResources.getStorageContext(),
                                                           serverPluginResources.getSecuritySession(),
                                                           tableAliasMap,
                                                           displayDateFormat) ;

            }
        }

        databaseSearch.setFields(dbFieldArray) ;

        for(int i=0; i<sortFields.length; i++)
        {
            SearchSortField sortField = sortFields[i] ;

            // Runs after every condition has been processed, so the sort can find aliases that
            // conditions already registered.
            sortFieldArray[i] = processSortField(metadataFieldMap, sortField, tableAliasMap, sortColumnAliasMap);
        }

        databaseSearch.setSortFields(sortFieldArray) ;

        // The group-by value is copied across unchanged; nothing here checks or rewrites it.
        databaseSearch.setGroupBy(search.getGroupBy()) ;

        return databaseSearch ;
    }

    /**
     * Builds one ORDER BY entry from a sort field's metadata. It is always an outer join, so the
     * join for the sort table does not by itself remove rows that lack a value there.
     */
    private static DatabaseSearchSortField processSortField(Map<TeamsIdentifier, MetadataField> metadataFieldMap,
                                                            SearchSortField sortField,
                                                            Map<String, String> tableAliasMap,
                                                            Map<String, String> sortColumnAliasMap)
    {
        MetadataField sortMetadataField = metadataFieldMap.get(sortField.getMetadataFieldId()) ;

        DatabaseSearchSortField databaseSearchSortField = new DatabaseSearchSortField() ;

        // The comparison is exact and case-sensitive, so "ASC" or any value other than "asc" gives
        // a descending sort.
        if(sortField.getSortOrder().equals("asc"))
        {
            databaseSearchSortField.setSortOrderAscending() ;
        }
        else
        {
            databaseSearchSortField.setSortOrderDescending() ;
        }

        databaseSearchSortField.setJoinType(DatabaseSearchConstants.JoinType.ANSIOuterJoin);
        databaseSearchSortField.setTableName(sortMetadataField.getTableName()) ;
        databaseSearchSortField.setColumnName(sortMetadataField.getColumnName()) ;
        // The alias is not forced, so a sort on a table that a condition already joined shares
        // that join instead of adding a second one.
        databaseSearchSortField.setTableAlias(generateTableAlias(sortMetadataField.getTableName(), tableAliasMap, false)) ;

        // Keyed by table plus column, so two sort fields on the same column get the same b-alias.
        databaseSearchSortField.setSortColumnAlias(getSortColumnAlias(sortMetadataField.getTableName(),
                	sortMetadataField.getColumnName(),sortColumnAliasMap));

        return databaseSearchSortField;

    }

    /**
     * The DatabaseSearchField represents metadata field provided by the user in creating a search condition.
     * A database search field can be of either Internal or External type. The external type fields will be
     * retrieved from the external data source and a predicate statement will be constructed for the field.
     * The internal fields will be resolved as tablename and field name pair. This pair will be used directly
     * in constructing the search SQL.
     *
     * @param searchCondition Contains the search condition could be metadata searchCondition
     *   or vocabulary searchCondition.
     * @param metadataFieldMap Map of metadata field entities retrieved from the data source.
     * @param searchOperatorHashMap
     * @param storageContext
     * @param securitySession
     * @param tableAliasMap
     * @return DatabaseSearchField representing the internal or external metadata field and the WHERE
     *   clause predicate for this field.
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    private static DatabaseSearchField processMetadataCondition( SearchCondition searchCondition,
                                                                 Map<TeamsIdentifier, MetadataField> metadataFieldMap,
                                                                 HashMap searchOperatorHashMap,
                                                                 StorageContext storageContext,
                                                                 SecuritySession securitySession,
                                                                 Map<String, String> tableAliasMap,
                                                                 String displayDateFormat) throws BaseTeamsException
    {
        String whereCondition = null ;

        // External fields end up with a literal IN predicate or EMPTY_QUERY; internal fields get a
        // filled operator template plus bind values.
        DatabaseSearchField databaseSearchField = new DatabaseSearchField() ;

        SearchMetadataCondition searchMetadataCondition = (SearchMetadataCondition) searchCondition ;

        //Look up the metadata field of this condition
        MetadataField metadataField = metadataFieldMap.get(searchMetadataCondition.getMetadataFieldId()) ;

        //Retrieve the database search operator of this condition
        SearchOperatorEntity searchOperatorEntity = (SearchOperatorEntity) searchOperatorHashMap.
                                                    get(searchMetadataCondition.getRelationalOperatorId()) ;

        // The operator must come from the preloaded map; an unknown operator id aborts the whole
        // build rather than skipping the condition.
        if(searchOperatorEntity == null)
        {
            throw new BaseTeamsException("message.error.search.metadata.operator.not.found",
                    "didn't find the operator=[" +
                    searchMetadataCondition.getRelationalOperatorId() +
                    "] in list of all valid operators") ;
        }

        // The combining operator and parentheses are copied as given; they are read again when the
        // fields are joined into one WHERE clause.
        databaseSearchField.setBooleanOperator(searchMetadataCondition.getRelationalOperator()) ;

        TeamsIdentifier operator = searchMetadataCondition.getRelationalOperatorId();

        databaseSearchField.setLeftParens(searchMetadataCondition.getLeftParen());
        databaseSearchField.setRightParens(searchMetadataCondition.getRightParen());


        // An external field is not stored in a column the search can query directly. Its
        // datasource plugin turns the condition into key values that match a column of another
        // metadata field.
        if(metadataField.isExternal())
        {
            if (log.isDebugEnabled())
            {
                log.debug("processing external condition: " + metadataField.getExternalDatasourceId().asString()) ;
            }
            ExtMetaDatasourceEntityStorageManager extMetadataStorageManager = ExtMetaDatasourceEntityStorageManager.getInstance();

            ExtMetaDatasourceEntity extMetaDatasourceEntity =
                extMetadataStorageManager.retrieveDatasourceById( metadataField.getExternalDatasourceId(),
                                                                     storageContext,
                                                                     securitySession);

            ExternalMetadataDatasource   externalMetadataDatasource = extMetaDatasourceEntity.getDatasource() ;

            // The plugin gets the same storage context and security session as the search, wrapped
            // in a new resources object.
            ServerPluginResources resources =
                               new ServerPluginResources(storageContext, securitySession) ;

            ExternalMetadataCriteria externalMetadataCriteria = null ;

            externalMetadataCriteria = externalMetadataDatasource.
                                retrieveMetadataCriteria(searchMetadataCondition,
                                                         resources) ;

            if (externalMetadataCriteria != null)
            {
                // Null or empty key values make the condition false while still tying it to the
                // UOIS alias. Under AND it empties the result set; under OR it contributes
                // nothing.
                if (externalMetadataCriteria.getValues() == null ||
                        externalMetadataCriteria.getValues().length == 0)
                {
                    whereCondition = EMPTY_QUERY ;
                    databaseSearchField.setTableName("UOIS") ;
                    databaseSearchField.setTableAlias(generateTableAlias("UOIS", tableAliasMap, false)) ;
                }
                else
                {
                	//Get the external field information from the storage context
                	MetadataFieldEntity[] pluginMetadataFields = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(storageContext,
                            externalMetadataCriteria.getMetadataFieldId().asTeamsIdArray()) ;

                	MetadataField pluginMetadataField = pluginMetadataFields[0].getMetadataField();

                    databaseSearchField.setTableName(pluginMetadataField.getTableName()) ;
                    databaseSearchField.setColumnName(pluginMetadataField.getColumnName()) ;
                    databaseSearchField.setTableAlias(generateTableAlias(pluginMetadataField.getTableName(), tableAliasMap, false)) ;

                    //Generate the criteria statement
                    whereCondition = addExternalKeyDataIndexInClauseToSelectSql(externalMetadataCriteria.getValues(),
                            pluginMetadataField.getColumnName(),
                            databaseSearchField.getTableAlias()) ;

                }


            }
            else
            {
            	// A null criteria is handled like an empty one: the condition matches nothing and
            	// a warning is logged.
            	whereCondition = EMPTY_QUERY ;
                log.warn("retrieveMetadataCriteria() call on external datasource returned null " +
                "ExternalMetadataCriteria. Treating as a zero result query") ;
                databaseSearchField.setTableName("UOIS") ;
                databaseSearchField.setTableAlias(generateTableAlias("UOIS", tableAliasMap, false)) ;
            }
        }
        else
        {

            // Filled by populateSqlExpression with one bind value per placeholder token it
            // replaces with ?.
            List<String> argList = new ArrayList<String>();

            databaseSearchField.setTableName(metadataField.getTableName()) ;

            databaseSearchField.setColumnName(metadataField.getColumnName());

            //Build the meta data field sql condition
            /* With advance search, we will be able to group our conditions in parenthesis.
			 * This will form the possibility having multiple OR conditions which are combined with
			 * an AND or OR condition. Now, this where we need to perform an "outer join"
			 * instead of an "inner join" for all OR related conditions include those contained in parenthesis.
			 * We won't know if a condition is related to a previous condition with an "OR" operation until
			 * all conditions are processed. The exception for this is if the condition is directly linked to
			 * previous and next conditions with an "AND" operator.*/

            //perform an outer join all fields that only support values that are null or not null.
            //also, fields we expect to encounter a null value
            if (operator.equalsId(SearchConstants.OPERATOR_ID__CHAR_IS_EMPTY)
            		|| operator.equalsId(SearchConstants.OPERATOR_ID__NUMBER_IS_EMPTY)
            		|| operator.equalsId(SearchConstants.OPERATOR_ID__CHAR_IS_NOT)
            		|| operator.equalsId(SearchConstants.OPERATOR_ID__CHAR_IS_NOT_LIKE) )
            {
            	databaseSearchField.setJoinType(DatabaseSearchConstants.JoinType.ANSIOuterJoin);
            	databaseSearchField.setTableAlias(generateTableAlias(metadataField.getTableName(), tableAliasMap, true)) ;
            }
            else if (metadataField.isTabular()
            		&& AND_OPERATOR.equalsIgnoreCase(searchCondition.getRelationalOperator()))
            {
            	//perform an inner join as default for tabular fields
            	databaseSearchField.setJoinType(DatabaseSearchConstants.JoinType.ANSIInnerJoin);
            	databaseSearchField.setTableAlias(generateTableAlias(metadataField.getTableName(), tableAliasMap, true)) ;
            }
            else if (metadataField.isTabular()
            		&& AND_OPERATOR.equalsIgnoreCase(searchCondition.getRelationalOperator()))
            {
            	//perform an inner join as default for tabular fields
            	databaseSearchField.setJoinType(DatabaseSearchConstants.JoinType.ANSIInnerJoin);
            	databaseSearchField.setTableAlias(generateTableAlias(metadataField.getTableName(), tableAliasMap, true)) ;
            }
            else
            {
            	//reuse the table's existing alias
            	databaseSearchField.setTableAlias(generateTableAlias(metadataField.getTableName(), tableAliasMap, false)) ;
            }

            // The qualified column, for example "t1.TITLE", replaces #COLUMN# in the template.
            StringBuilder tableAliasAndColumn = new StringBuilder(databaseSearchField.getTableAlias()) ;
            tableAliasAndColumn.append(DOT_OPERATOR);
            tableAliasAndColumn.append(databaseSearchField.getColumnName());

            // The comparison uses equals on the operator entity's id, while the join choice above
            // used equalsId.
            if(SECURITY_POLICY_UOIS.equals(databaseSearchField.getTableName()) &&
            	(searchOperatorEntity.getEntityId().equals(SearchConstants.OPERATOR_ID__NUMBER_IS_NOT)
            			|| searchOperatorEntity.getEntityId().equals(SearchConstants.OPERATOR_ID__NUMBER_IS)))
            {
                //Special case for security UOIS table search
                StringBuilder tableAliasAndUOI_ID = new StringBuilder(databaseSearchField.getTableAlias()) ;
                tableAliasAndUOI_ID.append(DOT_OPERATOR);
                tableAliasAndUOI_ID.append(UOI_ID);
            	// Here argList stays empty, so the step below binds the raw condition value to the
            	// single ? in the subquery.
            	whereCondition = populateSqlExpressionForSecurityPolicy(tableAliasAndUOI_ID.toString(),
            			searchOperatorEntity.getEntityId()) ;
            }
            else
            {
            	// The template comes from the operator entity; the value and the date format are
            	// filled into it, and any value tokens are turned into ? with their values added
            	// to argList.
            	whereCondition = populateSqlExpression(searchOperatorEntity.getEntityId(), searchOperatorEntity.getSearchRelationalOperator().getSqlExpression(),
            			tableAliasAndColumn.toString(), searchMetadataCondition.getValue(), displayDateFormat, argList) ;
            }


            // Template bind values take priority. Without them, a non-empty raw value becomes the
            // only condition value, and an empty or null value binds nothing, which suits
            // templates with no placeholder.
            if(argList.size() > 0)
            	databaseSearchField.setConditionValues(argList) ;
            else
            /** If we're not using argList, set conditionValue directly **/
            	if(searchMetadataCondition.getValue() != null && searchMetadataCondition.getValue().length() > 0)
            		databaseSearchField.addConditionValue(searchMetadataCondition.getValue()) ;
        }

        databaseSearchField.setCondition(whereCondition) ;

        return databaseSearchField ;
    }

     /**
     * This method creates a database search vocabulary field by retrieving all children for a given vocab search parent
     * term.  It will also create a IN clause for these children to be used as a search criteria.
     *
     * @param searchCondition The parent vocab search node term that children should be retrieved for.
     * @param tableAliasMap
     * @param storageContext
     * @return Returns a DatabaseSearchVocabularyField object.
     * @throws BaseTeamsException
     */
    private static DatabaseSearchVocabularyField processVocabularyCondition(SearchCondition searchCondition,
                                                                            Map<String, String> tableAliasMap,
                                                                            StorageContext storageContext) throws BaseTeamsException
    {
        SearchVocabularyCondition searchVocabularyCondition = (SearchVocabularyCondition) searchCondition ;

        DatabaseSearchVocabularyField databaseSearchVocabularyField = new DatabaseSearchVocabularyField() ;

        databaseSearchVocabularyField.setLeftParens(searchVocabularyCondition.getLeftParen());
        databaseSearchVocabularyField.setRightParens(searchVocabularyCondition.getRightParen());

        databaseSearchVocabularyField.setBooleanOperator(searchVocabularyCondition.getRelationalOperator()) ;

        databaseSearchVocabularyField.setTableName(NODES_FOR_UOIS_TABLE) ;
        databaseSearchVocabularyField.setColumnName(NODES_JOIN_COLUMN) ;
        // The alias is never forced, so every vocabulary condition in one search shares the same
        // join of nodes_for_uois.
        databaseSearchVocabularyField.setTableAlias(generateTableAlias(NODES_FOR_UOIS_TABLE,
                                                                       tableAliasMap,
                                                                       false)) ;
        if (log.isDebugEnabled())
        {
        	log.debug("node id = " + searchVocabularyCondition.getNodeId()) ;
        }

        // match narrower terms of the given term
        if (searchVocabularyCondition.getShouldMatchNarrowerThan())
        {
        	if (log.isDebugEnabled())
        	{
        		log.debug("matching narrower than terms");
        	}
        	databaseSearchVocabularyField.setMatchType(DatabaseSearchConstants.MatchType.NarrowerThan);
            StringBuilder whereCondition = new StringBuilder() ;

            // oracle specific method of walking hierarchically to find children
            // without using a recursive query
            if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle))
            {
                whereCondition.append(databaseSearchVocabularyField.getTableAlias()) ;
                whereCondition.append(DOT_OPERATOR);
                whereCondition.append(NODES_JOIN_COLUMN);
                whereCondition.append(" in ( ") ;
                whereCondition.append("select child_node_id from "+
                        "(select * from hierarchies where word_relation = 'BT/NT') "+
                        " connect by prior child_node_id = parent_node_id start with parent_node_id = ?") ;
                whereCondition.append(" ) ");
                databaseSearchVocabularyField.addConditionValue(searchVocabularyCondition.getNodeId().toString());
            }
			else
			{
				// Elsewhere a recursive common table expression runs now, and the child ids it
				// returns are inlined as bind values through buildVocabInClauseSql.
				List<String> argList = new ArrayList<String>();

				// generic recursive query to find children of a given term.
				String recursiveQuerySql =
					"WITH tree (id, pid) AS " +
					"(SELECT child_node_id, parent_node_id FROM hierarchies WHERE word_relation = 'BT/NT' AND parent_node_id = ? " +
					"UNION ALL " +
					"SELECT child_node_id, parent_node_id FROM hierarchies h " +
					"INNER JOIN tree AS t ON t.id = h.parent_node_id WHERE word_relation = 'BT/NT' ) " +
					"SELECT id child_node_id FROM tree"  ;

				String nodeIdsForInClause = buildVocabInClauseSql(storageContext,
					searchVocabularyCondition.getNodeId(),
					recursiveQuerySql,
					argList, databaseSearchVocabularyField.getTableAlias()) ;

				whereCondition.append(nodeIdsForInClause);

				// argList already holds the parent id followed by every child id, in the same
				// order as the ? markers in the clause.
				databaseSearchVocabularyField.setConditionValues(argList);
            }

            // Both branches leave the node-id predicate in whereCondition, which becomes the
            // field's condition.
            databaseSearchVocabularyField.setCondition(whereCondition.toString()) ;
        }

        //match only related terms of the given term
        else if (searchVocabularyCondition.getShouldMatchRelatedTerms())
        {
        	// The id is added twice because the related-term subquery has two ? markers: one
        	// matches child_node_id and the other parent_node_id, so RT links count in either
        	// direction.
        	databaseSearchVocabularyField.addConditionValue(searchVocabularyCondition.getNodeId().toString());
        	databaseSearchVocabularyField.addConditionValue(searchVocabularyCondition.getNodeId().toString());
	        databaseSearchVocabularyField.setMatchType(DatabaseSearchConstants.MatchType.BroaderThan);

	        //Create a SQL condition matching terms related to the given term in either direction
	        StringBuilder condition = new StringBuilder() ;
	        condition.append(databaseSearchVocabularyField.getTableAlias()) ;
	        condition.append(DOT_OPERATOR);
	        condition.append(NODES_JOIN_COLUMN);
	        condition.append(" in ( ") ;
	        condition.append("select parent_node_id from hierarchies "+
	                "where word_relation = 'RT' and child_node_id = ?  union select child_node_id from hierarchies where word_relation = 'RT' "+
	                "and parent_node_id = ?") ;
	        condition.append(" ) ");

	        databaseSearchVocabularyField.setCondition(condition.toString()) ;

	        if (log.isDebugEnabled())
	        {
	            log.debug("matching related terms") ;
	        }
        }

        //match exactly the given term
        else
        {
            // Exactly one bind value for the single ? in "alias.node_id = ?".
            databaseSearchVocabularyField.addConditionValue(searchVocabularyCondition.getNodeId().toString());
	        databaseSearchVocabularyField.setMatchType(DatabaseSearchConstants.MatchType.Exact);

	        StringBuilder exactCondition = new StringBuilder() ;
	        exactCondition.append(databaseSearchVocabularyField.getTableAlias()) ;
	        exactCondition.append(DOT_OPERATOR);
	        exactCondition.append(NODES_JOIN_COLUMN);
	        exactCondition.append(" = ?");

	        databaseSearchVocabularyField.setCondition(exactCondition.toString()) ;

	        if (log.isDebugEnabled())
	        {
	            log.debug("match exact vocab term") ;
	        }
        }

        return databaseSearchVocabularyField ;
    }

     /**
     * Returns metadata entities in a map using the metadata field id as key
     * @param searchConditions
     * @param sortFields
     * @param storageContext
     * @return
     * @throws BaseTeamsException
     */
    private static Map<TeamsIdentifier, MetadataField> getMetadataFieldEntitiesForConditions(SearchCondition[] searchConditions,
                                                               SearchSortField[] sortFields,
                                                               StorageContext storageContext) throws BaseTeamsException
    {
        // Returns a map from metadata field id to field. Only metadata conditions and sort fields
        // add ids; vocabulary conditions need no metadata.
        Map<TeamsIdentifier, MetadataField> metadataIdMap = new HashMap<TeamsIdentifier, MetadataField>() ;

        List<TeamsIdentifier> metadataFieldIds = new ArrayList<TeamsIdentifier>() ;
        List<TeamsIdentifier> sortFieldIds = new ArrayList<TeamsIdentifier>() ;

        for(int i=0; i<searchConditions.length; i++)
        {
            SearchCondition searchCondition = searchConditions[i] ;

            if(searchCondition instanceof SearchMetadataCondition)
            {
                SearchMetadataCondition searchMetadataCondition =
                                                (SearchMetadataCondition) searchCondition ;
                metadataFieldIds.add(searchMetadataCondition.getMetadataFieldId()) ;
            }
        }

        for(int i=0; i<sortFields.length; i++)
        {
            SearchSortField sortField = sortFields[i] ;
            sortFieldIds.add(sortField.getMetadataFieldId()) ;
        }


        // Condition ids come first, then sort ids; a duplicate id is requested again, and its map
        // entry is overwritten with the same key.
        TeamsIdentifier[] metadataIdArray = new TeamsIdentifier[metadataFieldIds.size() + sortFieldIds.size()] ;

        Iterator metadataIterator = metadataFieldIds.iterator() ;
        Iterator sortFieldIterator = sortFieldIds.iterator() ;

        int index = 0;

        while(metadataIterator.hasNext())
        {
            metadataIdArray[index] = (TeamsIdentifier) metadataIterator.next() ;
            index++;
        }

        while(sortFieldIterator.hasNext())
        {
            metadataIdArray[index] = (TeamsIdentifier) sortFieldIterator.next() ;
            index++;
        }

        // One storage call resolves every requested field id at once.
        MetadataFieldEntity[] metadataFields = MetadataEntityStorageManager.getInstance().
            								   retrieveFieldEntities(storageContext, metadataIdArray) ;

        // Entity i is stored under requested id i, so this pairing relies on retrieveFieldEntities
        // returning entities in request order.
        for(int i=0; i<metadataFields.length; i++)
        {
        	MetadataField metadataField = metadataFields[i].getMetadataField() ;
            // An unsupported datatype on any condition or sort field aborts the build.
            validateSupportedDatatype(metadataField.getDataType()) ;
            metadataIdMap.put(metadataIdArray[i], metadataField) ;
        }

        return metadataIdMap ;
    }


    /**
     * Method to create a database SQL "in clause" out of a list of external datasource key values.
     * @param values
     * @param columnName
     * @param tableAlias
     * @return
     */
    private static String addExternalKeyDataIndexInClauseToSelectSql(Object[] values,
            									String columnName, String tableAlias)
                                                	throws BaseTeamsException
    {
        StringBuilder inBuffer = new  StringBuilder();
        
        //Simply to break the 1000 limit per IN clause
        if(values.length > 1000)
        	inBuffer.append("(") ;

        int i = 0 ;
        while(i < values.length)
        {
            if(i > 0)
                inBuffer.append(" OR ") ;
            
            inBuffer.append(tableAlias);
        	inBuffer.append(DOT_OPERATOR);
        	inBuffer.append(columnName) ;
        	inBuffer.append(" in ( ") ;

        	// The inner loop advances i together with j, so the outer loop resumes at the first
        	// value not yet written.
        	for(int j = 0 ; j < 1000 && i < values.length; j++, i++)
        	{
            	if(j > 0)
                inBuffer.append(", ") ;

            	//test datatype of value
            	if(values[i] instanceof String)
            	{
            		inBuffer.append("'") ;
            		inBuffer.append(StringUtils.replace((String) values[i], "'", "''")) ;
            		inBuffer.append("'") ;
            	}
            	else if(values[i] instanceof Integer ||
            			values[i] instanceof Long ||
            			values[i] instanceof Float)
            	{
                	inBuffer.append(values[i]) ;
            	}
            	else
            	{
            		throw new BaseTeamsException("message.error.search.metadata.datatype.unsupported",
            				  "External metadata field does not support the datatype that was returned by plugin") ;
            	}
        	}

        	inBuffer.append(" ) ") ;
        }

        if(values.length > 1000)
        	inBuffer.append(")") ;

        return inBuffer.toString() ;
    }
    /**
     * Returns the alias of the given table, creating a new one if needed or forced.
     * The UOIS table always keeps its preset alias.
     */
    private static String generateTableAlias(String tableName, Map<String, String> aliasMap,
                                             boolean forceNewAlias)
    {
        String alias = aliasMap.get(tableName) ;

        // UOIS always returns its preset alias and never adds an entry, even when a new alias is
        // forced.
        if(tableName.equalsIgnoreCase("UOIS"))
        {
            return alias ;
        }

        // The table already has an alias and a new one is forced. The new alias is stored under a
        // key such as "X_t2", so later non-forced lookups of X still get the first alias; for
        // example, {UOIS=uoi, X=t1} plus a forced X gives t2.
        if(alias != null && forceNewAlias)
        {
            //this table is referenced more than once --the second time its used,
            //give it a new alias
            alias = ("t" + aliasMap.size()) ;
            aliasMap.put(tableName + '_' + alias, alias) ;
        }
        else if (alias == null || forceNewAlias)
        {
            alias = ("t" + aliasMap.size()) ;
            aliasMap.put(tableName, alias) ;
        }

        return alias ;
    }

    /**
     * Returns the alias of the given sort table and column, creating one if needed.
     */
    private static String getSortColumnAlias(String sortTable, String sortColumn, Map<String, String> aliasMap)
    {
        // The key is table and column concatenated without a separator, and aliases are "b" plus
        // the map size, so the first distinct sort column gets b0 and the next gets b1.
        String alias = aliasMap.get(sortTable + sortColumn) ;
        if(alias == null)
        {
            alias = ("b" + aliasMap.size()) ;
            aliasMap.put(sortTable + sortColumn, alias) ;
        }

        return alias ;
    }
    /**
     *
     * @param datatype
     * @throws BaseTeamsException if the datatype cannot be searched on
     */
    private static void validateSupportedDatatype(String datatype) throws BaseTeamsException
    {
        // The check is an exact, case-sensitive match against these six names, so "char" or
        // "VARCHAR" is rejected.
        final String[] supportedDatatypes =
            new String[]{"CHAR", "DATE",
                               "NUMBER", "FLOAT",
                               "LONG", "INTEGER"};

        if(!ArrayUtils.contains(supportedDatatypes, datatype))
        {
            throw new BaseTeamsException("message.error.search.metadata.datatype.unsupported",
                    "run search logic doesn't support searching on datatype=" + datatype) ;
        }
    }

    /**
     * Fills an operator template in a fixed order: column first, then date format, then the
     * BETWEEN bounds, then #VALUE#. Every value token becomes ? and its text is added to argList
     * in that order.
     */
    private static String populateSqlExpression(TeamsIdentifier operatorId, String tokenizedSqlExpression,
                                                String tableAliasAndColumn, String value,
                                                String dateFormat, List<String> argList) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug("tokenized sqlExpression = " + tokenizedSqlExpression) ;
        }

        String populatedSqlExpression = tokenizedSqlExpression ;

        // A null column or date format leaves its token in the template untouched.
        if(tableAliasAndColumn != null)
            populatedSqlExpression = populatedSqlExpression.replaceAll(SQL_EXPRESSION_COLUMN, tableAliasAndColumn) ;

        if(dateFormat != null)
            populatedSqlExpression = populatedSqlExpression.replaceAll(SQL_EXPRESSION_DATEFMT, dateFormat) ;

        // The BETWEEN bounds are bound first, so their two arguments come before any #VALUE#
        // argument. The later #VALUE# pass adds nothing when the template has no such token.
        if(operatorId.equals(SearchConstants.OPERATOR_ID__DATE_IS_BETWEEN) ||
                operatorId.equals(SearchConstants.OPERATOR_ID__NUMBER_IS_BETWEEN))
        {
            populatedSqlExpression = populateBetweenExpression(value, populatedSqlExpression, argList) ;
        }

        // A null value leaves #VALUE# tokens in place and adds no bind value.
        if(value != null)
        {
            populatedSqlExpression = populateAndModifyValue(populatedSqlExpression, SQL_EXPRESSION_VALUE,
                                                            value, argList) ;
        }

        if (log.isDebugEnabled())
        {
            log.debug("populated sqlExpression = " + populatedSqlExpression) ;
        }

        return populatedSqlExpression ;
    }

    private static String populateSqlExpressionForSecurityPolicy(String tableAliasAndColumn,
    		TeamsIdentifier conditionOperator) throws BaseTeamsException
    {
    	// For example, alias t2 with NUMBER IS NOT gives "t2.UOI_ID not in  (select uoi_id from
    	// SECURITY_POLICY_UOIS where SEC_POLICY_ID = ?)", and the caller binds the policy id.
    	StringBuilder populatedSqlExpression =  new StringBuilder() ;
        populatedSqlExpression.append(tableAliasAndColumn);
        if (SearchConstants.OPERATOR_ID__NUMBER_IS_NOT.equals(conditionOperator))
        {
        	populatedSqlExpression.append(" not in ");
        }
        else
        {
        	populatedSqlExpression.append(" in ");
        }
        populatedSqlExpression.append(" (select uoi_id from SECURITY_POLICY_UOIS where SEC_POLICY_ID = ?)");
        return populatedSqlExpression.toString() ;
    }
    
    //Currently unused.
    private static String populateSqlExpressionForTabularFields(String tableName, String columnName,
    		String tableAliasAndColumn, TeamsIdentifier conditionOperator) throws BaseTeamsException
    {
    	// Builds only the start of an IN subquery over the given table, ending in "where ", so the
    	// rest of the predicate has to be appended by whatever receives it.
    	StringBuilder populatedSqlExpression =  new StringBuilder() ;
        populatedSqlExpression.append(tableAliasAndColumn);
        if (SearchConstants.OPERATOR_ID__NUMBER_IS_NOT.equals(conditionOperator))
        {
        	populatedSqlExpression.append(" not in ");
        }
        else
        {
        	populatedSqlExpression.append(" in ");
        }
        populatedSqlExpression.append(" (select uoi_id from "+ tableName +" where ");
        return populatedSqlExpression.toString() ;
    }

    private static String populateBetweenExpression(String value,
                String populatedSqlExpression, List<String> argList) throws BaseTeamsException
    {
        if(value == null)
        {
            throw new BaseTeamsException("message.error.search.metadata.operator.between",
                     "search value cannot be null when using " +
                     "NUMBER BETWEEN operator") ;
        }

        // The value is split at the first "and" in any case. For "10 AND 20", i is 3, fromValue is
        // "10" and toValue is "20".
        int i = findIndexInStringIgnoringCase(value, "and", 0) ;

        // The value is rejected when "and" is missing or starts it (i < 1), or when nothing
        // follows it. For example, "5 and" has length 5 and i + 3 = 5, so it fails.
        if(i < 1 || value.length() <= (i+3))
        {
            throw new BaseTeamsException("message.error.search.metadata.operator.between",
                "invalid value for NUMBER BETWEEN operator: [" + value + "]") ;
        }

        String fromValue = value.substring(0, i).trim() ;
        String toValue = value.substring(i + 3).trim() ;

        // From and to are bound in this order, so the first ? of the BETWEEN gets the lower bound.
        populatedSqlExpression = populateAndModifyValue(populatedSqlExpression,
                                                        SQL_EXPRESSION_BETWEEN_FROM_VALUE,
                                                        fromValue,argList) ;

        populatedSqlExpression = populateAndModifyValue(populatedSqlExpression,
                                        SQL_EXPRESSION_BETWEEN_TO_VALUE,
                                        toValue, argList) ;
        return populatedSqlExpression;
    }

    private static String populateAndModifyValue(String sourceString, String tokenToReplace,
                                                 String value, List<String> argList)
    {
        String modifiedValue = null ;

        // The template is split on spaces. Each token containing the placeholder is replaced by ?
        // wherever it occurs in the string, and its text with the placeholder swapped for the
        // value becomes a bind value. For example, "%#VALUE#%" with value abc becomes ? bound to
        // "%abc%".
        StringTokenizer tokenizer = new StringTokenizer(sourceString, " ", false) ;

        while(tokenizer.hasMoreTokens())
        {
            String currentToken = tokenizer.nextToken() ;

            if(StringUtils.contains(currentToken, tokenToReplace))
            {
                sourceString = sourceString.replaceAll(currentToken, "?") ;
                modifiedValue = currentToken.replace(tokenToReplace, value) ;
                argList.add(modifiedValue) ;
            }
        }
        return sourceString ;
    }

    /**
     * Finds a substring within a string ignoring the case, returning the matching
     * index to the calling function. 
     * @param inputString
     * @param searchSubstring
     * @param positionString
     * @return
     */
    private static int findIndexInStringIgnoringCase(String inputString, String searchSubstring,
                                    int positionString)
    {
        int j = -1;
        String lowercaseRendition = searchSubstring.toLowerCase();
        int lowercaseLength = lowercaseRendition.length();

        // The scan stops where the remaining text is shorter than the searched word, so charAt
        // never reads past the end; the inner loop reaches lowercaseLength only when every
        // character matched. For example, "5 AND 9" with "and" returns 2.
        int total = inputString.length() - lowercaseLength + 1;
        for (int i = positionString; i < total; i++)
        {
            for (j = 0; j< lowercaseLength ; j++)
            {
                char currentCharacter = Character.toLowerCase(inputString.charAt(i+j));
                if (lowercaseRendition.charAt(j) != currentCharacter)
                {
                    break;
                }
            }
            if (j == lowercaseLength)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the database display date format from the server preferences.
     * @return
     */
    public static String retrieveDatabaseDisplayDateFormat() throws BaseTeamsException
    {
        String tresourceValue = null ;
        try
        {
            // Reads the COMMON/SERVER DB_DISPLAY_DATE_FMT preference; a PreferenceException is
            // rethrown as a BaseTeamsException, and a null result is passed back unchanged.
            TPrefJApi pref = new TPrefJApi() ;
            tresourceValue = pref.TPrefGetString("COMMON",
                                                 "SERVER",
                                                 "DB_DISPLAY_DATE_FMT") ;
        }
        catch(PreferenceException e)
        {
            throw new BaseTeamsException("message.error.search.tresource",
                            "error retrieving [COMMON/SERVER] DB_DISPLAY_DATE_FMT from Tresource",
                            e) ;
        }

        return tresourceValue ;
    }
    
    /**
     * Creates a SQL statement using a set of children parent node id's.  The where clause 
     * uses the table alias and constants 'node_id' to put together the statement.  Parameterized
     * args are used rather than constants to prevent SQL injection.
     * @param sqlStatement The sql statement used to build the in clause.
     * @param argList The empty list supplied by the caller to populate with the node_id's used in the query
     * @param tableAlias The table alias used for the created query.
     * @return The completed sql.
     */
    private static String buildVocabInClauseSql(StorageContext storageContext, TeamsNumberIdentifier parentNodeId,
    		String sqlStatement, List<String> argList, String tableAlias) throws BaseTeamsException
    {
    	StringBuilder returnString = new StringBuilder();
    	ResultSet rs = null;
    	PreparedStatement ps = null;
    	
		try
		{
			Connection connection = storageContext.getJDBCConnection();
	    	// The recursive query has one ? for the starting parent id, bound as a long. The
	    	// connection comes from the storage context and is not closed here.
	    	ps = connection.prepareStatement(sqlStatement);
	    	ps.setLong(1, parentNodeId.getTeamsNumberId());
			rs = ps.executeQuery();
			
			boolean firstTime = true;
			boolean parentAdded = false;
			boolean moreRowsToProcess = true;

			// The loop always writes at least one IN group, and it opens another group only while
			// rows remain. The parent id takes the first slot of the first group, so the parent
			// itself always matches. With no children the result is just "alias.node_id IN (  ? )
			// ".
			while ( moreRowsToProcess || firstTime)
			{
				if (firstTime)
				{
					moreRowsToProcess = rs.next();
					firstTime = false;
				}
				else
				{
					returnString.append(" OR ");
				}
				
				returnString.append(tableAlias);
				returnString.append(DOT_OPERATOR);
				returnString.append(NODES_JOIN_COLUMN);
				returnString.append(" IN ( ");
				int inClauseParamCount = 0;
				
				if (!parentAdded)
				{
					returnString.append(" ?");
					argList.add(parentNodeId.asString());
					parentAdded = true;
					inClauseParamCount++;
				}
				
				// Each group takes at most 1000 markers, and rs.next() runs only after a row is
				// consumed. For 2500 children this gives groups of parent plus 999 children, then
				// 1000, then 501, joined by OR.
				for(; inClauseParamCount < 1000 && moreRowsToProcess; inClauseParamCount++, moreRowsToProcess = rs.next())
				{
					if (inClauseParamCount > 0)
					{
						returnString.append(", ?");
					}
					else
					{
						returnString.append(" ?");
					}
					
					argList.add(rs.getString(1));
				}
				returnString.append(" ) ");
			}
		}
		catch (SQLException e)
		{
			// The message includes the SQL built up to the failure, which is partial if the error
			// came while rows were being read.
			throw new BaseTeamsException("message.error.search.database.operation",
					"Failed SQL: " + returnString, e);
		}
		finally
		{
			// Statement and result set are closed whether the query succeeds or fails; closing
			// errors are not passed on.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
		}

            return returnString.toString();
    }
}
