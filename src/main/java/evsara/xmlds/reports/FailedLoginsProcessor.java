package evsara.xmlds.reports;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TeamsException;

/**
 * Canned Report Results processor supporting the Failed Logins report.
 * <P>
 * Assumes a ResultSet with at least 2 columns.  The first column is treated
 * as the aggregator of results and is used as the heading of each group.
 * The last column holds the application message; only rows whose message
 * contains "Failed login." are kept.  The columns in between are passed on
 * as simple data, with the labels from the ResultSetMetaData as the header.
 * <P>
 * Other refinements to this processor to note:
 * <LI>each cell is assumed to contain a String value</LI>
 * <LI>the first column will be used as the field search/aggregation criteria</LI>
 * <LI>the headers from the ResultSetMetaData will be used as the record header</LI>
 * <LI>column sequence it used for ResultSet processing, not column names to avoid duplicates</LI>
 * <LI>each group gets a summary with the number of failures</LI>
 */
public class FailedLoginsProcessor extends BasicReportResultsProcessor {

//  -----------------------------------------------------------
//  Static data
//  -----------------------------------------------------------
  private static final Log log = LogFactory.getLog(FailedLoginsProcessor.class);

	
//  -----------------------------------------------------------
//  Methods...
//  -----------------------------------------------------------
  /**
   * Groups the failed login rows by the first column.
   * <P>
   * Special Note: each cell is assumed to contain a String value
   *  
   * @param resultSet - native RS object from the automation framework
   * @return CannedReportGroupData[] - one group per value of the first column
   */
  @Override
  public CannedReportGroupData[] processResults(ResultSet resultSet) 
      throws SQLException, TeamsException {

    // note we want to be sure and have as metadata the column count...
    ResultSetMetaData xmeta = resultSet.getMetaData();
    int xnumColumns = xmeta.getColumnCount();
    int xrecCount = 0;
    log.debug("Result has column count:" + xnumColumns);
    
    // only handle resultsets that have 2 or more columns
    if (xnumColumns < 2) {
      // Exactly two columns give empty records, since only the columns between the first and last
      // are kept.
      throw new TeamsException("BasicReportDataProcessor.processResults: ResultSet has fewer than 2 columns. Aborting...");
    }
    
    // prepare to organize the data into groups
    Vector xgroups = new Vector();
    
    // first, pack up the record header...
    String [] xheaderRecord = new String[xnumColumns - 2];
    String [] xtempRecord = new String[xnumColumns - 2];
    
    // assume each data element is a String
    // note we skip the first and the last column: the first is the aggregator
    // and the last is the application message
    int xarrayIndex = 0;

    // scan metadata for column labels, putting them into the display record
    for (int i = 2; i < xnumColumns; i++){
      // JDBC columns are 1-based, so labels for columns 2 through n-1 fill indexes 0 through n-3.
      xheaderRecord[xarrayIndex++] = xmeta.getColumnLabel(i); 
    }
    
    // cycle through the result set, building up the aggregation data structures
    CannedReportGroupData xcurrentGroup = new CannedReportGroupData();
    // Grouping only detects changes between adjacent rows, so the rows must be ordered by the
    // first column or a user splits into several groups.
    String xcurrentAggregationValue = "";
    int xfailuresForUser = 0; // store the number of failures per user
    while (resultSet.next()){
    	
      // filter out all records that are not failed logins...
      String xappMsg = resultSet.getString(xnumColumns);
      // Rows whose message column is null are skipped.
      if (xappMsg == null || xappMsg.indexOf("Failed login.") == -1) {
      	continue;
      }
      // the first column is the aggregator, see above.
      String xcolVal = resultSet.getString(1);
      
      // for each new aggregator, end the current group and start a new one
      // note: jasper will handle the output formatting of the column labels. We
      // just have to pass the data.
      if (xcolVal != null && !xcolVal.equals(xcurrentAggregationValue)) {
        // The first change closes the initial placeholder group, which is never returned, so its
        // zero summary is discarded.
        xcurrentGroup.addSummary("Failures: ", Integer.toString(xfailuresForUser));
      	xfailuresForUser = 0;
      	xcurrentGroup = new CannedReportGroupData();
        xcurrentGroup.setRecordHeader(new Record(xheaderRecord));
        xcurrentGroup.setHeading(xcolVal);
        xgroups.addElement(xcurrentGroup);
        xcurrentAggregationValue = xcolVal;
      }
      ++xfailuresForUser;
      // info about the result set...
      log.debug("\nRECORD: " + xrecCount++ + "\n==================");
      // dump the data from the current row, starting from the specified column
      xarrayIndex = 0;
      for (int i = 2; i < xnumColumns; i++) {
        log.debug("Calling resultSet.getString(i) with i=" + i);
        xtempRecord[xarrayIndex++] = resultSet.getString(i);
        log.debug(i + ": " + resultSet.getString(i));
      }
      xcurrentGroup.addRecord(new Record(xtempRecord));
    }
        
    // NOW we are happy that we've built all our data, 
    // turn it into an array of CannedReportGroupData objects to return...
    // first, add failures for the last user.
    xcurrentGroup.addSummary("Failures: ", Integer.toString(xfailuresForUser));
    CannedReportGroupData [] xarr = new CannedReportGroupData[xgroups.size()];
    xgroups.copyInto(xarr);
    return xarr;
  }
}
