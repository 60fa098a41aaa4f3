/*
 * Describes one search criterion: the table and alias it reads, its condition text and the values
 * bound to that text, the parentheses and boolean operator that link it to earlier criteria, and
 * whether its table is joined inner or outer.
 */
package com.eldanex.server.search.plugin.helper;

import com.eldanex.server.search.plugin.helper.DatabaseSearchConstants.JoinType;

import java.util.ArrayList;
import java.util.List;

public class DatabaseSearchField {
  private String _tableName = null;
  private String _tableAlias = null;
  private String _columnName = null;
  private String _leftParens = null;
  private String _rightParens = null;
  private String _booleanOperator = null;
  private String _condition = null;
  /**
   * Values for the ? marks in the condition, in order; starts empty, so addConditionValue works
   * without any setup.
   */
  private List<String> _conditionValues = new ArrayList<String>();
  /**
   * Inner join unless setJoinType changes it.
   */
  private JoinType _joinType = JoinType.ANSIInnerJoin;

  public DatabaseSearchField() {
  }

  public String getColumnName() {
    return _columnName;
  }
  public void setColumnName(String columnName) {
    _columnName = columnName;
  }
  public String getTableName() {
    return _tableName;
  }
  public void setTableName(String tableName) {
    _tableName = tableName;
  }
  public String getTableAlias() {
    return _tableAlias;
  }
  public void setTableAlias(String tableAlias) {
    _tableAlias = tableAlias;
  }

  public String getLeftParens() {
    return _leftParens;
  }

  public void setLeftParens(String leftParens) {
    _leftParens = leftParens;
  }

  public String getRightParens() {
    return _rightParens;
  }

  public void setRightParens(String rightParens) {
    _rightParens = rightParens;
  }

  public String getCondition() {
    return _condition;
  }

  public void setCondition(String condition) {
    _condition = condition;
  }

  public void addConditionValue(String conditionValue) {
    _conditionValues.add(conditionValue);
  }

  /**
   * Returns the field's own list, not a copy, so changes made by a caller show up here.
   */
  public List getConditionValues() {
    return _conditionValues;
  }

  public void setConditionValues(List<String> conditionValues) {
    _conditionValues = conditionValues;
  }

  /**
   * DatabaseSearch writes this before the condition only for criteria after the first, so it is
   * ignored on the first field.
   */
  public String getBooleanOperator() {
    return _booleanOperator;
  }

  public void setBooleanOperator(String booleanOperator) {
    _booleanOperator =booleanOperator;
  }

  /**
   * Case-insensitive match; throws NullPointerException if no table name has been set.
   */
  public boolean isUOISTable() {
    return _tableName.equalsIgnoreCase("UOIS");
  }
  
  public boolean isANSIInnerJoin() {
    return _joinType.equals(JoinType.ANSIInnerJoin);
  }
  
  public boolean isANSIOuterJoin() {
    return _joinType.equals(JoinType.ANSIOuterJoin);
  }

  public void setJoinType(JoinType joinType) {
    _joinType = joinType;
  }
}
