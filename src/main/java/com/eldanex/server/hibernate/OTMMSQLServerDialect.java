package com.eldanex.server.hibernate;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2012Dialect;

/**
 * The constructor calls super directly for the first mappings, then the overridden method for
 * BIGINT, which registers both column and Hibernate type.
 */
public class OTMMSQLServerDialect extends SQLServer2012Dialect {
    private boolean ownMappings;

    public OTMMSQLServerDialect() {
        super.registerColumnType(Types.NVARCHAR, "string");
        super.registerHibernateType(Types.NVARCHAR, "string");
        super.registerColumnType(Types.NUMERIC, "big_decimal");
        super.registerHibernateType(Types.NUMERIC, "big_decimal");
        super.registerColumnType(Types.TIMESTAMP, "date");
        super.registerHibernateType(Types.TIMESTAMP, "date");

        // Uses the override, so BIGINT maps to big_decimal for both DDL and result reading.
        ownMappings = true;
        registerColumnType(Types.BIGINT, "big_decimal");
    }

    /**
     * Keeps column and Hibernate type registrations in step for every code registered through this
     * method by this class's constructor; calls from the parent constructor register only the column type.
     */
    @Override
    protected void registerColumnType(int code, String name) {
        super.registerColumnType(code, name);
        if (ownMappings) {
            super.registerHibernateType(code, name);
        }
    }

    @Override
    protected void registerColumnType(int code, long capacity, String name) {
        super.registerColumnType(code, capacity, name);
        if (ownMappings) {
            super.registerHibernateType(code, capacity, name);
        }
    }
}
