/*
 * Singleton storage manager for metadata locales: it reads configured locales through a Hibernate
 * named query, can flag which are in use by scanning the tables listed in
 * MULTILINGUAL_TABLE_INCLUSIONS over JDBC, and replaces the configured set by saving a new list
 * and deleting locales missing from it. The Hibernate session and the JDBC connection both come
 * from the caller's StorageContext, and the class keeps no state beyond its shared instance.
 */
package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class MetadataLocaleStorageManager {
    private static final Log log = LogFactory.getLog(MetadataLocaleStorageManager.class);
    private static final MetadataLocaleStorageManager _instance = new MetadataLocaleStorageManager();
	private static final String LOCALE_QUERY = "com.eldanex.server.metadata.admin.entity.MetadataLocaleStorageManager.RETRIEVE_LOCALES_QUERY";

    private MetadataLocaleStorageManager(){
	}

    public static final MetadataLocaleStorageManager getInstance(){
		return _instance;
	}
    
    /**
     * When showInUse is true, the returned locale objects have their inUse flags set in place
     * before they are returned.
     */
    public List <MetadataLocale> retrieveConfiguredLocaleList(boolean showInUse, StorageContext context) throws BaseTeamsException{

    	Session hibernateSession = context.getHibernateSession();

    	//
    	// Retrieve the list of configured metadata locales.
    	//
    	List <MetadataLocale> resultList = null;
		try {

			Query query = hibernateSession.getNamedQuery(LOCALE_QUERY);
			resultList = query.list();	
      		if (showInUse) {
      			updateLocalesInUse(resultList, context);
      		}
			return resultList;
			
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.metadata.admin..locale.query",e.getMessage(), e);
		}
    	
    }
    
    public void updateConfiguredLocales(List <MetadataLocale> newLocaleList, StorageContext context) throws BaseTeamsException{

    	Session hibernateSession = context.getHibernateSession();

    	List <MetadataLocale> delList = new ArrayList<MetadataLocale>();

		try {

			// The existing locales are read with showInUse false, so no table scan runs. Each
			// existing locale whose code matches no new code (compared case-insensitively) is
			// queued for deletion; for example, existing en, fr, de against new EN, fr leaves only
			// de in delList.
			List <MetadataLocale> existLocales = retrieveConfiguredLocaleList(false, context);
			for (MetadataLocale xLocale : existLocales){
				String xCode = xLocale.getCode();
				Boolean bFound = false;
				for (MetadataLocale locale : newLocaleList){
					if (locale.getCode().equalsIgnoreCase(xCode)){
						bFound = true;
						break;
					}
				}
				if (!bFound){
					delList.add(xLocale);
				}
			}
			
			// Clearing the session detaches the locales just loaded, so saveOrUpdate on a new-list
			// object that shares an identifier with one of them is not rejected as a second
			// instance for the same id.
			hibernateSession.clear();
			
			// Save updated list of locales
			for (MetadataLocale locale : newLocaleList){
            	hibernateSession.saveOrUpdate(locale);
			}
			// Saves are flushed before any delete, so a failure while deleting surfaces as the
			// in-use error rather than the general update error.
			hibernateSession.flush();

			// Delete removed locales (if possible)
			try {
				for (MetadataLocale locale : delList){
					hibernateSession.delete(locale);
				}
				hibernateSession.flush();
			} catch (HibernateException e) {
				throw new BaseTeamsException("message.error.metadata.admin.locale.in_use",e.getMessage(), e);
			}
			
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.metadata.admin.locale.update",e.getMessage(), e);
		}
    	
    }
    
    /**
     * Sets inUse on each locale whose code, compared case-insensitively, appears in the LOCALE
     * column of any listed table.
     */
    private void updateLocalesInUse(List<MetadataLocale> localeList, StorageContext context) throws BaseTeamsException {

      	String baseQuery = "SELECT DISTINCT(LOCALE) FROM ";
    	List<String> mlmdTableList = new ArrayList<String>();
    	String queryForTables = "SELECT table_name FROM MULTILINGUAL_TABLE_INCLUSIONS";
    	Connection connection = context.getJDBCConnection();
    	
      	ResultSet rs = null;
      	ResultSet rs2 = null;
      	PreparedStatement stmt1 = null;
      	PreparedStatement stmt2 = null;
      	Set<String> nonDefaultLocales = new HashSet<String>(); // List of non-default locales
      	
      	try {
      		
      		stmt1 = connection.prepareStatement(queryForTables); 
         	rs = stmt1.executeQuery();
         	// Determine the non-default locales
        	for (MetadataLocale locale : localeList) {
        		// Default locales stay out of the early-stop set because they are flagged by
        		// whatever row is read first.
        		if (locale.isDefault()) continue;
        		nonDefaultLocales.add(locale.getCode()); // Add to the list of non-default locales
        	}

         	while (rs.next()) {
         		String tableName = rs.getString(1);
         		mlmdTableList.add(tableName);
         	}
         	
          	// Iterate over MLMD Tables looking for LOCALE usage.
          	for (String tableName : mlmdTableList) {
          		
				boolean bDone = false;
            	StringBuilder sbQuery = new StringBuilder(baseQuery);
            	sbQuery.append(tableName);
            	stmt2 = connection.prepareStatement(sbQuery.toString());
            	rs2 = stmt2.executeQuery();
          		while (rs2.next()) {
            		// Determine the non-default locales in the DB table 
             		String localeCode = rs2.getString(1);
             		// Now update the in-use flag of selected non-default locales in the input list
            		for (MetadataLocale language : localeList) {
                		String langCode = language.getCode();
                		if (langCode.equalsIgnoreCase(localeCode)) {
                			language.setInUse(true);
                			if (nonDefaultLocales.contains(langCode))
                				nonDefaultLocales.remove(langCode); // Remove it from the list of non-default locales
                		}
                		else {
                			// Through this branch and the match branch, every default locale is
                			// flagged as soon as any listed table returns a row.
                			if (language.isDefault()) {
                    			language.setInUse(true);
                			}
                		}
            		}
            		// The scan of both rows and tables stops once every non-default locale has
            		// been seen. For example, with en as default and fr and de configured, table
            		// rows fr then de empty the set after de, and the remaining tables are
            		// skipped. If the list has no non-default locales, the scan stops after the
            		// first row.
            		if (nonDefaultLocales.size() == 0) {
            			bDone = true;
            			break;
            		}
          		}
          		// Each table's statement is closed before the next loop pass reassigns stmt2; the
          		// finally block handles the one still open if an exception interrupts the loop.
          		JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt2, rs2);
          		if (bDone)
          			break;
          	}

      	}
      	catch (SQLException se) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", se);
      	} finally {
   			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt1, rs);
   			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt2, rs2);
        }

    	return;

    }
    
    
}
