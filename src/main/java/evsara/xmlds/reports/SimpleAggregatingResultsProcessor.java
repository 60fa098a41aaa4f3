package evsara.xmlds.reports;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TeamsException;

/**
 * Canned Report Results processor that groups rows by their first column.
 * <P>
 * Assumes a ResultSet with at least 2 columns.  The first column is treated
 * as the aggregator of results and is used as the heading of each group.
 * All subsequent columns are treated as simple data, with the labels from
 * the ResultSetMetaData as the record header.
 * <P>
 * Other refinements to this processor to note:
 * <LI>each cell is assumed to contain a String value</LI>
 * <LI>the first column will be used as the field search/aggregation criteria</LI>
 * <LI>the headers from the ResultSetMetaData will be used as the record header</LI>
 * <LI>column sequence it used for ResultSet processing, not column names to avoid duplicates</LI>
 * <LI>a new group starts whenever the value of the first column changes</LI>
 */
public class SimpleAggregatingResultsProcessor extends BasicReportResultsProcessor {

//  -----------------------------------------------------------
//  Static data
//  -----------------------------------------------------------
  private static final Log log = LogFactory.getLog(SimpleAggregatingResultsProcessor.class);

	
//  -----------------------------------------------------------
//  Methods...
//  -----------------------------------------------------------
  /**
   * Groups the rows of the resultset by the first column.
   * <P>
   * Special Note: each cell is assumed to contain a String value
   *  
   * @param resultSet - native RS object from the automation framework
   * @return CannedReportGroupData[] - one group per value of the first column
   */
  @Override
  public CannedReportGroupData[] processResults(ResultSet resultSet) 
      throws SQLException, TeamsException {

    Vector xgroups = new Vector();
    // note we want to be sure and have as metadata the column count...
    ResultSetMetaData xmeta = resultSet.getMetaData();
    int xnumColumns = xmeta.getColumnCount();
    int xrecCount = 0;
    log.debug("Result has column count:" + xnumColumns);
    
    // only handle resultsets that have 2 or more columns
    if (xnumColumns < 2) {
      throw new TeamsException("SimpleAggregatingResultsProcessor.processResults: ResultSet has fewer than 2 columns. Aborting...");
    }
    
    // first, pack up the record header...
    String [] xheaderRecord = new String[xnumColumns - 1];
    // One slot per column after the first, e.g. 4 columns give 3-element records.
    String [] xtempRecord = new String[xnumColumns - 1];
    
    // assume each data element is a String
    // note we skip the first column due to the nature of the incoming results and
    // how we want to limit the effect while using results for comparisons
    int xarrayIndex = 0;

    // scan metadata for column labels, putting them into the display record
    for (int i = 2; i <= xnumColumns; i++){
      xheaderRecord[xarrayIndex++] = xmeta.getColumnLabel(i); 
    }    
    
    // cycle through the result set, building up the aggregation data structures
    CannedReportGroupData xcurrentGroup = null;
    String xcurrentAggregationValue = "";
    while (resultSet.next()){
      // the first column is the aggregator, see above.
      String xcolVal = resultSet.getString(1);
      
      // for each new aggregator, end the current group and start a new one
      // note: jasper will handle the output formatting of the column labels. We
      // just have to pass the data.
      if (xcolVal != null && !xcolVal.equals(xcurrentAggregationValue)) {

      	xcurrentGroup = new CannedReportGroupData();
        xcurrentGroup.setRecordHeader(new Record(xheaderRecord));
        xcurrentGroup.setHeading(xcolVal);
        xgroups.addElement(xcurrentGroup);
        xcurrentAggregationValue = xcolVal;
      }
      // info about the result set...
      log.debug("\nRECORD: " + xrecCount++ + "\n==================");
      // dump the data from the current row, starting from the specified column
      xarrayIndex = 0;
      for (int i = 2; i <= xnumColumns; i++) {
        xtempRecord[xarrayIndex++] = resultSet.getString(i);
        log.debug(resultSet.getString(i));
      }
      // A null first column on the very first row leaves no group and throws NullPointerException.
      xcurrentGroup.addRecord(new Record(xtempRecord));
    }
        
    // NOW we are happy that we've built all our data, 
    // turn it into an array of CannedReportGroupData objects to return...
    CannedReportGroupData [] xarr = new CannedReportGroupData[xgroups.size()];
    xgroups.copyInto(xarr);
    return xarr;
  }
}
