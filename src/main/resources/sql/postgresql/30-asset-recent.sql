-- Recent access (asset helper): the objects each user touched last (RecentAccessObjectProcessor's
-- JDBC; its insert gives the column order) and each user's most recent login
-- (SecuritySessionStorageManager.saveLastLoginTime / retrieveUsersRecentLoginInfo).
CREATE TABLE IF NOT EXISTS OTMM_RECENT_ACCESS_OBJECTS (
    UOI_ID      VARCHAR(40) NOT NULL,
    USER_ID     VARCHAR(40) NOT NULL,
    OBJECT_TYPE VARCHAR(40),
    ACCESS_DT   TIMESTAMP,
    ACCESS_NOTE VARCHAR(4000),
    PRIMARY KEY (UOI_ID, USER_ID)
);
CREATE INDEX IF NOT EXISTS OTMM_RECENT_ACCESS_USER_IDX ON OTMM_RECENT_ACCESS_OBJECTS (USER_ID, OBJECT_TYPE, ACCESS_DT);
CREATE TABLE IF NOT EXISTS USERS_RECENT_LOGIN (
    USER_ID       VARCHAR(40) PRIMARY KEY,
    LAST_LOGIN_DT TIMESTAMP
);
