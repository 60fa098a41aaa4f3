-- HA singletons (foundation): the cluster view of com.weldero.mediamanager.ha.singleton.ServiceManager.
-- Each node keeps one row (ID: otmm.singleton.svcmgr.id or the host name; STATUS 'M' master or
-- 'S' standby; LAST_PINGED_TIME of its last check-in); the node holding 'M' starts the services of
-- singletons.xml (the timer managers). Columns in the order of its INSERT ... VALUES(?,?,?).
CREATE TABLE IF NOT EXISTS OTMM_SERVICE_MANAGERS (
    ID               VARCHAR(255) PRIMARY KEY,
    STATUS           CHAR(1) NOT NULL,
    LAST_PINGED_TIME TIMESTAMP
);
