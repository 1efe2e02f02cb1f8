/*
 * Holds, as string constants, the property key names for the BusinessObjects Enterprise login, the
 * database connection, classpaths, roles, the license, mapped universes and log4j output, along
 * with one fixed byte array. Each key is a dotted name, with a shared prefix for each group of
 * settings.
 */
package com.torvevia.erps.psft.epm.shared;

/**
 * Being final, the class cannot be subclassed, and every member is a static constant, so the keys
 * are read through the class name.
 */
public final class PropertiesConstants {

    public static final byte[] ENCRYPTION_KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * The keys for the plain password and the encrypted password are kept as separate names, so a
     * properties file can hold either form under its own key.
     */
    public static final String BOE_CMS_NAME = "enterprise.cms.name";
    public static final String BOE_USER_NAME = "enterprise.user.name";
    public static final String BOE_PASSWORD = "enterprise.password";
    public static final String BOE_PASSWORD_ENCRYPTED = "enterprise.password.encrypted";
    public static final String BOE_AUTHMETHOD = "enterprise.authMethod";

    public static final String DB_DRIVER_TYPE = "db.driver.type";
    public static final String DB_CONNECT_STR = "db.connect.str";
    public static final String DB_DRIVER_NAME = "db.driver.name";
    public static final String DB_USER_NAME = "db.user.name";
    public static final String DB_PASSWORD = "db.password";
    public static final String DB_PASSWORD_ENCRYPTED = "db.password.encrypted";

    /**
     * Two classpath keys are scoped by the enterprise and peoplesoft prefixes, and the third key
     * carries no prefix.
     */
    public static final String BOE_CLASSPATHS = "enterprise.classpath";
    public static final String PS_CLASSPATHS = "peoplesoft.classpath";
    public static final String CLASSPATHS = "classpath";

    //Parameters for ORACLE database
    public static final String ORACLE_DB_HOST = "oracle.db.host";
    public static final String ORACLE_DB_SID = "oracle.db.sid";
    public static final String ORACLE_DB_CLASS_LOCATION = "oracle.db.class.location";
    public static final String ORACLE_DB_PORT = "oracle.db.port";

    //Parameters for DB2 database
    public static final String DB2_DB_HOST = "db2.db.host";
    public static final String DB2_DB_SID = "db2.db.sid";
    public static final String DB2_DB_PORT = "db2.db.port";
    public static final String DB2_DB_CLASS_LOCATION = "db2.db.class.location";

    //Parameters for SQL database
    public static final String SQL_DB_HOST = "sql.db.host";
    /**
     * The SQL group names a database, where the Oracle and DB2 groups name a SID.
     */
    public static final String SQL_DB_DATABASE = "sql.db.database";
    public static final String SQL_DB_PORT = "sql.db.port";
    public static final String SQL_DB_CLASS_LOCATION = "sql.db.class.location";

    //Parameters for custom database
    public static final String CUSTOM_DB_CONNECT_STR = "custom.db.connectStr";
    /**
     * The custom group has no host or port keys; it takes a whole connect string and a driver name
     * instead.
     */
    public static final String CUSTOM_DB_DRIVER_NAME = "custom.db.drivername";
    public static final String CUSTOM_DB_CLASS_LOCATION = "custom.db.class.location";

    public static final String BOE_ROLE = "enterprise.role";
    /**
     * Unlike the other keys, this one ends in a dot, so it starts a family of keys rather than
     * naming one complete key.
     */
    public static final String PS_ROLE_PREFIX = "peoplesoft.role.";

    public static final String BOE_LICENSE = "enterprise.license";

    public static final String MAPPED_UNIVERSE_PREFIX = "mapped.universe.";

    /**
     * These strings follow the property names that log4j 1.x reads, for the root logger and for
     * appenders named file and stdout.
     */
    public static final String LOG4J_ROOTLOGGER = "log4j.rootLogger";
    public static final String LOG4J_APPENDER_FILE = "log4j.appender.file";
    public static final String LOG4J_APPENDER_FILE_LAYOUT = "log4j.appender.file.layout";
    public static final String LOG4J_APPENDER_FILE_MAXFILESIZE = "log4j.appender.file.MaxFileSize";
    public static final String LOG4J_APPENDER_FILE_MAXBACKUPINDEX = "log4j.appender.file.MaxBackupIndex";
    public static final String LOG4J_APPENDER_FILE_LAYOUT_CONVERSIONPATTERN = "log4j.appender.file.layout.ConversionPattern";
    public static final String LOG4J_APPENDER_STDOUT = "log4j.appender.stdout";
    public static final String LOG4J_APPENDER_STDOUT_LAYOUT = "log4j.appender.stdout.layout";
    public static final String LOG4J_APPENDER_STDOUT_LAYOUT_CONVERSIONPATTERN = "log4j.appender.stdout.layout.ConversionPattern";
    public static final String LOG4J_APPENDER_FILE_FILE = "log4j.appender.file.File";

}
