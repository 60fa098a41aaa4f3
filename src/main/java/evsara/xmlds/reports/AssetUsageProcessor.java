package evsara.xmlds.reports;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TeamsException;

/**
 * Canned Report Results processor supporting the Asset Usage report.
 * <P>
 * The primary focus of this Results Processor is to extract the asset name
 * from the application message held in the second column of each row, and
 * to count the assets per user (first column).
 */
public class AssetUsageProcessor extends BasicReportResultsProcessor {

//  -----------------------------------------------------------
//  Static data
//  -----------------------------------------------------------
  private static final Log log = LogFactory.getLog(AssetUsageProcessor.class);

//  -----------------------------------------------------------
//  Member data
//  -----------------------------------------------------------
  Vector m_users = new Vector();
  /**
   * Both maps persist across calls, so reusing one instance adds the new rows to the old counts.
   */
  Hashtable m_userAssets = new Hashtable();
  

//  -----------------------------------------------------------
//  Methods...
//  -----------------------------------------------------------
  /**
   * Pull out the asset name from the message and create the 
   * hashtables used to organize and aggregate the results.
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
    
    if (log.isDebugEnabled()) {
      log.debug("Result has column count:" + xnumColumns);
    }
    
    // only handle resultsets that have 2 or more columns
    if (xnumColumns < 2) {
      throw new TeamsException("AssetUsageProcessor.processResults: ResultSet has fewer than 2 columns. Aborting...");
    }
    
    // prepare to organize the data into groups
    Vector xgroups = new Vector();
    String [] xheaderRecord = new String[2];
    xheaderRecord[0] = "Count";
    xheaderRecord[1] = "Object Name";

    // cycle through the result set, building up the aggregation data structures
    while (resultSet.next()){
      String xuser = resultSet.getString(1);
      String xappMsg = resultSet.getString(2);
      // Null when the message has no NAME element; getXMLElementValue throws NullPointerException
      // if the message column itself is null.
      String xassetName = getXMLElementValue("NAME", xappMsg);
      if (xassetName == null) {
        continue;
      }
      
      // keep reference to all the top-level user objects
      if (!m_users.contains(xuser)) {
      	m_users.addElement(xuser);
      }
      
      // keep reference to all the asset counts for each user
      Hashtable xassetCount = (Hashtable)m_userAssets.get(xuser);
      if (xassetCount == null) {
      	xassetCount = new Hashtable();
        m_userAssets.put(xuser, xassetCount);
        // A user's first row starts that asset at 1; later rows increment, e.g. three rows for the
        // same asset give a count of 3.
        xassetCount.put(xassetName, new Integer(1));
      } else {
        Integer xcount = (Integer)xassetCount.get(xassetName);
        if (xcount == null) {
        	xcount = new Integer(0);
        }
        xcount = new Integer(xcount.intValue() + 1);
        xassetCount.put(xassetName, xcount);
      }
    }
    // FIRST, do all sub groups...
    String [] xtempRecord = new String[2];
    CannedReportGroupData xsubData;
    for (int i = 0; i < m_users.size(); i++) {
  	  String xuser = (String)m_users.elementAt(i);
      xsubData = new CannedReportGroupData(xuser);
      xgroups.addElement(xsubData);
      xsubData.setRecordHeader(new Record(xheaderRecord));
      Hashtable xassetCount = (Hashtable)m_userAssets.get(xuser); 
      if (xassetCount != null) {
        // Hashtable key order is unspecified, so the asset order within a group is not stable; a
        // null asset name cannot be stored as a key.
        Enumeration xenum = xassetCount.keys();
        while (xenum.hasMoreElements()) {
      	  String xasset = (String)xenum.nextElement();
      	  // The same array is reused for every record, so this relies on Record copying its
      	  // values.
      	  xtempRecord[0] = xassetCount.get(xasset).toString();
          xtempRecord[1] = xasset;
          xsubData.addRecord(new Record(xtempRecord));
        }
      }
    }
    
    // NOW we are happy that we've built all our data, 
    // turn it into an array of CannedReportGroupData objects to return...
    CannedReportGroupData [] xarr = new CannedReportGroupData[xgroups.size()];
    xgroups.copyInto(xarr);
    return xarr;
  }
}
