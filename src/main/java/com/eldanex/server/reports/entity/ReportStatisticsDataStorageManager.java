/*
 * Takes a daily snapshot of storage usage and writes it into OTMM_REPORTS_STATS_DATA. It picks a
 * dialect-specific aggregation query and matching delete predicate from
 * DatabaseConfiguration.DB_TYPE. It removes any rows already stored for today, runs the
 * aggregation, and batch-inserts one row per content type, business unit and content manager
 * group, along with that manager's storage provider. The single shared instance holds no mutable
 * state, and each call takes its own JDBC connection from the given StorageContext and closes it
 * before returning. Any failure along the way surfaces as a BaseTeamsException.
 */
package com.eldanex.server.reports.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eager singleton whose only other field is the logger, so concurrent callers share nothing but
 * the database they write to.
 */
public class ReportStatisticsDataStorageManager {
	
	private static final Log log = LogFactory
			.getLog(ReportStatisticsDataStorageManager.class);
	
	/**
	 * Built once when the class loads; the private constructor below keeps this the only instance.
	 */
	private static final ReportStatisticsDataStorageManager _instance = new ReportStatisticsDataStorageManager();
	
	/**
	 * Instantiates a new report statistics data storage manager.
	 */
	private ReportStatisticsDataStorageManager() {
		
	}
	
	/**
	 * Gets the single instance of ReportStatisticsDataStorageManager.
	 *
	 * @return single instance of ReportStatisticsDataStorageManager
	 */
	public static final ReportStatisticsDataStorageManager getInstance() {
		return _instance;
	}
	
	/**
	 * Collect statistics data.
	 *
	 * @param context the context
	 * @throws BaseTeamsException the base teams exception
	 */
	public void collectStatisticsData(StorageContext context) throws BaseTeamsException{
		log.trace(">>collectStatisticsData");
		
		// Column order here fixes the parameter indexes 1 to 7 used by the setXxx calls in the
		// loop below.
		String insertQuery = "INSERT INTO OTMM_REPORTS_STATS_DATA (TIME,BUSINESS_UNIT_ID,CONTENT_MANAGER_ID,CONTENT_TYPE,ASSET_COUNT,STORAGE_SIZE," +
									"STORAGE_PROVIDER) VALUES (?,?,?,?,?,?,?)";
		
		// Only the WHERE keyword is fixed here; each database branch appends its own
		// single-placeholder predicate, and the date is bound after the branch.
		StringBuilder deleteQueryBuilder = new StringBuilder("DELETE from OTMM_REPORTS_STATS_DATA where ");
		String deleteQuery = null;
		// Declared outside the try so the finally block can close whatever was opened before a
		// failure.
		Connection connection = null;
		PreparedStatement  getStatsDataStatement = null;
		PreparedStatement  insertStatement = null;
		PreparedStatement  deleteStatement = null;
		ResultSet rs = null;
		try {
			//based on the database type the query for retrieving the statistics data will be different.
			String query = null;
			
			// The same Oracle check is repeated when binding the delete parameter, so the
			// predicate appended here and the binding there must change together.
			if(DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE)){
				// Sums content_size per logical uoi id from four sources. These are objects linked
				// through uoi_objects (skipping any whose object_name_location matches the screen
				// resolution object), the four rendition id columns turned into rows with UNPIVOT,
				// video rollover objects, and video keyframes. It totals them per id and groups by
				// content type, business unit and the master object's content manager. It then
				// joins content_managers to add storage_provider.
				query = "WITH stats AS (SELECT Count(*) AS count, \r\n"+
				"       uoi.content_type, \r\n"+
				"     uoi.business_unit_id, \r\n"+
				"       obj_stack.content_manager_id, Sum(t.content_size) AS storage_vol \r\n"+
				"FROM   object_stacks obj_stack, \r\n"+
				"       uois uoi, \r\n"+
				"       (SELECT id, \r\n"+
				"               Sum(content_size) AS content_size \r\n"+
				"        FROM   (SELECT u.logical_uoi_id    AS id, \r\n"+
				"                       Sum(o.content_size) AS content_size \r\n"+
				"                FROM   uois u, \r\n"+
				"                       object_stacks o, \r\n"+
				"                       uoi_objects uo \r\n"+
				"                WHERE  o.object_id = uo.object_id \r\n"+
				"                       AND u.uoi_id = uo.uoi_id\r\n"+
				"             AND o.object_name_location not in(select object_name_location from object_stacks where object_id=u.screen_res_obj_id)  \r\n"+
				"                GROUP  BY u.logical_uoi_id \r\n"+
				"                UNION ALL\r\n"+
				"                SELECT a.logical_uoi_id    AS ID, \r\n"+
				"                       Sum(o.content_size) AS content_size \r\n"+
				"                FROM   (SELECT logical_uoi_id,object_id,content_kind FROM uois\r\n"+
				"UNPIVOT(\r\n"+
				"    object_id  -- unpivot_clause\r\n"+
				"    FOR content_kind --  unpivot_for_clause\r\n"+
				"    IN ( -- unpivot_in_clause\r\n"+
				"        THUMB_NAIL_OBJ_ID AS 'THUMBNAIL', \r\n"+
				"        SCREEN_RES_OBJ_ID AS 'PREVIEW', \r\n"+
				"        PDF_PREVIEW_OBJ_ID AS 'PDF',\r\n"+
				"        PREVIEW_3D_OBJ_ID AS '3D'\r\n"+
				"    )\r\n"+
				")) a, object_stacks o \r\n"+
				"                WHERE  a.object_id = o.object_id \r\n"+
				"                GROUP  BY a.logical_uoi_id\r\n"+
				"        UNION ALL\r\n"+
				"                SELECT u.logical_uoi_id    AS id, \r\n"+
				"                       Sum(o.content_size) AS content_size \r\n"+
				"                FROM   uois u, \r\n"+
				"                       object_stacks o, \r\n"+
				"                       otmm_video_rollover vr \r\n"+
				"                WHERE  o.object_id = vr.object_id \r\n"+
				"                       AND u.uoi_id = vr.uoi_id              \r\n"+
				"                GROUP  BY u.logical_uoi_id \r\n"+
				"        \r\n"+
				"        UNION ALL\r\n"+
				"                SELECT u.logical_uoi_id    AS id, \r\n"+
				"                       Sum(o.content_size) AS content_size \r\n"+
				"                FROM   uois u, \r\n"+
				"                       object_stacks o, \r\n"+
				"                       video_keyframes vk \r\n"+
				"                WHERE  o.object_id = vk.object_id \r\n"+
				"                       AND u.uoi_id = vk.uoi_id              \r\n"+
				"                GROUP  BY u.logical_uoi_id\r\n"+
				"        ) c \r\n"+
				"        GROUP  BY id) t \r\n"+
				"WHERE  obj_stack.object_id = (SELECT master_obj_id \r\n"+
				"                              FROM   uois \r\n"+
				"                              WHERE  uoi_id = t.id) \r\n"+
				"       AND uoi.uoi_id = t.id \r\n"+
				"GROUP  BY uoi.content_type,uoi.business_unit_id, \r\n"+
				"          obj_stack.content_manager_id) select s.*,cm.storage_provider from stats s, content_managers cm where s.content_manager_id = cm.content_manager_id"; 
	
					// Compares only the date part of TIME as text, so rows written at any time of
					// day match; the bound value is java.sql.Date.toString(), which has the same
					// yyyy-mm-dd shape.
					deleteQueryBuilder.append("TO_CHAR(time,'YYYY-MM-DD') = ?");
			}else if(DatabaseConfiguration.DatabaseType.SQLServer.equals(DatabaseConfiguration.DB_TYPE)){
				
				// Same shape as the Oracle query, but the four rendition id columns are joined
				// with commas, using COALESCE to turn nulls into empty text. They are then split
				// back into rows with CROSS APPLY STRING_SPLIT, because UNPIVOT is not used in
				// this branch.
				query = "WITH stats AS ( SELECT Count(*) AS count, \r\n"+
					"       uoi.content_type, \r\n"+
					"     uoi.business_unit_id,  \r\n"+
					"       obj_stack.content_manager_id, \r\n"+
					"       Sum(t.content_size) AS storage_vol \r\n"+
					"FROM   object_stacks obj_stack, \r\n"+
					"       uois uoi, \r\n"+
					"       (SELECT id, \r\n"+
					"               Sum(content_size) AS content_size \r\n"+
					"        FROM   (SELECT u.logical_uoi_id    AS id, \r\n"+
					"                       Sum(o.content_size) AS content_size \r\n"+
					"                FROM   uois u, \r\n"+
					"                       object_stacks o, \r\n"+
					"                       uoi_objects uo \r\n"+
					"                WHERE  o.object_id = uo.object_id \r\n"+
					"                       AND u.uoi_id = uo.uoi_id \r\n"+
					"             AND o.object_name_location not in(select object_name_location from object_stacks where object_id=u.screen_res_obj_id)\r\n"+
					"                GROUP  BY u.logical_uoi_id \r\n"+
					"                UNION ALL\r\n"+
					"                SELECT a.logical_uoi_id    AS ID, \r\n"+
					"                       Sum(o.content_size) AS content_size \r\n"+
					"                FROM   (SELECT logical_uoi_id, \r\n"+
					"                               value object_id \r\n"+
					"                        FROM   uois u \r\n"+
					"                               CROSS apply String_split( \r\n"+
					"                                           COALESCE(u.thumb_nail_obj_id,'') + ',' \r\n"+
					"                                           + COALESCE(u.screen_res_obj_id,'')+ ',' + COALESCE(u.PDF_PREVIEW_OBJ_ID,'')+ ',' + COALESCE(u.PREVIEW_3D_OBJ_ID,''), ',')) a, \r\n"+
					"                       object_stacks o \r\n"+
					"                WHERE  a.object_id = o.object_id \r\n"+
					"                GROUP  BY a.logical_uoi_id\r\n"+
					"        UNION ALL\r\n" +
					"                SELECT u.logical_uoi_id    AS id, \r\n" +
					"                       Sum(o.content_size) AS content_size \r\n" +
					"                FROM   uois u, \r\n" +
					"                       object_stacks o, \r\n" +
					"                       otmm_video_rollover vr \r\n" +
					"                WHERE  o.object_id = vr.object_id \r\n" +
					"                       AND u.uoi_id = vr.uoi_id              \r\n" +
					"                GROUP  BY u.logical_uoi_id        \r\n" +
					"        UNION ALL\r\n" +
					"                SELECT u.logical_uoi_id    AS id, \r\n" +
					"                       Sum(o.content_size) AS content_size \r\n" +
					"                FROM   uois u, \r\n" +
					"                       object_stacks o, \r\n" +
					"                       video_keyframes vk \r\n" +
					"                WHERE  o.object_id = vk.object_id \r\n" +
					"                       AND u.uoi_id = vk.uoi_id              \r\n" +
					"                GROUP  BY u.logical_uoi_id ) c \r\n"+
					"        GROUP  BY id) t \r\n"+
					"WHERE  obj_stack.object_id = (SELECT master_obj_id \r\n"+
					"                              FROM   uois \r\n"+
					"                              WHERE  uoi_id = t.id) \r\n"+
					"       AND uoi.uoi_id = t.id \r\n"+
					"GROUP  BY uoi.content_type,uoi.business_unit_id, \r\n"+
					"          obj_stack.content_manager_id) select s.*,cm.storage_provider from stats s, content_managers cm where s.content_manager_id = cm.content_manager_id"; 
		
				
				 // Plain equality on TIME against the bound java.sql.Date, unlike the Oracle text
				 // comparison.
				 deleteQueryBuilder.append("time = ?");

			}else{
				// Used for every database type other than Oracle and SQL Server. Rendition ids are
				// concatenated with || and split with regexp_split_to_table, functions in the
				// PostgreSQL style; the rest matches the other two queries.
				query = "WITH stats AS ( SELECT Count(*) AS count, \r\n"+
					"       uoi.content_type, \r\n"+
					"     uoi.business_unit_id, \r\n"+
					"       obj_stack.content_manager_id, \r\n"+
					"       Sum(t.content_size) AS storage_vol \r\n"+
					"FROM   object_stacks obj_stack, \r\n"+
					"       uois uoi, \r\n"+
					"       (SELECT id, \r\n"+
					"               Sum(content_size) AS content_size \r\n"+
					"        FROM   (SELECT u.logical_uoi_id    AS id, \r\n"+
					"                       Sum(o.content_size) AS content_size \r\n"+
					"                FROM   uois u, \r\n"+
					"                       object_stacks o, \r\n"+
					"                       uoi_objects uo \r\n"+
					"                WHERE  o.object_id = uo.object_id \r\n"+
					"                       AND u.uoi_id = uo.uoi_id\r\n"+
					"             AND o.object_name_location not in (select object_name_location from object_stacks where object_id=u.screen_res_obj_id) \r\n"+
					"                GROUP  BY u.logical_uoi_id \r\n"+
					"                UNION ALL\r\n"+
					"                SELECT a.logical_uoi_id    AS ID, \r\n"+
					"                       Sum(o.content_size) AS content_size \r\n"+
					"                FROM   (select logical_uoi_id, regexp_split_to_table(COALESCE(THUMB_NAIL_OBJ_ID,'')||','||COALESCE(SCREEN_RES_OBJ_ID,'')||','||COALESCE(PDF_PREVIEW_OBJ_ID,'')||','||COALESCE(PREVIEW_3D_OBJ_ID,''),',') object_id\r\n"+
					"\r\n"+
					"from uois) a, object_stacks o \r\n"+
					"                WHERE  a.object_id = o.object_id \r\n"+
					"                GROUP  BY a.logical_uoi_id\r\n"+
					"        UNION ALL\r\n" +
					"                SELECT u.logical_uoi_id    AS id, \r\n" +
					"                       Sum(o.content_size) AS content_size \r\n" +
					"                FROM   uois u, \r\n" +
					"                       object_stacks o, \r\n" +
					"                       otmm_video_rollover vr \r\n" +
					"                WHERE  o.object_id = vr.object_id \r\n" +
					"                       AND u.uoi_id = vr.uoi_id              \r\n" +
					"                GROUP  BY u.logical_uoi_id \r\n" +
					"        \r\n" +
					"        UNION ALL\r\n" +
					"                SELECT u.logical_uoi_id    AS id, \r\n" +
					"                       Sum(o.content_size) AS content_size \r\n" +
					"                FROM   uois u, \r\n" +
					"                       object_stacks o, \r\n" +
					"                       video_keyframes vk \r\n" +
					"                WHERE  o.object_id = vk.object_id \r\n" +
					"                       AND u.uoi_id = vk.uoi_id              \r\n" +
					"                GROUP  BY u.logical_uoi_id) c \r\n"+
					"        GROUP  BY id) t \r\n"+
					"WHERE  obj_stack.object_id = (SELECT master_obj_id \r\n"+
					"                              FROM   uois \r\n"+
					"                              WHERE  uoi_id = t.id) \r\n"+
					"       AND uoi.uoi_id = t.id \r\n"+
					"GROUP  BY uoi.content_type,uoi.business_unit_id, \r\n"+
					"          obj_stack.content_manager_id) select s.*,cm.storage_provider from stats s, content_managers cm where s.content_manager_id = cm.content_manager_id"; 
	
 				deleteQueryBuilder.append("time = ?");
			}
			deleteQuery = deleteQueryBuilder.toString();
			
			// The connection comes from the caller's context but is closed in the finally block of
			// this method.
			connection = context.getJDBCConnection();
			
			//First remove the data from the statistics collection table for the current date, if any
			deleteStatement = connection.prepareStatement(deleteQuery);
			// One date value, taken once, for the delete. For Oracle it is bound as its yyyy-mm-dd
			// string to match TO_CHAR, and for the other databases it is bound as a date.
			java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis()); 
			if(DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE)){
				deleteStatement.setString(1,currentDate.toString());
			}else{
				deleteStatement.setDate(1, currentDate);
			}
			// Running the delete before the select makes a second run on the same day replace that
			// day's rows instead of adding duplicates.
			deleteStatement.execute();
			
			//Get the statistics data from the OTMM database.
			getStatsDataStatement = connection.prepareStatement(query);
			// Result columns used below are count, content_type, business_unit_id,
			// content_manager_id, storage_vol and storage_provider, the last coming from the outer
			// join with content_managers.
			rs = getStatsDataStatement.executeQuery();
			
			// isBeforeFirst is false when there are no rows. Returning here still runs the finally
			// block, and today's rows have already been deleted, so the day ends up with no
			// statistics rows.
			if(!rs.isBeforeFirst()){
				//Resultset is empty. not need to insert any statistics data.
				log.info("Resultset is empty. Skipping the statistics data insertion");
				return;
			}
			
			//Insert statistics data into OTMM_reports_stats_data table
			insertStatement = connection.prepareStatement(insertQuery);
			// Reused on every iteration; each row's values are copied into the batch by the set
			// calls before the next row overwrites them.
			String content_type, business_unit_id, content_manager_id,storage_provider;
			int count;
			Double storage_vol;
			while(rs.next()){
				count = rs.getInt("count");
				content_type = rs.getString("content_type");
				business_unit_id = rs.getString("business_unit_id");
				content_manager_id = rs.getString("content_manager_id");
				// JDBC getDouble yields 0 for a SQL NULL, so a group with no sized content is
				// stored as 0.
				storage_vol = rs.getDouble("storage_vol");
				// Divides the summed content_size by 2^30, which is 1073741824. For example, a sum
				// of 3221225472 becomes 3.0 and a sum of 536870912 becomes 0.5.
				storage_vol=storage_vol/Math.pow(2, 30);
				storage_provider = rs.getString("storage_provider");
				// A fresh date is taken for each row at insert time rather than reusing
				// currentDate, so a run that crosses midnight can stamp later rows with the next
				// day.
				insertStatement.setDate(1, new java.sql.Date(System.currentTimeMillis()));
				insertStatement.setString(2, business_unit_id);
				insertStatement.setString(3, content_manager_id);
				insertStatement.setString(4, content_type);
				insertStatement.setInt(5, count);
				insertStatement.setDouble(6, storage_vol);
				insertStatement.setString(7, storage_provider);
				// Rows only accumulate here; nothing reaches the table until executeBatch runs
				// after the loop.
				insertStatement.addBatch();
			}
			
			insertStatement.executeBatch();
			
		} catch (Throwable t) {
			// Catching Throwable wraps everything, Errors included, under the message key. The
			// original cause is kept, and the finally block still releases resources before the
			// exception leaves the method.
			throw new BaseTeamsException(
					"message.error.collection.database.error",
					"An error occured while populating the statistics data in OTMM_REPORTS_STATS_DATA table :"
					,t);
		} finally{
			// All closes share one try, so an exception from one close skips the ones after it and
			// is only logged, never rethrown.
			try {
				if(rs != null){
					rs.close();	
				}				
				if(insertStatement != null){
					insertStatement.close();
				}
				if (getStatsDataStatement != null) {
					getStatsDataStatement.close();
				}
				if(connection != null){
					connection.close();
				}
			} catch (Exception e) {
				log.error("An error occured while releasing the connections" + e);
			}
		}
		// Reached only on a normal run with rows; the early return for an empty result and the
		// exception path both leave without this trace line.
		log.trace("<<collectStatisticsData");
	}

}
