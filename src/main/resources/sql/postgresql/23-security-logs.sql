-- The change logs of security policies, user groups and the asset security (security area), as
-- com.eldanex.server.log.ServerLog inserts into them: the policy or group, the action, the user who
-- acted and the state (an XML document). ServerLog's SQL wraps the state in xmlType(?), Oracle's
-- XML constructor; xmltype below is the same for PostgreSQL.
CREATE OR REPLACE FUNCTION xmltype(xml) RETURNS xml AS 'SELECT $1' LANGUAGE SQL IMMUTABLE;

CREATE TABLE IF NOT EXISTS SECURITY_POLICY_LOG (
    SEC_POLICY_ID BIGINT NOT NULL,
    ACTION        VARCHAR(40) NOT NULL,
    USER_ID       VARCHAR(40),
    STATE         XML
);
CREATE TABLE IF NOT EXISTS USER_GROUP_LOG (
    USER_GROUP_ID BIGINT NOT NULL,
    ACTION        VARCHAR(40) NOT NULL,
    USER_ID       VARCHAR(40),
    STATE         XML
);
CREATE TABLE IF NOT EXISTS ASSET_SECURITY_LOG (
    SEC_POLICY_ID BIGINT NOT NULL,
    ACTION        VARCHAR(40) NOT NULL,
    USER_ID       VARCHAR(40),
    STATE         XML
);
