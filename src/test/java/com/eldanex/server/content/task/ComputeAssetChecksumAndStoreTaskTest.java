/*
 * Writes an asset straight into the database and the repository: a five-byte master file, its
 * content row, a link row and a version row locked by another user id. The checksum task then runs
 * inside the server under the deployed session. Its per-asset result must not be PASS, and the
 * content row's checksum must stay null. Everything written is removed in the finally block.
 */
package com.eldanex.server.content.task;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static com.eldanex.test.Database.prepare;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.TeamsConstants;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;

import evsara.admin.security.SecDbConnector;

/**
 * The checksum task inside the server on an asset that another user has locked: the checksum of its master
 * file is computed but cannot be stored, and the asset's result says so instead of PASS.
 */
public class ComputeAssetChecksumAndStoreTaskTest
{
	@Test
	public void checksumThatCannotBeStoredIsNotReportedAsPass() throws Exception
	{
		// One id names the asset, the directory and the file. The same id with a trailing c names
		// the content row.
		String id = "cl" + System.nanoTime();
		File dir = new File(TeamsConstants.getTeamsRepositoryHomeString(), id);
		Connection conn = new SecDbConnector().openSecDatabase();
		try
		{
			dir.mkdirs();
			Files.write(new File(dir, id + ".txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
			// CONTENT_SIZE 5 matches the byte length of hello. The path is relative to the
			// repository home, matching the directory and file made above.
			prepare(conn, "insert into CONTENT_INFOS (CONTENT_ID, NAME, CONTENT_KIND, MIME_TYPE, CONTENT_PATH, CONTENT_MANAGER_ID, CONTENT_SIZE)"
					+ " values (?, ?, 'MASTER', 'text/plain', ?, 'FILESYSTEM', 5)", id + "c", id + ".txt", id + "/" + id + ".txt").executeUpdate();
			prepare(conn, "insert into ASSET_CONTENT (UOI_ID, CONTENT_ID, IS_MASTER, SEQUENCE_NUM) values (?, ?, 'Y', 0)", id, id + "c").executeUpdate();
			// The lock's user id differs from the session's user, and that is the condition under
			// which the checksum cannot be stored.
			prepare(conn, "insert into UOIS (UOI_ID, LOGICAL_UOI_ID, VERSION, NAME, CONTENT_STATE, ASSET_STATE, ASSET_LOCK_STATE_USER_ID)"
					+ " values (?, ?, 1, 'hello', 'NORMAL', 'LOCKED', 'someone else')", id, id).executeUpdate();

			AssetIdentifier asset = new AssetIdentifier(id);
			// The cast to Object passes the array as one argument, instead of letting the varargs
			// parameter take it as the whole argument array.
			Map<?, ?> results = (Map<?, ?>) InServer.task(ComputeAssetChecksumAndStoreTask.class, DeployedServer.session(),
					(Object) new AssetIdentifier[] { asset });

			assertNotEquals("PASS", results.get(asset));
			ResultSet rs = prepare(conn, "select CONTENT_CHECKSUM from CONTENT_INFOS where CONTENT_ID = ?", id + "c").executeQuery();
			rs.next();
			assertNull(rs.getString(1));
		}
		finally
		{
			// The link row is removed first, then the content and version rows, then the
			// connection is closed and the directory deleted.
			prepare(conn, "delete from ASSET_CONTENT where UOI_ID = ?", id).executeUpdate();
			prepare(conn, "delete from CONTENT_INFOS where CONTENT_ID = ?", id + "c").executeUpdate();
			prepare(conn, "delete from UOIS where UOI_ID = ?", id).executeUpdate();
			conn.close();
			FileUtils.deleteDirectory(dir);
		}
	}
}
