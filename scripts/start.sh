#!/bin/bash
# Starts the TEAMS server: builds target/teams.jar (the EJB module) and target/lib (its libraries), starts PostgreSQL with the database teamsdb
# (schema and data from src/main/resources/sql/postgresql/*.sql), lays out WildFly 26 (profile
# standalone-full) with its datasources, JMS destinations and settings, and deploys the EJB module.
# Settings: scripts/settings.sh (each one overridable from the environment). Stop: scripts/stop.sh.
# SKIP_BUILD=1: deploy the module as built; RESET_DB=1: load the database afresh.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
. "$HERE/settings.sh"
say() { echo "start: $*"; }
mvn_dep() { mvn -q -B -Dstyle.color=never "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:$1" "${@:2}"; }
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo

# ---- 1. the deployment
if [ -z "${SKIP_BUILD:-}" ]; then
	say "building target/teams.jar"
	(cd "$PROJECT_DIR" && mvn -q -B -Dmaven.test.skip=true package)
fi
# the Solr server's own classpath (stubs/solr/pom.xml), apart from target/lib and the tools' classpath
(cd "$PROJECT_DIR" && mvn_dep build-classpath -f stubs/solr/pom.xml -Dmdep.outputFile="$PROJECT_DIR/target/solr-classpath.txt")
# the SFTP server's own classpath (stubs/sftp/pom.xml)
(cd "$PROJECT_DIR" && mvn_dep build-classpath -f stubs/sftp/pom.xml -Dmdep.outputFile="$PROJECT_DIR/target/sftp-classpath.txt")
JAR=$PROJECT_DIR/target/teams.jar
[ -f "$JAR" ] || { say "no $JAR"; exit 1; }

# a running server is stopped: it is configured offline, then started again
"$HERE/stop.sh" --keep-db
mkdir -p "$WILDFLY_BASE"

# ---- 2. PostgreSQL and the database
if ! compgen -G '/usr/lib/postgresql/*/bin/postgres' >/dev/null; then
	say "installing PostgreSQL"
	$SUDO apt-get update -q && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
cluster() { pg_lsclusters -h | awk -v p="$DB_PORT" '$3 == p' | head -1; }
if [ -z "$(cluster)" ]; then
	$SUDO pg_createcluster -p "$DB_PORT" --locale C.UTF-8 "$(ls /usr/lib/postgresql | sort -n | tail -1)" teams >/dev/null
fi
read -r PG_VER PG_CLUSTER _ PG_STATUS _ <<<"$(cluster)"
if [[ $PG_STATUS != online* ]]; then
	say "starting PostgreSQL $PG_VER/$PG_CLUSTER on port $DB_PORT"
	$SUDO pg_ctlcluster "$PG_VER" "$PG_CLUSTER" start
	echo "$PG_VER $PG_CLUSTER" > "$PG_STARTED"
fi
pgsql() { (cd / && if [ -z "$SUDO" ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi); }
asadmin() { PGOPTIONS='-c client_min_messages=warning' pgsql psql -p "$DB_PORT" -qtAX -v ON_ERROR_STOP=1 -v db="$DB_NAME" -v u="$DB_USER" -v p="$DB_PASSWORD" "$@"; }
dbsql() { PGPASSWORD=$DB_PASSWORD psql -h "$DB_HOST" -p "$DB_PORT" -U "$DB_USER" -d "$DB_NAME" -qX -v ON_ERROR_STOP=1 "$@"; }
asadmin <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'u') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'u') \gexec
SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', :'u', :'p') \gexec
SQL
# The database is loaded afresh whenever the SQL files change (their names and contents), and with a new TEAMS_HOME,
# whose content repository belongs to it (its marker: data/database.loaded).
mkdir -p "$SQL_DIR"
SQL_FILES=$(find "$SQL_DIR" -maxdepth 1 -name '*.sql' | LC_ALL=C sort)
SQL_SUM=sql:$(for f in $SQL_FILES; do echo "${f##*/}"; cat "$f"; done | md5sum | cut -d' ' -f1)
LOADED=$(asadmin <<<"SELECT shobj_description(oid, 'pg_database') FROM pg_database WHERE datname = :'db'")
if [ "$LOADED" != "$SQL_SUM" ] || [ -n "${RESET_DB:-}" ] || [ ! -f "$TEAMS_HOME/data/database.loaded" ]; then
	say "creating database $DB_NAME and loading $(echo $SQL_FILES | wc -w) SQL file(s) from $SQL_DIR"
	asadmin <<'SQL'
SELECT format('DROP DATABASE IF EXISTS %I WITH (FORCE)', :'db') \gexec
SELECT format('CREATE DATABASE %I OWNER %I ENCODING ''UTF8'' TEMPLATE template0', :'db', :'u') \gexec
SQL
	rm -rf "$TEAMS_HOME/solr/teams/data"   # the search index of the database dropped
	for f in $SQL_FILES; do
		say "  ${f##*/}"
		dbsql -f "$f" >/dev/null
	done
	asadmin -v sum="$SQL_SUM" <<<"SELECT format('COMMENT ON DATABASE %I IS %L', :'db', :'sum') \\gexec"
	mkdir -p "$TEAMS_HOME/data" && touch "$TEAMS_HOME/data/database.loaded"
fi
# this node's row of the cluster's server list (OperationalBean), as the installer writes it: host name, protocol, port
dbsql -v id="$(hostname)" -v port="$HTTP_PORT" \
	<<<"INSERT INTO OTMM_SERVER_INFO VALUES (:'id', 'http', :'port') ON CONFLICT (ID) DO UPDATE SET PROTOCOL = 'http', PORT = EXCLUDED.PORT" >/dev/null
# the web services' shared working area (APPLICATION/CONTENT_SHARE/LOCAL_PATH, read by the import cleanup timer), as the installer writes it
dbsql -v path="$TEAMS_HOME/data/cs" \
	<<<"INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE) SELECT nextval('sys_seq'), ID, 'LOCAL_PATH', :'path' FROM SYSTEM_SETTINGS_COMPONENT WHERE COMPONENT = 'APPLICATION' AND KEY_NAME = 'CONTENT_SHARE' ON CONFLICT (COMPONENT_ID, NAME) DO UPDATE SET VALUE = EXCLUDED.VALUE" >/dev/null

# ImageMagick's convert and exiftool for the image tools (GenerateAlternateImageHelper, BulkGenerateFPO); FFmpeg
# (ffmpeg, ffprobe) for the video transcoders (FFmpegServer, AsyncVideoTranscodeJobProcessor) and the media analysis stand-in
command -v convert >/dev/null && command -v exiftool >/dev/null && command -v ffmpeg >/dev/null && command -v ffprobe >/dev/null \
	|| { $SUDO apt-get update -q >/dev/null && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q imagemagick libimage-exiftool-perl ffmpeg >/dev/null; }

# the media analysis service's stand-in (rma.service.MediaAnalysisServer: ImageMagick, ffprobe) on this host, and the
# settings that point the server at it and at the endpoint that it sends results to (played by the tests); the
# database's JDBC URL (COMMON/JDBC/JDBC_URL, which the analysis queue processor connects with), as the installer writes it
# background NAME COMMAND...: a server in the background (log $WILDFLY_BASE/NAME.log, pid $WILDFLY_BASE/NAME.standin.pid,
# which scripts/stop.sh stops); standin NAME CLASS ARGS...: such a stand-in server of stubs/
background() {
	nohup "${@:2}" > "$WILDFLY_BASE/$1.log" 2>&1 &
	echo $! > "$WILDFLY_BASE/$1.standin.pid"
}
standin() { background "$1" java -cp "$PROJECT_DIR/target/classes:$(cat "$PROJECT_DIR/target/classpath.txt")" "${@:2}"; }
standin mediaanalysis rma.service.MediaAnalysisServer "$SERVER_HOST" 8095
# the Hightail and Shutterstock APIs' stand-ins (their files: stubs/src/main/resources)
standin hightail hightail.api.HightailServer "$SERVER_HOST" 8101 "$PROJECT_DIR/stubs/src/main/resources/hightail"
standin shutterstock shutterstock.api.ShutterstockServer "$SERVER_HOST" 8102 "$PROJECT_DIR/stubs/src/main/resources/shutterstock"
dbsql -v host="$SERVER_HOST" \
	-v url="jdbc:postgresql://$DB_HOST:$DB_PORT/$DB_NAME?stringtype=unspecified" >/dev/null <<'SQL'
UPDATE SYSTEM_SETTINGS SET VALUE = regexp_replace(VALUE, '//[^:/]+', '//' || :'host') WHERE NAME IN ('MEDIAANALYSIS_ACCESS_URL', 'OTMM_CALLBACK_URL', 'WEB_APPS_BASE_URL',
	'HIGHTAIL_API_BASE_URL', 'HIGHTAIL_UPLOAD_API_BASE_URL', 'HIGHTAIL_DOWNLOAD_API_BASE_URL', 'SHUTTERSTOCK_API_BASE_URL', 'EMAIL_URL_BASE',
	'COLLECTION_URL_BASE');
UPDATE SYSTEM_SETTINGS SET VALUE = :'url' WHERE NAME = 'JDBC_URL';
SQL
# the gateway app set-up's outside services (GatewayBean, ConfigureForGatewayApp): the directory service, whose
# stand-in holds the resources that the installations register (this server's, its id in OTDS/GENERAL/OTMM_RESOURCE_ID,
# with the user partitions of its access role, and the gateway's), with the OTDS administrator login of the set-up
# (servers/OTDS_SEC_Srv.cfg, any login signs in); the application gateway (the caller names its URL,
# http://SERVER_HOST:8104; logins otag, an administrator, and mobile); the TeleStream Flip Factory host of the stitch
# transformer (the caller names it: SERVER_HOST, port 8105), factory mpeg
resource=$(cat /proc/sys/kernel/random/uuid)
standin otds otds.service.OtdsServer "$SERVER_HOST" 8103 "$resource:OTMM:Users,Administrators" ":otag:"
standin otag otag.service.GatewayServer "$SERVER_HOST" 8104 otag otag:otag-1:admin mobile:mobile-1
standin telestream telestream.service.FactoryServer "$SERVER_HOST" 8105 mpeg:mpg
dbsql -v url="http://$SERVER_HOST:8103" -v resource="$resource" >/dev/null <<'SQL'
UPDATE SYSTEM_SETTINGS SET VALUE = :'url' WHERE NAME = 'OTDS_BASE_URL';
UPDATE SYSTEM_SETTINGS SET VALUE = :'resource' WHERE NAME = 'OTMM_RESOURCE_ID';
SQL
# the stitch transcode export (StitchTranscodeTransformer) sends to the Flip Factory host's stand-in (its configuration
# attributes ffHost, ffPort) the sources of its folder EXPORT/TRANSFORMER PATH: the video staging area, which the host reads
dbsql -v host="$SERVER_HOST" -v port=8105 -v path="$TEAMS_HOME/data/cs/working_area/videostaging" >/dev/null <<'SQL'
UPDATE TRANSFORMERS_CONFIG_ATTR SET ATTR_VALUE = :'host' WHERE TRANSFORMER_ID = 'ELDANEX.TRANSFORMER.STITCH TRANSCODE' AND ATTR_NAME = 'ffHost';
UPDATE TRANSFORMERS_CONFIG_ATTR SET ATTR_VALUE = :'port' WHERE TRANSFORMER_ID = 'ELDANEX.TRANSFORMER.STITCH TRANSCODE' AND ATTR_NAME = 'ffPort';
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE) SELECT nextval('sys_seq'), ID, 'PATH', :'path' FROM SYSTEM_SETTINGS_COMPONENT
	WHERE COMPONENT = 'EXPORT' AND KEY_NAME = 'TRANSFORMER' ON CONFLICT (COMPONENT_ID, NAME) DO UPDATE SET VALUE = EXCLUDED.VALUE;
SQL
mkdir -p "$TEAMS_HOME/servers"
(umask 077 && printf 'otdsadmin\n%s\n' "$(cat /proc/sys/kernel/random/uuid)" > "$TEAMS_HOME/servers/OTDS_SEC_Srv.cfg")
(cd "$PROJECT_DIR" && java -cp "target/classes:$(cat target/classpath.txt)" com.eldanex.common.encryption.driver.EncryptDecryptDriver ef \
	"$TEAMS_HOME/servers/OTDS_SEC_Srv.cfg" > "$WILDFLY_BASE/encrypt.out" 2>&1) || { cat "$WILDFLY_BASE/encrypt.out"; exit 1; }

# the mail server: Debian's python3-aiosmtpd (its own python3) on this host, port MAIL_PORT; it keeps each mail it receives
# as a file of the Maildir $WILDFLY_BASE/mail (new/), log $WILDFLY_BASE/mail.log, pid mail.standin.pid (stopped by
# scripts/stop.sh); the settings of the mail code (COMMON/SERVER EMAIL_SERVER, EMAIL_SERVER_PORT) point at it
/usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null \
	|| { $SUDO apt-get update -q >/dev/null && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q python3-aiosmtpd >/dev/null; }
mkdir -p "$WILDFLY_BASE"/mail/{tmp,new,cur}
background mail /usr/bin/python3 -m aiosmtpd -n -l "$SERVER_HOST:$MAIL_PORT" -c aiosmtpd.handlers.Mailbox "$WILDFLY_BASE/mail"
dbsql -v host="$SERVER_HOST" -v port="$MAIL_PORT" >/dev/null <<'SQL'
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE) SELECT nextval('sys_seq'), c.ID, v.NAME, v.VALUE, v.TYPE
	FROM (VALUES ('EMAIL_SERVER', :'host', 'STRING'), ('EMAIL_SERVER_PORT', :'port', 'INTEGER')) v (NAME, VALUE, TYPE)
	JOIN SYSTEM_SETTINGS_COMPONENT c ON c.COMPONENT = 'COMMON' AND c.KEY_NAME = 'SERVER'
	ON CONFLICT (COMPONENT_ID, NAME) DO UPDATE SET VALUE = EXCLUDED.VALUE, DATA_TYPE = EXCLUDED.DATA_TYPE;
SQL

# the FTP and SFTP servers that export deliveries upload to (DeliverFTPLinkTemplate, DeliverSFTPTemplate, the video
# DeliveryTransformer), both with the login FTP_USER / FTP_PASSWORD: Debian's python3-pyftpdlib on SERVER_HOST:FTP_PORT, its
# folder $WILDFLY_BASE/ftp; Apache MINA SSHD (stubs/sftp/SftpLauncher.java) on SERVER_HOST:SFTP_PORT, its folder
# $WILDFLY_BASE/sftp (logs ftp.log, sftp.log; pids ftp.standin.pid, sftp.standin.pid, stopped by scripts/stop.sh)
/usr/bin/python3 -c 'import pyftpdlib' 2>/dev/null \
	|| { $SUDO apt-get update -q >/dev/null && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q python3-pyftpdlib >/dev/null; }
mkdir -p "$WILDFLY_BASE"/ftp "$WILDFLY_BASE"/sftp
background ftp /usr/bin/python3 -m pyftpdlib -i "$SERVER_HOST" -p "$FTP_PORT" -w -d "$WILDFLY_BASE/ftp" -u "$FTP_USER" -P "$FTP_PASSWORD"
background sftp java -Xmx128m -cp "$(cat "$PROJECT_DIR/target/sftp-classpath.txt")" "$PROJECT_DIR/stubs/sftp/SftpLauncher.java" "$SERVER_HOST" \
	"$SFTP_PORT" "$WILDFLY_BASE/sftp" "$WILDFLY_BASE/sftp-hostkey.ser" "$FTP_USER" "$FTP_PASSWORD"

# ---- 3. WildFly's layout and the PostgreSQL driver module
if [ ! -x "$JBOSS_HOME/bin/standalone.sh" ]; then
	command -v unzip >/dev/null || $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q unzip
	say "laying out WildFly $WILDFLY_VERSION in $WILDFLY_BASE"
	(cd "$WILDFLY_BASE" && mvn_dep copy -Dartifact="org.wildfly:wildfly-dist:$WILDFLY_VERSION:zip" -DoutputDirectory=. \
		&& unzip -q -o "wildfly-dist-$WILDFLY_VERSION.zip" && rm "wildfly-dist-$WILDFLY_VERSION.zip")
fi
MOD=$JBOSS_HOME/modules/org/postgresql/main
if [ ! -f "$MOD/postgresql-$PG_JDBC_VERSION.jar" ]; then
	rm -rf "$MOD" && mkdir -p "$MOD"
	(cd "$WILDFLY_BASE" && mvn_dep copy -Dartifact="org.postgresql:postgresql:$PG_JDBC_VERSION" -DoutputDirectory="$MOD")
	cat > "$MOD/module.xml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<module xmlns="urn:jboss:module:1.9" name="org.postgresql">
    <resources><resource-root path="postgresql-$PG_JDBC_VERSION.jar"/></resources>
    <dependencies><module name="javax.api"/><module name="javax.transaction.api"/></dependencies>
</module>
EOF
fi

# ---- 4. TEAMS_HOME: the database login, encrypted by the project's own tool
mkdir -p "$TEAMS_HOME/servers"
CFG=$TEAMS_HOME/servers/TEAMS_SEC_Srv.cfg
(umask 077 && printf '%s\n%s\n' "$DB_PASSWORD" "$DB_USER" > "$CFG")
(cd "$PROJECT_DIR" && java -cp "target/classes:$(cat target/classpath.txt)" \
	com.eldanex.common.encryption.driver.EncryptDecryptDriver ef "$CFG" > "$WILDFLY_BASE/encrypt.out" 2>&1) \
	|| { cat "$WILDFLY_BASE/encrypt.out"; exit 1; }
# the job framework's Spring context (com.weldero.server.job.util.BeanFactory reads $TEAMS_HOME/data/jobs);
# publishing rewrites modeler.xml, so an existing copy is kept; base.xml is replaced
mkdir -p "$TEAMS_HOME/data/jobs" && cp -n "$PROJECT_DIR"/src/main/resources/jobs/modeler.xml "$TEAMS_HOME/data/jobs/" \
	&& cp "$PROJECT_DIR"/src/main/resources/jobs/base.xml "$TEAMS_HOME/data/jobs/"
# the files under TEAMS_HOME that the server and the tools read (src/main/teams-home, same layout)
[ ! -d "$PROJECT_DIR/src/main/teams-home" ] || cp -r "$PROJECT_DIR/src/main/teams-home/." "$TEAMS_HOME/"
# the Solr server of the Solr search plug-in (SolrV1SearchPlugin, ELDANEX.PLUGIN.SEARCH.SOLR): Solr 9 (Maven Central) started
# by stubs/solr/SolrLauncher.java on its own classpath, with the Solr home $TEAMS_HOME/solr (src/main/teams-home/solr: the core
# teams); SolrServerWrapper connects to teams.solr.url (a system property of WildFly, below), the indexer (outside) too
# (teams-client.properties)
SOLR_PORT=8983 SOLR_URL=http://$SERVER_HOST:$SOLR_PORT/solr/teams
background solr java -Xmx512m -Dsolr.solr.home="$TEAMS_HOME/solr" -Dsolr.log.dir="$WILDFLY_BASE" -cp "$(cat "$PROJECT_DIR/target/solr-classpath.txt")" \
	"$PROJECT_DIR/stubs/solr/SolrLauncher.java" "$SERVER_HOST" "$SOLR_PORT"
# the metadata editor's work in progress file (MetadataWorkInProgressTask) is written into this folder
mkdir -p "$TEAMS_HOME/data/cs/working_area"
# the language packs' message resource files (SyncLocalizationResourceFilesTask) are written into these folders
mkdir -p "$TEAMS_HOME/data/i18n/restapi"
# where the SDK facades and the tools find the server (com.eldanex.common.ejb.util.EjbJndiUtil)
mkdir -p "$TEAMS_HOME/config"
(umask 077 && printf 'teams.server.host=%s\nteams.server.port=%s\nteams.server.user=%s\nteams.server.password=%s\nteams.solr.url=%s\n' \
	"$SERVER_HOST" "$HTTP_PORT" "$APP_USER" "$APP_PASSWORD" "$SOLR_URL" > "$TEAMS_HOME/config/teams-client.properties")
# the database of the tools and of the server's own pools that read COMMON.SERVER.DB_URL (over the shipped default)
printf 'COMMON.SERVER.DB_URL=jdbc:postgresql://%s:%s/%s?stringtype=unspecified\n' "$DB_HOST" "$DB_PORT" "$DB_NAME" \
	> "$TEAMS_HOME/config/teams-preferences.properties"
# the video delivery's profile ftp (DeliveryProfileHelper): content and metadata to the FTP server above; the stitch
# transcode export's profile stitch: its outputs into the local folders of its destinations (MessageHelper's Local Folder)
cat > "$TEAMS_HOME/config/delivery-profiles.properties" <<EOF
ftp.exportTo.content=ftp
ftp.exportTo.metadata=ftp
ftp.output.0.destination.0.type=ftp
ftp.output.0.destination.0.hostname=$SERVER_HOST:$FTP_PORT
ftp.output.0.destination.0.username=$FTP_USER
ftp.output.0.destination.0.password=$FTP_PASSWORD
stitch.exportTo.content=Local Folder
EOF
# the tenant id that the installation registers (CreateTenantId; AnalyticsBean stores a configuration with it)
(cd "$PROJECT_DIR" && java -DTEAMS_HOME="$TEAMS_HOME" -cp "target/classes:$(cat target/classpath.txt)" \
	com.eldanex.server.tools.admin.tenant.CreateTenantId > "$WILDFLY_BASE/tenant.out" 2>&1) || { cat "$WILDFLY_BASE/tenant.out"; exit 1; }
# the SmartCrop command line of the image crop (ImageCropUtil): the stand-in script of src/main/teams-home/bin
echo "SERVER.SMART_CROP.CLI_COMMAND=sh $TEAMS_HOME/bin/smartcrop" >> "$TEAMS_HOME/config/teams-preferences.properties"

# ---- 5. the configuration (embedded CLI, offline): every resource is made afresh from the settings
# JMS destinations that the code names, each bound at java:global/jms/NAME (events are topics)
DESTINATIONS="
topic TEAMS/events
topic TEAMS/cache
topic TEAMS/web
topic TEAMS/SyncNodesTasks
queue TEAMS/security
queue TEAMS/logout
topic eldanex/events-api
topic eldanex/events-client
topic eldanex/ExportJobDelivery
topic eldanex/Async-stagevideo-content
queue eldanex/AsyncImportProcessingQueue
queue eldanex/ImportJobFileTransferQueue
queue eldanex/async-export-content
queue eldanex/bpm-route-activestep
queue eldanex/bulk-edit
queue eldanex/bulk-edit-job-creation
queue eldanex/cleanup-video-staging
topic eldanex/trigger-field-content
topic opentext/CreateBatchJob
topic opentext/DeleteBatchJob
topic opentext/JobExecutor
topic opentext/SubJobExecutor
topic opentext/AfterSubJob
topic opentext/GenerateTassetDTD
topic opentext/AssetImporterActCompletion
queue opentext/AsynctransformationJobProcessingQueue
queue opentext/asset-crop
queue opentext/delete-asset-content
queue opentext/delivery-assets
queue opentext/event-notify
queue opentext/event-notify-DLQ
queue opentext/message-broadcast
queue opentext/move-asset-content
queue opentext/recent-access-track
queue opentext/restart-job
queue opentext/restart-job-DLQ
queue opentext/scheduled-jobs
queue opentext/users-recent-login
queue opentext/ws-event-notify
topic analysis/media-job-processor
queue analysis/media-response-queue
queue analysis/media-response-DLQ
queue asset/manage-import-jobs-queue
topic video/transcode-job-processor
topic video/transcode-content-transfer
"
# queues whose dead letters go to a queue of their own: QUEUE DLQ
DEAD_LETTERS="
opentext/restart-job opentext/restart-job-DLQ
opentext/event-notify opentext/event-notify-DLQ
analysis/media-response-queue analysis/media-response-DLQ
"
put() { printf 'if (outcome == success) of %s:read-resource\n%s:remove\nend-if\n%s:add(%s)\n' "$1" "$1" "$1" "$2"; }
# stringtype=unspecified: string parameters take the type of the column they meet (a string id
# kept in a numeric column, e.g. SECURITY_ADMINISTRATORS.SECURITY_ENTITY_ID)
ds() {
	put "/subsystem=datasources/data-source=$1" "jndi-name=\"$2\", jta=$3, driver-name=postgresql, \
connection-url=\"jdbc:postgresql://$DB_HOST:$DB_PORT/$DB_NAME?stringtype=unspecified\", user-name=\"$DB_USER\", password=\"$DB_PASSWORD\", \
min-pool-size=0, max-pool-size=50, validate-on-match=true, \
valid-connection-checker-class-name=org.jboss.jca.adapters.jdbc.extensions.postgres.PostgreSQLValidConnectionChecker, \
exception-sorter-class-name=org.jboss.jca.adapters.jdbc.extensions.postgres.PostgreSQLExceptionSorter"
}
alias_of() { put "/subsystem=naming/binding=\"$1\"" "binding-type=lookup, lookup=\"$2\""; }
MSG=/subsystem=messaging-activemq/server=default
{
	echo "embed-server --server-config=standalone-full.xml --std-out=discard"
	echo "if (outcome != success) of /subsystem=datasources/jdbc-driver=postgresql:read-resource"
	echo "/subsystem=datasources/jdbc-driver=postgresql:add(driver-name=postgresql, driver-module-name=org.postgresql, driver-xa-datasource-class-name=org.postgresql.xa.PGXADataSource)"
	echo "end-if"
	ds teamsdb java:jboss/jdbc/teamsdb true
	ds artesiadb-no-tx java:jboss/jdbc/artesiadb-no-tx false
	ds scheduler-db-no-tx java:jboss/jdbc/scheduler-db-no-tx false
	ds HASingletonDS java:jboss/jdbc/HASingletonDS true
	ds CommonDS java:jboss/jdbc/CommonDS false
	alias_of java:/jdbc/teamsdb java:jboss/jdbc/teamsdb
	alias_of java:/jdbc/artesiadb-no-tx java:jboss/jdbc/artesiadb-no-tx
	while read -r kind name; do
		[ -n "$name" ] || continue
		# older code names some destinations jms/eldanex/X and TEAMS/X (java:/...)
		old=; case $name in eldanex/*) old=", \"java:/jms/$name\"";; TEAMS/*) old=", \"java:/$name\"";; esac
		put "$MSG/jms-$kind=${name//\//.}" "entries=[\"java:global/jms/$name\"$old]"
	done <<<"$DESTINATIONS"
	while read -r queue dlq; do
		[ -n "$dlq" ] || continue
		put "$MSG/address-setting=jms.queue.${queue//\//.}" "dead-letter-address=jms.queue.${dlq//\//.}, max-delivery-attempts=10"
	done <<<"$DEAD_LETTERS"
	echo "$MSG/jms-queue=DLQ:write-attribute(name=entries, value=[\"java:/jms/queue/DLQ\", \"java:global/jms/queue/DLQ\"])"
	# WildFly's own connection factories, also under the names the code looks up
	echo "$MSG/pooled-connection-factory=activemq-ra:write-attribute(name=entries, value=[\"java:/JmsXA\", \"java:jboss/DefaultJMSConnectionFactory\", \"java:jboss/jms/JmsXA\"])"
	echo "$MSG/connection-factory=InVmConnectionFactory:write-attribute(name=entries, value=[\"java:/ConnectionFactory\", \"java:jboss/jms/ConnectionFactory\"])"
	echo "/subsystem=deployment-scanner/scanner=default:write-attribute(name=deployment-timeout, value=$DEPLOY_TIMEOUT)"
	put "/system-property=DB_TYPE" "value=POSTGRESQL"
	# a transaction may enlist several non-XA datasources (ServiceManager's check-in stops the timer managers, which use teamsdb)
	put "/system-property=com.arjuna.ats.arjuna.allowMultipleLastResources" "value=true"
	put "/system-property=TEAMS_HOME" "value=\"$TEAMS_HOME\""
	put "/system-property=teams.solr.url" "value=\"$SOLR_URL\""
	# the libraries of the EJB module (target/lib, copied by the build), seen by the deployment
	put "/subsystem=ee/global-directory=teams-lib" "path=\"$WILDFLY_BASE/teams-lib\""
	echo "stop-embedded-server"
} > "$WILDFLY_BASE/configure.cli"
say "configuring WildFly (datasources, $(grep -c . <<<"$DESTINATIONS") JMS destinations, DB_TYPE, TEAMS_HOME)"
"$JBOSS_HOME/bin/jboss-cli.sh" --file="$WILDFLY_BASE/configure.cli" > "$WILDFLY_BASE/configure.out" 2>&1 \
	|| { cat "$WILDFLY_BASE/configure.out"; exit 1; }
"$JBOSS_HOME/bin/add-user.sh" -a -s -u "$APP_USER" -p "$APP_PASSWORD" >/dev/null
# outside senders of JMS messages (the BPM server's events to BPMRouteActiveStepBean, the web client's
# logins to UsersRecentLoginBean, the DTD regeneration to GenerateTassetDTDMDBean): messaging role guest
"$JBOSS_HOME/bin/add-user.sh" -a -s -u bpmevents -p bpmevents -g guest >/dev/null

# ---- 6. start and deploy
DEP=$JBOSS_HOME/standalone/deployments
rm -f "$DEP"/teams.war* "$DEP"/teams.jar* "$DEP"/teams-local-caller.jar*
rm -rf "$WILDFLY_BASE/teams-lib" && cp -r "$PROJECT_DIR/target/lib" "$WILDFLY_BASE/teams-lib"
cp "$JAR" "$DEP/"
# the timer managers create their timers at each start (ServiceManager) and nothing cancels them at a
# stop: timers persisted by an earlier run would run once more each
rm -rf "$JBOSS_HOME/standalone/data/timer-service-data"
say "starting WildFly on $SERVER_HOST:$HTTP_PORT (log: $SERVER_LOG)"
# TEAMS_HOME in the server's environment too, as the installer sets it (FFMpegUtil, OpenOfficeTransformer read it there)
TEAMS_HOME="$TEAMS_HOME" LAUNCH_JBOSS_IN_BACKGROUND=1 JBOSS_PIDFILE=$SERVER_PID JAVA_OPTS="$SERVER_JAVA_OPTS" \
	nohup "$JBOSS_HOME/bin/standalone.sh" -c standalone-full.xml -b "$SERVER_HOST" -bmanagement "$SERVER_HOST" \
	-Djboss.http.port="$HTTP_PORT" -Djboss.management.http.port="$MGMT_PORT" \
	-Djboss.as.management.blocking.timeout="$DEPLOY_TIMEOUT" > "$SERVER_LOG" 2>&1 &
LAUNCHER=$!
for ((i = 0; i < DEPLOY_TIMEOUT; i += 2)); do
	[ -f "$DEP/teams.jar.deployed" ] || [ -f "$DEP/teams.jar.failed" ] || ! kill -0 $LAUNCHER 2>/dev/null && break
	sleep 2
done
if [ ! -f "$DEP/teams.jar.deployed" ]; then
	say "the deployment did not come up:"
	{ cat "$DEP/teams.jar.failed" 2>/dev/null || tail -30 "$SERVER_LOG"; } && echo
	say "server log: $JBOSS_HOME/standalone/log/server.log; stop with: $HERE/stop.sh"
	exit 1
fi
say "teams.jar deployed: remote EJB/JNDI remote+http://$SERVER_HOST:$HTTP_PORT (user $APP_USER)"
say "management: $JBOSS_HOME/bin/jboss-cli.sh -c --controller=$SERVER_HOST:$MGMT_PORT"
say "server log: $JBOSS_HOME/standalone/log/server.log; stop with: $HERE/stop.sh"
