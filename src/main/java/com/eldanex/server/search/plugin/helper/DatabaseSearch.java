/*
 * Assembles SQL text for an asset search over the uois table from field criteria, sort fields and
 * a security switch. Each public builder joins the same pieces: buildSelect or a count select,
 * then buildFrom and buildWhere, then an order by or group by tail. buildFrom joins every
 * criterion and sort table outside uois to uoi.uoi_id once per alias. With security on, it also
 * adds policy and group joins that buildWhere completes. setFields and setSortFields must both be
 * given non-null arrays before any builder runs, since the select and from builders loop over them
 * without a null check.
 */
package com.eldanex.server.search.plugin.helper;

import com.eldanex.asset.AssetConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the field criteria, sort criteria and apply security
 * setting of a database search and builds its SQL.
 */
public class DatabaseSearch
{
    /**
     * Criteria in where-clause order; each supplies its condition text, optional parentheses,
     * boolean operator and bound values.
     */
    private DatabaseSearchField[] _fields;

    /**
     * Sort columns; each one is also added to the select list, and its table is joined when it
     * lies outside uois.
     */
    private DatabaseSearchSortField[] _sortFields;

    /**
     * When true, the from and where clauses keep only assets whose security policy grants view
     * permission to one of the user's groups, with the user id left as a placeholder.
     */
    private boolean _applySecurity = false;
    
	/**
	 * Read and written only through its getter and setter; the group-count builder takes its own
	 * argument instead.
	 */
	private AssetConstants.GroupingAttribute groupBy;

    public void setFields(DatabaseSearchField[] fields)
    {
        _fields = fields;
    }

    public void setSortFields(DatabaseSearchSortField[] sortFields)
    {
        _sortFields = sortFields;
    }

    public DatabaseSearchField[] getFields()
    {
        return _fields;
    }

    public DatabaseSearchSortField[] getSortFields()
    {
        return _sortFields;
    }

    public boolean isApplySecurity()
    {
        return _applySecurity;
    }

    public void setApplySecurity(boolean applySecurity)
    {
        _applySecurity = applySecurity;
    }

    /**
     * Full query. For example, one ascending sort field on a table outside uois, with table alias
     * md, column name and sort alias s0, gives: select distinct uoi.uoi_id, md.name s0 from uois
     * uoi left outer join that table md on uoi.uoi_id = md.uoi_id order by s0 asc.
     */
    public String toSQLString()
    {
        StringBuilder finalSql = new StringBuilder(500);
        finalSql.append(buildSelect());
        finalSql.append(buildFrom());
        finalSql.append(buildWhere());
        finalSql.append(buildOrderBy());
        return finalSql.toString();
    }
    
    public String toSQLStringWithOutOrderBy()
    {
        StringBuilder finalSql = new StringBuilder(500);
        finalSql.append(buildSelect());
        finalSql.append(buildFrom());
        finalSql.append(buildWhere());
        
        return finalSql.toString();
    }

    
    /**
     * Wraps the distinct id query as the subquery asset_types and groups it by the derived
     * Asset_type; buildAssetTypeCountSelect opens the parenthesis that the tail here closes.
     */
    public String toAssetTypeCountSQLString() {
        StringBuilder finalSql = new StringBuilder(500);
        finalSql.append(buildAssetTypeCountSelect());
        finalSql.append(buildFrom());
        finalSql.append(buildWhere());
        finalSql.append(") asset_types group by Asset_type");
        return finalSql.toString();
    }
    
    /**
     * Counts distinct uois per content type when groupBy is CONTENT_TYPE; any other value, null
     * included, groups by metadata model id. The selected column and the group by column always
     * match.
     */
    public String toGrroupAssetCountSQLString(AssetConstants.GroupingAttribute groupBy) {
        StringBuilder finalSql = new StringBuilder(500);
        finalSql.append("select count(distinct uoi.uoi_id), ");
        if(AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(groupBy)) {
        	finalSql.append(" uoi.content_type ");
        }else {
        	finalSql.append(" uoi.meta_model_id ");
        }
        finalSql.append(buildFrom());
        finalSql.append(buildWhere());
        if(AssetConstants.GroupingAttribute.CONTENT_TYPE.equals(groupBy)) {
        	finalSql.append(" group by uoi.content_type ");
        }else {
        	finalSql.append(" group by uoi.meta_model_id");
        }
        return finalSql.toString();
    }

    /**
     * Builds the select statement without an order by clause.
     * 
     * @return the SQL
     */
    public String toStringForSQLServerInsert()
    {
        StringBuilder finalSql = new StringBuilder(500);
        finalSql.append(buildSelect());
        finalSql.append(buildFrom());
        finalSql.append(buildWhere());

        return finalSql.toString();
    }

    /**
     * Builds the select statement without an order by clause, the same as
     * the SQL Server form.
     * 
     * @return the SQL
     */
    public String toStringForPostgresqlInsert()
    {
        return toStringForSQLServerInsert();
    }
    
    /**
     * @return order by clause
     */
    public String getOrderByClause(){
    	return buildOrderBy();
    }

    private String buildSelect()
    {
        StringBuilder selectSql = new StringBuilder(500);

        selectSql.append("select distinct uoi.uoi_id");
        
        for (int i = 0; i < _sortFields.length; i++)
        {
            DatabaseSearchSortField sortField = _sortFields[i];
            selectSql.append(", ");
            selectSql.append(sortField.getTableAlias());
            selectSql.append(".");
            selectSql.append(sortField.getColumnName());
            selectSql.append(" ");
            selectSql.append(sortField.getSortColumnAlias());

        }
        return selectSql.toString();
    }

    /**
     * The CASE tests run in order, so a participant is USER even if it is also a container. A row
     * that matches none of them, such as a non-container shortcut, gets a null Asset_type and is
     * counted in a null group.
     */
    private String buildAssetTypeCountSelect() {
        return " select Asset_type, COUNT(*) AS Asset_Type_count from (select distinct uoi.uoi_id, "
                + "CASE "
                + "               WHEN meta_model_id = 'ELDANEX.MODEL.PARTICIPANT' "
                + "               THEN 'USER' "
                + "               WHEN data_type = 'CONTAINER' "
                + "               THEN 'CONTAINER' "
                + "               WHEN content_type <> 'SHORTCUT' "
                + "               THEN 'ASSET' "
                + "END AS Asset_type";
    }

    private String buildFrom()
    {
        StringBuilder selectFromSql = new StringBuilder(500);
        Map<String, DatabaseSearchField> joinedTables = new HashMap<String, DatabaseSearchField>();
        Map<String, DatabaseSearchField> joinedSortTables = new HashMap<String, DatabaseSearchField>();
        HashSet<String> uoiMetadataFieldGroups = new HashSet<String>();

        selectFromSql.append(" from uois uoi");

        // A criterion column in uois needs no join. A criterion whose table is also used by a sort
        // field is left for the sort-field loop below, where that table is joined as a left outer
        // join.
        for (int i = 0; i < _fields.length; i++)
        {
            DatabaseSearchField field = _fields[i];
            boolean isAUOIColumn = field.isUOISTable()
                    || sortFieldListContainsTable(field.getTableName());

            if (!isAUOIColumn)
            {
                // skip ones that are already listed in the joined tables
                if (!joinedTables.containsKey(field.getTableAlias()))
                {
                    // put them into the joined tables so we don't include them
                    // twice

                    joinedTables.put(field.getTableAlias(), field);
                    // The first criterion seen for an alias decides whether its table is inner or
                    // left outer joined.
                    if (field.isANSIInnerJoin())
                    {
                        selectFromSql.append(" inner join ");
                    }
                    else
                    {
                        selectFromSql.append(" left outer join ");
                    }

                    selectFromSql.append(field.getTableName());
                    selectFromSql.append(" ");
                    selectFromSql.append(field.getTableAlias());
                    selectFromSql.append(" on uoi.uoi_id = ");
                    selectFromSql.append(field.getTableAlias());
                    selectFromSql.append(".");
                    selectFromSql.append("uoi_id");
                }
            }
        }

        // The user_group_users join is tied only to the user id placeholder; buildWhere adds the
        // match between the user's groups and the policy's group. This placeholder comes before
        // any in the where conditions, so it takes the first parameter position.
        if (_applySecurity)
        {
            selectFromSql.append(" inner join security_policy_uois spu on uoi.uoi_id = spu.uoi_id ");
            selectFromSql
                    .append(" inner join security_policy_permissions spp on spp.sec_policy_id = spu.sec_policy_id and spp.ASSET_VIEW_PERM = 'Y' ");
            selectFromSql.append(" inner join user_group_users ugu on ugu.user_id = ? ");
        }

        // add any sort fields (skip ones that are already included as criteria)
        for (int i = 0; i < _sortFields.length; i++)
        {
            DatabaseSearchSortField sortField = _sortFields[i];
            // Sort tables outside uois are always left outer joined, so assets with no row in a
            // sort table still come back.
            boolean isAUOIColumn = sortField.isUOISTable();

            if (!isAUOIColumn)
            {

                // skip ones that are already listed in the joined tables
                if (!joinedSortTables.containsKey(sortField.getTableAlias()))
                {
                    // put them into the joined tables so we don't include them
                    // twice
                    joinedSortTables.put(sortField.getTableAlias(), sortField);

                    selectFromSql.append(" left outer join ");
                    selectFromSql.append(sortField.getTableName());
                    selectFromSql.append(" ");
                    selectFromSql.append(sortField.getTableAlias());
                    selectFromSql.append(" on uoi.uoi_id = ");
                    selectFromSql.append(sortField.getTableAlias());
                    selectFromSql.append(".");
                    selectFromSql.append("uoi_id");
                }
            }
        }

        return selectFromSql.toString();

    }

    private String buildWhere()
    {
        StringBuilder whereSql = new StringBuilder(500);
        // The first field's boolean operator is skipped, "not" becomes "and not", and any other
        // operator is written as given. For example, conditions A and B, with B's operator "not",
        // give where ( A and not B ) with extra spaces.
        if (_fields != null && _fields.length > 0)
        {
            whereSql.append(" where ( ");
            for (int i = 0; i < _fields.length; i++)
            {
                DatabaseSearchField field = _fields[i];
                if ((field.getBooleanOperator() != null) && (i > 0))
                {
                    if ("not".equalsIgnoreCase(field.getBooleanOperator()))
                    {
                        whereSql.append("and not");
                    }
                    else
                    {
                        whereSql.append(field.getBooleanOperator());
                    }
                    whereSql.append(" ");
                }
                if (field.getLeftParens() != null)
                {
                    whereSql.append(field.getLeftParens());
                    whereSql.append(" ");
                }
                whereSql.append(field.getCondition());
                whereSql.append(" ");
                if (field.getRightParens() != null)
                {
                    whereSql.append(field.getRightParens());
                }
                whereSql.append(" ");
            }
            whereSql.append(") ");
        }
        // The group match for security is added whether or not there are fields, so the user
        // group join is always limited.
        if (_applySecurity)
        {
            // With no fields, whereSql is still empty here, so the security match opens the where
            // clause itself.
            whereSql.append(whereSql.length() > 0 ? " and " : " where ");
            whereSql.append("spp.user_group_id = ugu.user_group_id ");
        }
        return whereSql.toString();
    }

    /**
     * Orders by the sort aliases that buildSelect put in the select list; with select distinct,
     * the ordered columns have to be selected. Returns an empty string when there are no sort
     * fields.
     */
    public String buildOrderBy()
    {
        StringBuilder orderBySql = new StringBuilder(500);
        if (_sortFields.length > 0)
        {
            orderBySql.append(" order by ");
        }
        for (int i = 0; i < _sortFields.length; i++)
        {
            DatabaseSearchSortField sortField = _sortFields[i];
            if (i > 0)
            {
                orderBySql.append(", ");
            }
            orderBySql.append(sortField.getSortColumnAlias());
            orderBySql.append(" ");

            if (sortField.isSortOrderAscending())
            {
                orderBySql.append("asc ");
            }
            else
            {
                orderBySql.append("desc ");
            }
        }
        return orderBySql.toString();
    }
    // Always ends the order by clause with UOI_ID so the result order is stable.
    public String buildOrderForSQLDirectSearch() {
        StringBuilder orderBySql = new StringBuilder(500);
        boolean uoiIdFlag = false;
        orderBySql.append(" order by ");

        
        for (int i = 0; i < _sortFields.length; i++) {
            DatabaseSearchSortField sortField = _sortFields[i];
            if(sortField.getColumnName().equalsIgnoreCase("UOI_ID")) {
                uoiIdFlag = true ;
            }
            if (i > 0) {
                orderBySql.append(", ");
            }
            orderBySql.append(sortField.getSortColumnAlias());
            orderBySql.append(" ");

            if (sortField.isSortOrderAscending()) {
                orderBySql.append("asc ");
            } else {
                orderBySql.append("desc ");
            }
        }
        // Without sort fields, the order falls back to import_dt then UOI_ID. Otherwise UOI_ID is
        // appended unless a sort field's column name already is UOI_ID, ignoring case. For
        // example, one descending sort alias s0 gives order by s0 desc ,UOI_ID.
        if(_sortFields.length < 1) {
            orderBySql.append(" import_dt,UOI_ID ");
        }
        else if(!uoiIdFlag) {
            orderBySql.append(",UOI_ID ");
        }
        return orderBySql.toString();
    }


    /**
     * Gathers each field's values in field order, so the values line up with the where clause as
     * long as each condition's placeholders follow its own value order.
     */
    public List getConditionValues()
    {
        List conditionValues = new ArrayList();
        for (int i = 0; i < _fields.length; i++)
        {
            DatabaseSearchField field = _fields[i];
            if (field.getConditionValues().size() > 0)
            {
                conditionValues.addAll(field.getConditionValues());
            }
        }
        return conditionValues;
    }

    /**
     * Table names are compared ignoring case, so a criterion table written in another case still
     * counts as a sort table.
     */
    private boolean sortFieldListContainsTable(String tableName)
    {
        for (int i = 0; i < _sortFields.length; i++)
        {
            DatabaseSearchSortField sortField = _sortFields[i];
            if (sortField.getTableName().equalsIgnoreCase(tableName))
            {
                return true;
            }
        }
        return false;
    }

	public AssetConstants.GroupingAttribute getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(AssetConstants.GroupingAttribute groupBy) {
		this.groupBy = groupBy;
	}
}
