package evsara.xmlds.reports;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import evsara.common.common.TeamsException;

/** 
 * Base class for all Report Results processors. For now, just enforces a 
 * contract for the incoming resultset & return of order data for aggregation,
 * but not much else.
 */
public abstract class BasicReportResultsProcessor {

//  -----------------------------------------------------------
//  Constructor(s)...
//  -----------------------------------------------------------    

  public BasicReportResultsProcessor() {
    
  }

//  -----------------------------------------------------------
//  Methods...
//  -----------------------------------------------------------
  /**
   * entry point for the standard aggregated data operation
   * 
   * @param resultSet - native object from result of automation
   * SQL execution.
   * @return CannedReportGroupData[] - Aggregated results in the 
   * correct form for consumption by the jasperReports engine.
   */
  public abstract CannedReportGroupData [] processResults(ResultSet resultSet) 
    throws SQLException, TeamsException ;

  /**
   * entry point that also receives the current connection; by default
   * it ignores the connection and delegates to processResults(ResultSet).
   * 
   * @param resultSet - native object from result of automation
   * SQL execution.
   * @param connection - current SQL connection
   * @return CannedReportGroupData[] - Aggregated results in the 
   * correct form for consumption by the jasperReports engine.
   */
  public CannedReportGroupData [] processResults(ResultSet resultSet, Connection connection) 
    throws SQLException, TeamsException{
  	// Subclasses that need the connection override this; the default ignores it.
  	return processResults(resultSet);
  }

  
  /**
   * Helper method to pull values from an XML element value out
   * of a String.
   * 
   * @param _tag - name of XML element to search for
   * @param _xml - String containing the XML to crack
   * @return String - value of specified tag, or null if not found.
   */
  public String getXMLElementValue(String _tag, String _xml) {
    String xval = null;
    String [] xdelim = new String[2];
    xdelim[0] = "<" + _tag +">";
    xdelim[1] = "</" + _tag +">";
    // Only the first occurrence of the tag is used, and the match is exact, so a tag with
    // attributes is not found.
    int xindex = _xml.indexOf(xdelim[0]);
    if (xindex != -1) {
      // Searching from the opening tag guarantees the closing tag found comes after it; e.g.
      // "<NAME>a</NAME>" gives xindex 0, xindex2 7, value "a".
      int xindex2 = _xml.substring(xindex).indexOf(xdelim[1]);
      if (xindex2 != -1) {
        // xindex2 is relative to xindex, so the value ends where the closing tag starts
        xval = _xml.substring(xindex + xdelim[0].length(), xindex + xindex2);
      }
    }
    return xval;
  }
}
