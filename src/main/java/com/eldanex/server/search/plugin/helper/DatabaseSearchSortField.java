/*
 * Sort criterion: a search field that also carries a direction, ascending unless set otherwise,
 * and a column alias.
 */
package com.eldanex.server.search.plugin.helper;

import com.eldanex.server.search.plugin.helper.DatabaseSearchConstants.SortOrder;

public class DatabaseSearchSortField extends DatabaseSearchField
{
  private SortOrder _sortOrder = SortOrder.Ascending;
  private String _sortColumnAlias = null;

  public DatabaseSearchSortField() {
  }
  
  public void setSortOrderAscending() {
    _sortOrder = SortOrder.Ascending;
  }
  
  public void setSortOrderDescending() {
    _sortOrder = SortOrder.Descending;
  }
  
  public boolean isSortOrderAscending() {
    return _sortOrder == SortOrder.Ascending;
  }
  
  public boolean isSortOrderDescending() {
    return _sortOrder == SortOrder.Descending;
  }
  
  public String getSortColumnAlias() {
    return _sortColumnAlias;
  }
  
  /**
   * DatabaseSearch writes this alias after the column in the select list and again in the order by
   * clause, so ordering refers to the selected column.
   */
  public void setSortColumnAlias(String sortColumnAlias) {
    _sortColumnAlias = sortColumnAlias;
  }
  
}
