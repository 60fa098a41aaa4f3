# Settings of the TEAMS host (WildFly 26 + PostgreSQL), read by start.sh and stop.sh.
# Each one can be overridden from the environment, e.g. DB_PASSWORD=secret scripts/start.sh

PROJECT_DIR=${PROJECT_DIR:-$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)}

# Database: a PostgreSQL cluster of Debian's package on this machine
DB_NAME=${DB_NAME:-teamsdb}
DB_USER=${DB_USER:-teams}
DB_PASSWORD=${DB_PASSWORD:-teams}
DB_HOST=${DB_HOST:-localhost}
DB_PORT=${DB_PORT:-5432}
SQL_DIR=${SQL_DIR:-$PROJECT_DIR/src/main/resources/sql/postgresql}

# Application server: its layout, TEAMS_HOME and logs stay out of git
WILDFLY_VERSION=${WILDFLY_VERSION:-26.1.3.Final}
WILDFLY_BASE=${WILDFLY_BASE:-$PROJECT_DIR/target/host}
JBOSS_HOME=${JBOSS_HOME:-$WILDFLY_BASE/wildfly-$WILDFLY_VERSION}
TEAMS_HOME=${TEAMS_HOME:-$WILDFLY_BASE/teams-home}
PG_JDBC_VERSION=${PG_JDBC_VERSION:-42.7.4}
SERVER_HOST=${SERVER_HOST:-127.0.0.1}
HTTP_PORT=${HTTP_PORT:-8080}
MGMT_PORT=${MGMT_PORT:-9990}
MAIL_PORT=${MAIL_PORT:-2525}
# the FTP and SFTP servers that export deliveries upload to, and their login
FTP_PORT=${FTP_PORT:-2121}
SFTP_PORT=${SFTP_PORT:-2222}
FTP_USER=${FTP_USER:-teamsftp}
FTP_PASSWORD=${FTP_PASSWORD:-teamsftp-1}
SERVER_JAVA_OPTS=${SERVER_JAVA_OPTS:--Xms256m -Xmx2g -XX:MetaspaceSize=128m -XX:MaxMetaspaceSize=1g -Djava.net.preferIPv4Stack=true -Djava.awt.headless=true}
DEPLOY_TIMEOUT=${DEPLOY_TIMEOUT:-600}

# Application user for remote EJB/JNDI calls (remote+http://SERVER_HOST:HTTP_PORT)
APP_USER=${APP_USER:-teamsclient}
APP_PASSWORD=${APP_PASSWORD:-teamsclient-1}

SERVER_LOG=$WILDFLY_BASE/server.out
SERVER_PID=$WILDFLY_BASE/server.pid
PG_STARTED=$WILDFLY_BASE/pg-started-by-start
