/*
 * Builds an SQL SELECT statement from pieces gathered separately: a field list, an ordered FROM
 * list, free where text, equality join conditions and an order-by list. The constructor registers
 * the core table uois first, under alias t0, and selects its distinct uoi_id, so later tables are
 * normally joined to that column. Each new table's alias is "t" plus the number of FROM entries at
 * that moment. Inner joins become conditions ANDed after the where text, while outer joins
 * rearrange the FROM list into LEFT OUTER JOIN groups. getSelectSql concatenates everything, so it
 * should be called after all additions.
 */
package com.eldanex.server.search.util;

import com.eldanex.entity.TeamsIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchSqlBuilderUtil
{

    private static final Log log = LogFactory.getLog(SearchSqlBuilderUtil.class);
    private static final String CORE_JOIN_TABLE = "uois";
    private static final String CORE_JOIN_COLUMN = "uoi_id";
    private static final String LEFT_OUTER_JOIN = "LEFT OUTER JOIN";
    /**
     * Inner joins are written as comma-separated tables, and the comma entry also marks the
     * boundary between table groups in the FROM list.
     */
    private static final String INNER_JOIN = ",";
    
    /**
     * The field, where, sort and join buffers are each appended to in call order and read back as
     * they stand.
     */
    private StringBuilder fieldPart = new StringBuilder(256);
    private StringBuilder wherePart = new StringBuilder(256);
    private StringBuilder sortPart = new StringBuilder(256);
    private StringBuilder joinPart = new StringBuilder(256);

    /**
     * Ordered FROM entries (tables, comma separators, LEFT OUTER JOIN keywords and ON clauses),
     * rendered space-separated by getFromPart.
     */
    private List<FromPart> fromTablesList = new ArrayList<FromPart>();
    /**
     * Starts at 1 and is handed out and incremented by getNextContainsLabelId.
     */
    private int containsLabelId = 1;
    /**
     * Set once by the constructor; it is t0 because the core table is the first entry.
     */
    private String coreTableAlias = "";

    /**
     * Accumulates the arguments passed to appendWherePartWithArgs, in call order.
     */
    private ArrayList argList = new ArrayList();

    /**
     * Registering the core table first fixes its alias as t0 and starts the field part as
     * "distinct t0.uoi_id", so any later field text needs its own leading separator.
     */
    public SearchSqlBuilderUtil()
    {
        coreTableAlias = addFromTableNoJoin(CORE_JOIN_TABLE);
        appendFieldPart("distinct ");
        appendFieldPart(coreTableAlias);
        appendFieldPart(".");
        appendFieldPart(CORE_JOIN_COLUMN);
    }

    /**
     * Entries are joined by single spaces, e.g. [uois t0, ",", foo t1] becomes "uois t0 , foo t1".
     */
    public String getFromPart()
    {
        StringBuilder from = new StringBuilder();

        Iterator it = fromTablesList.iterator();
        while (it.hasNext()) {
            from.append(((FromPart) it.next()).toString());
            if (it.hasNext()) {
                from.append(" ");
            }
        }

        return from.toString();
    }

    public void appendWherePart(String text)
    {

        wherePart.append(text);
    }

    public void appendWherePartWithArgs(String text, List argList)
    {
        wherePart.append(text);
        this.argList.addAll(argList);
    }


    /**
     * Lowercases all appended text, literals included.
     */
    public void appendFieldPart(String text)
    {

        fieldPart.append(text.toLowerCase());
    }

    private void appendJoinPart(String text)
    {

        joinPart.append(text);
    }

    public String addFromTableNoJoin(String tableName)
    {

        return addFromTableJoinExplicit(tableName, null, false, null, null, false);
    }

    public String addFromCoreTableNoJoin()
    {

        return addFromTableJoinExplicit(CORE_JOIN_TABLE, null, false, null, null, false);
    }

    /**
     * With isOuterJoin false, the equality on uoi_id goes to the join part; with true, the table
     * is moved into a LEFT OUTER JOIN group with the core table.
     */
    public String addFromTableJoinToCoreAssetId(String tableName, boolean isOuterJoin)
    {

        return addFromTableJoinExplicit(tableName, CORE_JOIN_COLUMN, false, this.coreTableAlias,
                CORE_JOIN_COLUMN, isOuterJoin);
    }

    /**
     * Returns the alias used for tableName. col1, alias2 and col2 matter only when alias2 is
     * non-null. Only isCol2Outer chooses between outer and inner join, because addJoinExplicit
     * ignores its isOuter1 argument.
     */
    public String addFromTableJoinExplicit(String tableName, String col1, boolean isCol1Outer, String alias2, String col2, boolean isCol2Outer)
    {
        String alias1 = null;
        FromPart f = null;
        DbTable d = null;

        int size = this.fromTablesList.size();
        if (size < 0) { size = 0; }
        
        // Asking for the core table again, once the list has entries, reuses coreTableAlias
        // instead of adding a second copy.
        if (size > 0 && tableName.equalsIgnoreCase(CORE_JOIN_TABLE)) {
            alias1 = coreTableAlias;
        } else {
            // Aliases count list entries, commas included: [uois t0] has size 1, so the next table
            // is t1 and the list becomes [uois t0, ",", foo t1]; the table after that gets t3.
            alias1 = "t" + Integer.toString(size);
    
            d = new DbTable(tableName.toLowerCase(), alias1);
    
            // Every table except the first is preceded by a comma entry.
            if (!fromTablesList.isEmpty()) {
                f = new JoinClause(INNER_JOIN);
                fromTablesList.add(f);
            }
            fromTablesList.add(d);
        }

        if (alias2 != null) {
            addJoinExplicit(alias1, col1, isCol1Outer, alias2, col2, isCol2Outer);
        }

        return alias1;
    }

    public void addJoinToCoreAssetId(String tableAlias)
    {
        addJoinExplicit(tableAlias, CORE_JOIN_COLUMN, false, coreTableAlias, CORE_JOIN_COLUMN, false);
    }

    /**
     * Does nothing when both aliases are equal. An outer join pulls both tables out of the list
     * and appends "t1 ... LEFT OUTER JOIN t2 ON ..." at the end. Any other join appends an
     * equality to the join part.
     */
    private void addJoinExplicit(String alias1, String col1, boolean isOuter1, String alias2, String col2,
            boolean isOuter2)
    {
    	log.trace(">>addJoinExplicit()");
    	
        if (!alias1.equals(alias2)) {
            if (isOuter2) {
                if (log.isDebugEnabled()) {
                    StringBuilder tables = new StringBuilder();
                    tables.append("Table List:");
                    for (int i = 0; i < this.fromTablesList.size(); i++) {
                        tables.append("\n").append(fromTablesList.get(i).toString());
                    }
                    log.debug(tables.toString());
                }

                int t1Index = findTableFromAlias(alias1);
                int t2Index = findTableFromAlias(alias2);
                // The table found earlier in the list becomes the left side, with the columns
                // swapped to match. t1Index takes the earlier position because that entry is
                // removed first.
                if (t1Index > t2Index) {
                    log.debug("Swapping table aliases:");
                    log.debug(alias1 + "," + alias2 + " --> " + alias2 + "," + alias1);
                    String temp = alias2;
                    alias2 = alias1;
                    alias1 = temp;
                    temp = col2;
                    col2 = col1;
                    col1 = temp;
                    t1Index = t2Index;
                }

                log.debug("Removing [" + t1Index + "]: " + fromTablesList.get(t1Index).toString());
                // Each table is removed together with the comma entry that follows it, if any, so
                // no dangling separator is left. Outer joins already chained to t1 move with it.
                DbTable t1 = (DbTable) fromTablesList.remove(t1Index);
                List<FromPart> t1Joins = new ArrayList<FromPart>();
                while (t1Index < fromTablesList.size()
                        && !fromTablesList.get(t1Index).toString().equals(INNER_JOIN)) {
                    t1Joins.add(fromTablesList.remove(t1Index));
                }
                // Drops the comma that followed t1's group, if any.
                if (t1Index < fromTablesList.size()) {
                    log.debug("Removing [" + t1Index + "]: " + fromTablesList.get(t1Index).toString());
                    fromTablesList.remove(t1Index);
                }
                
                // Looked up again because the removals above shifted the indices.
                t2Index = findTableFromAlias(alias2);
                log.debug("Removing [" + t2Index + "]: " + fromTablesList.get(t2Index).toString());
                DbTable t2 = (DbTable) fromTablesList.remove(t2Index);
                // Removes the entry after t2, expected to be its comma. If t2 was last, the comma
                // before it stays in the list.
                if (t2Index < fromTablesList.size()) {
                    log.debug("Removing [" + t2Index + "]: " + fromTablesList.get(t2Index).toString());
                    fromTablesList.remove(t2Index);
                }
                
                
                
                //If this isn't the only table in the list, then we have to add a join clause before
                //adding the table
                if (!fromTablesList.isEmpty()) {
                    // A comma left trailing by the removals is reused, not doubled.
                    if (!fromTablesList.get(fromTablesList.size()-1).toString().equals(INNER_JOIN)) {
                        fromTablesList.add(new JoinClause(INNER_JOIN));
                    }
                }
                
                // Worked case: [uois t0, ",", foo t1] with an outer join from t1 to t0 on uoi_id
                // swaps to t0/t1 and empties the list, then rebuilds it as "uois t0 LEFT OUTER
                // JOIN foo t1 ON t0.uoi_id = t1.uoi_id".
                fromTablesList.add(t1);
                fromTablesList.addAll(t1Joins);
                fromTablesList.add(new JoinClause(LEFT_OUTER_JOIN));
                fromTablesList.add(t2);
                fromTablesList.add(new OnClause(alias1, col1, alias2, col2));
                
                if (log.isDebugEnabled()) {
                    StringBuilder tables = new StringBuilder();
                    tables.append("Table List:");
                    for (int i = 0; i < this.fromTablesList.size(); i++) {
                        tables.append("\n").append(fromTablesList.get(i).toString());
                    }
                    log.debug(tables.toString());
                }
                
            } else {
                // Inner joins are chained with " and " and their column names lowercased, e.g.
                // "t0.uoi_id = t1.uoi_id".
                if (joinPart.length() > 0) {
                    appendJoinPart(" and ");
                }
    
                appendJoinPart(alias1);
                appendJoinPart(".");
                appendJoinPart(col1.toLowerCase());
                appendJoinPart(" = ");
                appendJoinPart(alias2);
                appendJoinPart(".");
                appendJoinPart(col2.toLowerCase());
            }

        }
        log.trace("<<addJoinExplicit()");
    }

    public String getWherePart()
    {

        return wherePart.toString();
    }

    /**
     * Post-increment returns 1 on the first call, then 2, and so on.
     */
    public int getNextContainsLabelId()
    {
        return containsLabelId++;
    }

    public String getFieldPart()
    {

        return fieldPart.toString();
    }

    public String getSortPart()
    {

        return sortPart.toString();
    }

    public boolean hasSortPart()
    {

        if (sortPart.length() > 0) {
            return true;
        }
        return false;

    }

    /**
     * The first call writes " order by " and later calls write ", ", giving for example " order by
     * a, b".
     */
    public void addSortClause(String text)
    {

        if (!hasSortPart()) {
            sortPart.append(" order by ");
            sortPart.append(text.toLowerCase());
        } else {
            sortPart.append(", ");
            sortPart.append(text.toLowerCase());
        }
    }

    public String getJoinPart()
    {

        return joinPart.toString();
    }

    public String getCoreTableAlias()
    {
        return coreTableAlias;
    }

    /**
     * The result has the shape "select F from T where  (W)  and J". W is parenthesised so that any
     * OR inside it cannot bind across the ANDed join conditions.
     */
    public String getSelectSql()
    {

        StringBuilder selectSql = new StringBuilder(256);
        selectSql.append("select ");
        selectSql.append(getFieldPart());

        // select fields from tables
        selectSql.append(" from ");
        selectSql.append(getFromPart());

        // WHERE clauses
        if (wherePart.length() > 0 || joinPart.length() > 0) {
            selectSql.append(" where ");
        }

        if (wherePart.length() > 0) {
            selectSql.append(" (");
            selectSql.append(getWherePart());
            selectSql.append(") ");
            if (joinPart.length() > 0) {
                selectSql.append(" and ");
            }
        }

        selectSql.append(getJoinPart());

        log.debug("SQL:  " + selectSql.toString());
        return selectSql.toString();
    }

    /**
     * Adds IN clauses on the core asset id, with at most 1000 ids per IN clause,
     * joined by OR.
     * 
     * @param assetsIds
     */
    public void addCoreAssetIdInClause(TeamsIdentifier[] assetsIds)
    {

        String tableAlias;
        boolean firstTime = true;
        // i advances only in the inner loop, and each outer pass opens one IN group of at most
        // 1000 ids. For example, 2500 ids give groups of 1000, 1000 and 500 joined by OR. An empty
        // array adds nothing.
        for (int i = 0; i < assetsIds.length;) {
            // Returns the existing core alias, since the constructor already put the core table in
            // the list.
            tableAlias = addFromCoreTableNoJoin();
            if (!firstTime) {
                appendWherePart(" OR ");
            }
            firstTime = false;
            appendWherePart(tableAlias);
            appendWherePart(".");
            appendWherePart(CORE_JOIN_COLUMN);
            appendWherePart(" IN ( ");
            for (int j = 0; j < 1000 && i < assetsIds.length; i++, j++) {
                if (j > 0) {
                    appendWherePart(", ");
                }
                appendWherePart("'");
                String assetId = assetsIds[i].asString();
                // Doubling single quotes keeps the id inside its quoted SQL literal.
                appendWherePart(assetId == null ? null : assetId.replace("'", "''"));
                appendWherePart("'");
            }
            appendWherePart(" ) ");

        }

    }

    /**
     * Appends "t0.uoi_id = ? " with no leading connective, so any earlier where text must already
     * end in one. The caller binds the value.
     */
    public void addCoreAssetIdEqualsClause()
    {

        String tableAlias;

        tableAlias = addFromCoreTableNoJoin();
        appendWherePart(tableAlias);
        appendWherePart(".");
        appendWherePart(CORE_JOIN_COLUMN);
        appendWherePart(" = ? ");

    }
    
    /**
     * Checks only table entries and returns the index of the first alias that matches, or -1 when
     * none does.
     */
    private int findTableFromAlias(String alias) {
        int index = -1;
        DbTable t = null;
        log.debug("Finding table: " + alias);
        for (int i = 0; i < fromTablesList.size(); i++) {
            if (fromTablesList.get(i) instanceof DbTable) {
                t = (DbTable) fromTablesList.get(i);
                log.debug(t.getAlias());
                if (t.getAlias().equals(alias)) {
                    log.debug("FOUND!!");
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * One entry of the FROM list. Its toString text is exactly what getFromPart emits.
     */
    abstract class FromPart
    {

        public abstract String toString();
    }

    /**
     * Holds a comma or the LEFT OUTER JOIN keyword. The comma form is recognised by its toString
     * when group boundaries are located.
     */
    class JoinClause extends FromPart
    {
        private String joinClause = null;
        
        public JoinClause(String joinClause) {
            super();
            this.joinClause = joinClause;
        }
        
        private String getJoinClause()
        {
            return joinClause;
        }
        
        private void setJoinClause(String joinClause)
        {
            this.joinClause = joinClause;
        }

        public String toString()
        {
            return getJoinClause();
        }
    }

    /**
     * Renders "ON a1.c1 = a2.c2" after the outer-joined table.
     */
    class OnClause extends FromPart {

        private String alias1 = null;
        private String column1 = null;
        private String alias2 = null;
        private String column2 = null;

        public OnClause(String alias1, String column1, String alias2, String column2)
        {
            super();
            
            this.alias1 = alias1;
            this.column1 = column1;
            this.alias2 = alias2;
            this.column2 = column2;
        }

        @Override
        public String toString()
        {
            StringBuilder out = new StringBuilder();
            out.append("ON ").append(alias1).append(".").append(column1);
            out.append(" = ").append(alias2).append(".").append(column2);
            
            return out.toString();
        }

        public String getAlias1()
        {
            return alias1;
        }

        public void setAlias1(String alias1)
        {
            this.alias1 = alias1;
        }

        public String getAlias2()
        {
            return alias2;
        }

        public void setAlias2(String alias2)
        {
            this.alias2 = alias2;
        }

        public String getColumn1()
        {
            return column1;
        }

        public void setColumn1(String column1)
        {
            this.column1 = column1;
        }

        public String getColumn2()
        {
            return column2;
        }

        public void setColumn2(String column2)
        {
            this.column2 = column2;
        }
        
        
    }

    /**
     * Renders as "name alias", e.g. "uois t0".
     */
    class DbTable extends FromPart
    {

        // table name
        private String name = null;

        // table alias
        private String alias = null;

        public DbTable(String name, String alias1)
        {
            super();
            setName(name);
            setAlias(alias1);
        }

        private String getName()
        {
            return name;
        }

        private String getAlias()
        {
            return alias;
        }

        private void setName(String name)
        {
            this.name = name;
        }

        private void setAlias(String alias)
        {
            this.alias = alias;
        }

        public String toString()
        {

            return getName() + " " + getAlias();
        }
    }

}
