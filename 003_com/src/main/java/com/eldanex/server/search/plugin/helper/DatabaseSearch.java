package com.eldanex.server.search.plugin.helper;

import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetConstants.GroupingAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembles a SQL query over the uois table (alias uoi) from condition fields and sort fields.
 * Both arrays must be set (possibly empty) before building: a null sort array fails in every
 * builder, and a null field array fails in buildFrom.
 */
public class DatabaseSearch {
  private DatabaseSearchField[] _fields;
  private DatabaseSearchSortField[] _sortFields;
  private boolean _applySecurity = false;
  
  private GroupingAttribute groupBy;

  public DatabaseSearch() {
  }

  public void setFields(DatabaseSearchField[] fields) {
    _fields = fields;
  }

  public void setSortFields(DatabaseSearchSortField[] sortFields) {
    _sortFields = sortFields;
  }

  public DatabaseSearchField[] getFields() { return _fields; }

  public DatabaseSearchSortField[] getSortFields() { return _sortFields; }

  public boolean isApplySecurity() {
    return _applySecurity;
  }

  public void setApplySecurity(boolean b) {
    _applySecurity = b;
  }
  
  /**
   * Build a SQL string for the search (including the order by clause).
   */
  public String toSQLString() {
    StringBuilder finalSql = new StringBuilder(500);
    finalSql.append(buildSelect());
    finalSql.append(buildFrom());
    finalSql.append(buildWhere());
    finalSql.append(buildOrderBy());
    return finalSql.toString();
  }
  
  /**
   * Build a SQL string for the search (excluding the order by clause).
   */
  public String toSQLStringWithOutOrderBy() {
    StringBuilder finalSql = new StringBuilder(500);
    finalSql.append(buildSelect());
    finalSql.append(buildFrom());
    finalSql.append(buildWhere());
    return finalSql.toString();
  }
  
  /**
   * This method will get the count of asset based on type
   */
  public String toAssetTypeCountSQLString() {
    StringBuilder finalSql = new StringBuilder(500);
    finalSql.append(buildAssetTypeCountSelect());
    finalSql.append(buildFrom());
    finalSql.append(buildWhere());
    return finalSql.toString();
  }
  
  /**
   * This method will return the sql string for group by
   * @param groupBy
   * @return sql string
   */
  public String toGrroupAssetCountSQLString(GroupingAttribute groupBy) {
    StringBuilder finalSql = new StringBuilder(500);
    finalSql.append("select count(*), ");
    if(AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(groupBy))
      finalSql.append(" uoi.content_type ");
    else     
      finalSql.append(" uoi.meta_model_id ");
    
    finalSql.append(buildFrom());
    finalSql.append(buildWhere());
    if(AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(groupBy))
      finalSql.append(" group by uoi.content_type ");
    else
      finalSql.append(" group by uoi.meta_model_id");
    return finalSql.toString();
  }
  
  /**
   * Build a SQL string for an insert with this search (without an order by clause).
   */
  public String toStringForSQLServerInsert() {
    StringBuilder finalSql = new StringBuilder(500);
    finalSql.append(buildSelect());
    finalSql.append(buildFrom());
    finalSql.append(buildWhere());
    return finalSql.toString();
  }
 
  public String getOrderByClause() {
    return buildOrderBy();
  }

  /**
   * Build the first part of the SQL query (the 'select' portion of the query).
   */
  private String buildSelect() {
    StringBuilder selectSql = new StringBuilder(500);
    // Distinct removes the duplicate rows the security joins can produce, one per matching policy
    // and group.
    selectSql.append("select distinct uoi.uoi_id");  // distinct - can occur you are using security!!

    // Each sort column is also selected under its sort alias, because the order by clause refers
    // to that alias.
    for (int ii=0; ii<_sortFields.length; ii++) {
      DatabaseSearchSortField sortField = (DatabaseSearchSortField)_sortFields[ii];
      selectSql.append(", ");
      selectSql.append(sortField.getTableAlias());
      selectSql.append(".").append(sortField.getColumnName());
      selectSql.append(" ").append(sortField.getSortColumnAlias());
    }
    return selectSql.toString();
  }
  
  /**
   * Select clause for the Asset Type Count
   */
  private String buildAssetTypeCountSelect(){
    // Counts rows per USER, CONTAINER or ASSET bucket; shortcuts fall into no bucket and are
    // counted under a null type.
    return " select distinct CASE " +
           "               WHEN meta_model_id = 'ELDANEX.MODEL.PARTICIPANT' " +
           "               THEN 'USER' " +
           "               WHEN data_type = 'CONTAINER' " +
           "               THEN 'CONTAINER' " +
           "               WHEN content_type <> 'SHORTCUT' " +
           "               THEN 'ASSET' END AS Asset_type," +
           "COUNT(*) over (partition BY CASE " +
           "               WHEN meta_model_id = 'ELDANEX.MODEL.PARTICIPANT' " +
           "               THEN 'USER' " +
           "               WHEN data_type = 'CONTAINER' " +
           "               THEN 'CONTAINER' " +
           "               WHEN content_type <> 'SHORTCUT' " +
           "               THEN 'ASSET' END ) AS Asset_Type_count";
  }

  /**
   * Build the second part of the SQL query.
   * (the 'from' portion of the query, list of joined tables).
   */
  private String buildFrom() {
    StringBuilder selectFromSql = new StringBuilder(500);
    Map<String, DatabaseSearchField> joinedTables = new HashMap<String, DatabaseSearchField>();
    Map<String, DatabaseSearchField> joinedSortTables = new HashMap<String, DatabaseSearchField>();
    Set<String> inCriteriaValues = new HashSet<String>();

    selectFromSql.append(" from uois uoi");
    
    for (int ii=0; ii<_fields.length; ii++) {      
      DatabaseSearchField field = (DatabaseSearchField)_fields[ii];

      //Don't add a join for fields on the UOIS table or are in the Order By list of fields
      if (field.isUOISTable() == false && sortFieldListContainsTable(field.getTableName()) == false) {
        if (!joinedTables.containsKey(field.getTableAlias())) {
          joinedTables.put(field.getTableAlias(), field);

          if (field.isANSIInnerJoin())
            selectFromSql.append(" inner join ");
          else
            selectFromSql.append(" left outer join ");
          
         selectFromSql.append(field.getTableName());
         selectFromSql.append(" ").append(field.getTableAlias());
         selectFromSql.append(" on uoi.uoi_id = ");
         selectFromSql.append(field.getTableAlias());
         selectFromSql.append(".").append("uoi_id");
        }
      }
    }
    
    
    if (_applySecurity) {
      selectFromSql.append(" inner join security_policy_uois spu on uoi.uoi_id = spu.uoi_id ");
      selectFromSql.append(" inner join security_policy_permissions spp on spp.sec_policy_id = spu.sec_policy_id and spp.ASSET_VIEW_PERM = 'Y' ");
      // The ? here must be bound with the user id before the condition values, since it appears
      // earlier in the statement.
      selectFromSql.append(" inner join user_group_users ugu on ugu.user_id = ? ");
    }

    for (int ii=0; ii<_sortFields.length; ii++) {
      DatabaseSearchSortField sortField = (DatabaseSearchSortField)_sortFields[ii];
      
      if (sortField.isUOISTable() == false) {
        if (joinedSortTables.containsKey(sortField.getTableAlias()) == false) {
          joinedSortTables.put(sortField.getTableAlias(), sortField);
          
          selectFromSql.append(" left outer join ");
          selectFromSql.append(sortField.getTableName());
          selectFromSql.append(" ").append(sortField.getTableAlias());
          selectFromSql.append(" on uoi.uoi_id = ");
          selectFromSql.append(sortField.getTableAlias());
          selectFromSql.append(".").append("uoi_id");
        }
      }
    }
    
    return selectFromSql.toString();
  }

  /**
   * Build the third part of the SQL query.
   * (the 'where' portion of the query, condition clauses with values).
   */
  private String buildWhere() {
    StringBuilder whereSql = new StringBuilder(500);

    if (_fields != null && _fields.length > 0)
    {
      whereSql.append(" where ( ");
      for (int ii=0; ii<_fields.length; ii++) {
        DatabaseSearchField field = (DatabaseSearchField)_fields[ii];

        // The operator of the first field is dropped so the clause never starts with and/or.
        if (field.getBooleanOperator() != null && ii > 0) {
          whereSql.append(field.getBooleanOperator()).append(" ");
        }
        
        if (field.getLeftParens() != null) {
          whereSql.append(field.getLeftParens()).append(" ");
        }
        
        whereSql.append(field.getCondition());
        whereSql.append(" ");
        
        if (field.getRightParens() != null) {
          whereSql.append(field.getRightParens());
        }
        
        whereSql.append(" ");
      }
      whereSql.append(") ");
      // The security link between permissions and the user's groups is added after the grouped
      // conditions, or on its own when there are no conditions.
      if (_applySecurity) {
        whereSql.append(" and spp.user_group_id = ugu.user_group_id ");
      }
    }
    else if (_applySecurity) {
      whereSql.append(" where spp.user_group_id = ugu.user_group_id ");
    }
    return whereSql.toString();
  }

  /**
   * Build the fourth part of the SQL query.
   * (the 'order by' portion of the query, includes all the columns).
   */
  public String buildOrderBy() {
    StringBuilder orderBySql = new StringBuilder(500);

    if (_sortFields.length > 0) {
      orderBySql.append(" order by ");
    }
    for (int ii=0; ii<_sortFields.length; ii++) {
      DatabaseSearchSortField sortField = (DatabaseSearchSortField)_sortFields[ii];
  
      if (ii > 0) {
        orderBySql.append(", ");
      }
      orderBySql.append(sortField.getSortColumnAlias()).append(" ");
  
      if (sortField.isSortOrderAscending() == true) {
        orderBySql.append("asc ");
      } else {
        orderBySql.append("desc ");
      }
    }
    return orderBySql.toString();
  }

  /**
   * This method returns a partial order-by clause.  It is meant to be used
   * as part of a hybrid query, typically using oracle context with our metadata
   * tables.
   */
  public String buildOrderForSQLDirectSearch() {
    StringBuilder orderBySql = new StringBuilder(500);
    orderBySql.append(" order by ");

    for (int ii=0; ii<_sortFields.length; ii++) {
      DatabaseSearchSortField sortField = (DatabaseSearchSortField)_sortFields[ii];

      if (ii > 0)
        orderBySql.append(", ");
      // Uses raw column names rather than aliases, because this fragment is appended to an outer
      // query that does not select those aliases.
      orderBySql.append(sortField.getColumnName()).append(" ");

      if (sortField.isSortOrderAscending() == true)
        orderBySql.append("asc ");
      else
        orderBySql.append("desc ");
    }

    // supply default sort order if none is given
    if (_sortFields.length < 1) {
      // Falls back to import date when no sort fields are given.
      orderBySql.append(" import_dt ");
    }


    return orderBySql.toString();
  }

  /**
   * Return all the bound values required to set values for the
   * prepared statement.
   */
  public List getConditionValues() {
    List conditionValues = new ArrayList();
    for (int ii=0; ii<_fields.length; ii++) {
      DatabaseSearchField field = (DatabaseSearchField)_fields[ii];

      if (field.getConditionValues().size() > 0) {
        conditionValues.addAll(field.getConditionValues());
      }
    }
    return conditionValues;
  }
  
  /**
   * Return true if the supplied table name is one of the tables being searched
   * against in the sort field list array. 
   */
  private boolean sortFieldListContainsTable(String tableName) {
    for (int ii = 0; ii< _sortFields.length; ii++) {
      DatabaseSearchSortField sortField = (DatabaseSearchSortField)_sortFields[ii];
      
      // Table names are compared ignoring case, matching isUOISTable.
      if (sortField.getTableName().equalsIgnoreCase(tableName))
        return true;
    }
    return false;
  }

  public GroupingAttribute getGroupBy() {
    return groupBy;
  }

  public void setGroupBy(GroupingAttribute groupBy) {
    this.groupBy = groupBy;
  }
}
