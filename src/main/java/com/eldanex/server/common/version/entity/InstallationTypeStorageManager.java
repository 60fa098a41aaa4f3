/*
 * Reads whether the database was set up as a fresh install or an upgrade, and caches the answer
 * process-wide. The first call queries the version table's SCHEMA row through the caller's storage
 * context. Later calls return the cached enum without querying. A single shared instance is
 * exposed through getInstance.
 */
package com.eldanex.server.common.version.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.InstallationTypeEnum;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallationTypeStorageManager {

    private static final Log log = LogFactory.getLog(InstallationTypeStorageManager.class);
    /**
     * Eagerly created singleton; the private constructor keeps getInstance as the only way to
     * reach it.
     */
    private static final InstallationTypeStorageManager _instance = new InstallationTypeStorageManager();

    private InstallationTypeStorageManager() {

    }

    public static final InstallationTypeStorageManager getInstance() {
        return _instance;
    }

    public InstallationTypeEnum retrieveInstallationType(StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>retrieveInstallationType()");

        String installType = null;
        // The connection is taken from the storage context before the cache check, so it is
        // fetched even when the cached value is returned. This class never closes it; the storage
        // context owns it.
        Connection connection = storageContext.getJDBCConnection();
        PreparedStatement query = null;
        ResultSet resultSet = null;
        InstallationTypeEnum installationType = null;
        // The cache is looked up under the same region and key that setCachedObject uses below.
        installationType = (InstallationTypeEnum) CacheManager.getInstance().getCachedObject(
                "INSTALLATION_TYPE", "INSTALLATION_TYPE");
        if (installationType != null) {
            return installationType;
        }

        try {
            String metadataVersionQuery = "select install_type from eldanex_version_info where component = ? ";
            query = connection.prepareStatement(metadataVersionQuery);
            query.setString(1, "SCHEMA");

            resultSet = query.executeQuery();

            // Only the first matching row is read. If there is no row, installType stays null.
            if (resultSet.next()) {
                installType = resultSet.getString(1);
            }

        } catch (SQLException e) {
            // A SQLException is turned into a BaseTeamsException with a message key; the statement
            // and result set are still closed by the finally block.
            throw new BaseTeamsException("message.error.user.sql.exception",
                    "Exception while fetching installation type information");
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(query, resultSet);
        }
        // If the column equals the INSTALL prompt, ignoring case, the result is INSTALL. Any other
        // text, or a null from a missing row, gives UPGRADE.
        installationType = InstallationTypeEnum.INSTALL.getPrompt().equalsIgnoreCase(installType) ? InstallationTypeEnum.INSTALL
                : InstallationTypeEnum.UPGRADE;
        // Once cached, the value stays for this process, so later reads skip the query even if the
        // table changes.
        CacheManager.getInstance().setCachedObject("INSTALLATION_TYPE", "INSTALLATION_TYPE",
                installationType);
        log.trace("<<retrieveInstallationType()");
        return installationType;
    }

}
