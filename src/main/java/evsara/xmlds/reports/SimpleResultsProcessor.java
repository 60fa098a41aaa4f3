package evsara.xmlds.reports;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TeamsException;

/**
 * Canned Report Results processor supporting a simple report definition with only one Group.
 * <P>
 * The primary focus of this Results Processor is to handle the simplest possible 
 * report scenario. In most cases, this means a SQL resultset that delivers:
 * 
 * <LI>simple columns of data for display to the user</LI>
 * <LI>should be assumed to be displaying with no aggregation/grouping</LI>
 * <LI>will not contain any embedded, packed Application Message XML elements</LI>
 * <P>
 * Every column is kept, with the labels from the ResultSetMetaData as the
 * record header, and everything is put into the same single group.
 */
public class SimpleResultsProcessor extends BasicReportResultsProcessor {

//  -----------------------------------------------------------
//  Static data
//  -----------------------------------------------------------
  private static final Log log = LogFactory.getLog(SimpleResultsProcessor.class);


//  -----------------------------------------------------------
//  Methods...
//  -----------------------------------------------------------
  /**
   * Basically, just pack the resultset into a single
   * CannedReportGroupData object.
   *  
   * @param resultSet - native RS object from the automation framework
   * @return CannedReportGroupData - Array of custom data objects that
   * make up the processed data from the ResultSet.
   */
  @Override
  public CannedReportGroupData[] processResults(ResultSet resultSet) 
      throws SQLException, TeamsException {

    // note we want to be sure and have as metadata the column count...
    ResultSetMetaData xmeta = resultSet.getMetaData();
    int xnumColumns = xmeta.getColumnCount();
    int xrecCount = 0;
    log.debug("Result has column count:" + xnumColumns);
    
    // only handle resultsets that have at least one column
    if (xnumColumns < 1) {
      // The check is for at least one column, though the message says two.
      throw new TeamsException("SimpleResultsProcessor.processResults: ResultSet has fewer than 2 columns. Aborting...");
    }
    // first, pack up the record header...
    String [] xheaderRecord = new String[xnumColumns];
    String [] xtempRecord = new String[xnumColumns];
    
    // assume each data element is a String
    int xarrayIndex = 0;

    // scan metadata for column labels, putting them into the display record
    for (int i = 1; i <= xnumColumns; i++){
      xheaderRecord[xarrayIndex++] = xmeta.getColumnLabel(i); 
    }
    
    // cycle through the result set, adding every row to the single group
    CannedReportGroupData xcurrentGroup = new CannedReportGroupData("");
    xcurrentGroup.setRecordHeader(new Record(xheaderRecord));
    while (resultSet.next()){

      // info about the result set...
      log.debug("\nRECORD: " + xrecCount++ + "\n==================");
      // dump the data from the current row
      xarrayIndex = 0;
      for (int i = 1; i <= xnumColumns; i++) {
        // All columns are read as strings, and the array is reused across rows, so Record must
        // copy it.
        xtempRecord[xarrayIndex++] = resultSet.getString(i);
        log.debug(resultSet.getString(i));
      }
      xcurrentGroup.addRecord(new Record(xtempRecord));
    }
        
    // Return the single group....
    CannedReportGroupData [] xarr = new CannedReportGroupData[1];
    xarr[0] = xcurrentGroup;
    return xarr;
  }
}
