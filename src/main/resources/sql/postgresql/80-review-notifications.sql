-- Notifications (review area): tables of OtmmNotification.hbm.xml, read and written by
-- OtmmNotificationStorageManager. Ids are strings (TeamsIdentifier); EVENT_ID is the id of the
-- event a notification is sent for.
CREATE TABLE IF NOT EXISTS OTMM_NOTIFICATION_TYPES (
    ID   VARCHAR(40) PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS OTMM_NOTIFICATIONS (
    ID          VARCHAR(40) PRIMARY KEY,
    NAME        VARCHAR(255) NOT NULL UNIQUE,
    DESCRIPTION VARCHAR(1000),
    EVENT_ID    NUMERIC(19)
);

CREATE TABLE IF NOT EXISTS OTMM_NOTIFICATION_MESSAGES (
    NOTIFICATION_ID VARCHAR(40) NOT NULL REFERENCES OTMM_NOTIFICATIONS(ID) ON DELETE CASCADE,
    TYPE_ID         VARCHAR(40) NOT NULL REFERENCES OTMM_NOTIFICATION_TYPES(ID),
    LOCALE          VARCHAR(20) NOT NULL,
    FROM_ADDRESS    VARCHAR(255),
    SUBJECT         VARCHAR(1000),
    CUSTOM_SUBJECT  VARCHAR(1000),
    TITLE           VARCHAR(1000),
    CUSTOM_TITLE    VARCHAR(1000),
    CONTENT         TEXT,
    CUSTOM_CONTENT  TEXT,
    FOOTER          TEXT,
    CUSTOM_FOOTER   TEXT,
    PRIMARY KEY (NOTIFICATION_ID, TYPE_ID, LOCALE)
);

CREATE TABLE IF NOT EXISTS OTMM_NOTIFICATION_TOKENS (
    ID              VARCHAR(40) PRIMARY KEY,
    NOTIFICATION_ID VARCHAR(40) NOT NULL REFERENCES OTMM_NOTIFICATIONS(ID) ON DELETE CASCADE,
    NAME            VARCHAR(255) NOT NULL,
    DESCRIPTION     VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS OTMM_NOTIFICATION_TEMPLATES (
    ID          VARCHAR(40) PRIMARY KEY,
    NAME        VARCHAR(255) NOT NULL UNIQUE,
    DESCRIPTION VARCHAR(1000),
    CONTENT     TEXT,
    IS_EDITABLE CHAR(1) DEFAULT 'Y' NOT NULL
);

-- Type 0 with notification 0 holds the default message of each locale (OTMMNotificationBaseTask);
-- type 1 is e-mail (OtmmNotificationConstants.EMAIL_TYPE); notification 1 is the activity
-- notification that NotificationStep sends.
INSERT INTO OTMM_NOTIFICATION_TYPES (ID, NAME) VALUES ('0', 'Default'), ('1', 'Email') ON CONFLICT DO NOTHING;
INSERT INTO OTMM_NOTIFICATIONS (ID, NAME, DESCRIPTION) VALUES
    ('0', 'Default', 'Default sender and footer of notifications'),
    ('1', 'Activity notification', 'Notification sent by an activity step') ON CONFLICT DO NOTHING;
INSERT INTO OTMM_NOTIFICATION_MESSAGES (NOTIFICATION_ID, TYPE_ID, LOCALE, FROM_ADDRESS, SUBJECT, TITLE, CONTENT, FOOTER) VALUES
    ('0', '0', 'en_US', NULL, NULL, NULL, NULL, NULL),
    ('1', '1', 'en_US', NULL, 'Notification', 'Notification', NULL, NULL) ON CONFLICT DO NOTHING;
-- The default template (OtmmNotificationConstants.DEFAULT_TEMPLATE_NAME) with the tokens that
-- OtmmNotificationHelper.replaceTokens fills in.
INSERT INTO OTMM_NOTIFICATION_TEMPLATES (ID, NAME, DESCRIPTION, CONTENT, IS_EDITABLE) VALUES
    ('1', 'Template', 'Default notification template',
     '<html><body><h2>$EMAIL_TITLE</h2><div>$EMAIL_BODY</div><p><a href="$WEB_CLIENT_URL">$WEB_CLIENT_URL</a></p><div>$EMAIL_FOOTER</div></body></html>',
     'N') ON CONFLICT DO NOTHING;
