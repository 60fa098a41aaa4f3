package com.eldanex.server.common.entity.util;

import com.eldanex.common.exception.BaseTeamsException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.sql.CLOB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for Oracle.
 */
public final class OracleUtil
{
    /**
     * Local Logger.
     */
    private static final Log LOGGER = LogFactory.getLog(OracleUtil.class);

    /**
     * Get the OracleConnection object from a non-standard pooled
     * connection type.
     * @param connection Connection to convert.
     * @return OracleConnection version of provided connection.
     * @throws BaseTeamsException 
     */
    public static OracleConnection extractOracleConnection(final Connection connection) throws BaseTeamsException
    {
        // Returns the connection itself when it is already an OracleConnection; otherwise it asks
        // the pool wrapper to unwrap it.
        LOGGER.trace(">>extractOracleConnection()");

        final OracleConnection oc;

        if (connection instanceof OracleConnection)
        {
            LOGGER.debug("No extraction necessary...");
            oc = (OracleConnection) connection;
        }
        else
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Attempting to get OracleConnection from "
                        + "connection of type " + connection.getClass().getName());
            }

            try
            {
                // unwrap throws SQLException when the wrapper cannot supply an OracleConnection;
                // that failure is rethrown under the default error key.
                oc = connection.unwrap(OracleConnection.class);
            }
            catch (SQLException e)
            {
                throw new BaseTeamsException("message.error.default", "Oracle error", e);
            }
        }

        LOGGER.trace("<<extractOracleConnection()");
        return oc;
    }
    
    /**
     * Insert the XML field.
     * @param connection The connection
     * @param ps The prepared statement
     * @param columnIndex The index of the column whose value to set
     * @param value The value to set
	 * @throws BaseTeamsException 
     */
    public static void insertXML(Connection connection, PreparedStatement ps, int columnIndex, String value) throws BaseTeamsException
    {
       try
       {
           
           // Every failure, whether SQL, IO or unwrapping, is caught below and reported as a CLOB
           // error.
           CLOB clob = getCLOB(value, connection);
           // Oracle-specific:  Set CLOB contents on insert.
           ps.setObject(columnIndex, clob);
       }
       catch (Exception e)
       {
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to set CLOB data: " + e, e);
       }
   }
    
    /**
     * Set the contents of a CLOB variable with the xml.
     * @param xmlData The xml data to set in the stream
     * @param conn The DB connection
     * @return The CLOB variable with the xml contents
     * @throws SQLException
     * @throws IOException
	 * @throws BaseTeamsException 
     */
    private static CLOB getCLOB(String xmlData, Connection conn) throws SQLException, IOException, BaseTeamsException
    {
       // tempClob stays null if createTemporary fails, so the finally block skips cleanup.
       CLOB tempClob = null;
       try
       {
           // Create the temporary CLOB object
           tempClob = CLOB.createTemporary(extractOracleConnection(conn), true, CLOB.DURATION_SESSION);

           // Open the temporary CLOB for writing
           tempClob.open(CLOB.MODE_READWRITE);

           // Get the Writer-Stream
           // Write the data into the temporary CLOB
           Writer tempClobWriter = tempClob.setCharacterStream(1L);
           // The XML is written as characters starting at position 1, the first position in a LOB.
           tempClobWriter.write(xmlData);

           // Flush and close the stream.
           tempClobWriter.flush();
           // The writer must be closed before the CLOB is closed, or the written data may not be
           // complete.
           tempClobWriter.close();

           // Close the temporary CLOB
           tempClob.close();
       }
       finally
       {   
           // Free the temporary CLOB if it was left open by a failure
           if (tempClob != null && tempClob.isOpen())
           {
               // The CLOB is still open here only when a step after open() threw. In that case it
               // is freed and the original exception propagates.
               try
               {
                   // A failure to free is swallowed so that it does not hide the exception already
                   // in flight.
                   tempClob.freeTemporary();
               }
               catch (SQLException se)
               {
                   // ignored
               }
           }
       }

       // On success the CLOB has been closed but not freed; it lasts for the session
       // (DURATION_SESSION).
       return tempClob;
    }
}
