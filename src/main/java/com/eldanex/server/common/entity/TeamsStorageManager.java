package com.eldanex.server.common.entity;

/**
 * Base interface for Storage managers
 * This interface contains generic constants that all storage
 * managers may require.
 *
 */
public interface TeamsStorageManager
{
    /**
     * Constant defining the maximum number of parameters that can be substituted in an IN clause of a query
     */
    static final int MAX_PARAMETERS_FOR_IN_CLAUSE = 1000;
}
