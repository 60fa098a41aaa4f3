package com.eldanex.server.user.quicklist.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class with methods to help Quick List Server Service and Client Service methods.
 */
public final class QuickListUtils
{
    private QuickListUtils()
    {
    }

    /**
     * Parses Data1 roles String into IDs of their respective Original Roles.
     * 
     * @param rolesString String of Data1 roles formatted for user.data1.roles
     *            parameter.
     * @param originalRoleIdSet Set of valid Original Role IDs.
     * @return Set of Integer corresponding Original Role IDs.
     * @throws BaseTeamsException BaseTeamsException thrown if an invalid role Id
     *             is passed.
     */
    public static Set<Integer> parseData1Roles(String rolesString, Set<Integer> originalRoleIdSet)
            throws BaseTeamsException
    {
        // A null rolesString or originalRoleIdSet throws NullPointerException rather than the
        // parameter exception.
        Set<Integer> roles = new HashSet<Integer>();

        // Split never returns null and yields at least one element, so this check does not catch
        // empty input; an empty or blank string gives [""], which fails parsing and is reported as
        // unparseable instead.
        String[] roleStringArray = rolesString.trim().split(",");
        if (roleStringArray == null || roleStringArray.length == 0)
        {
            throwInvalidRequestException("user.data1", "data1 roles cannot be empty");
        }
        for (String roleString : roleStringArray)
        {

            try
            {
                // Each piece is parsed untrimmed, so "1, 2" fails on " 2" because of the leading
                // space.
                Integer role = Integer.parseInt(roleString);
                // Ensures role is valid
                if (!originalRoleIdSet.contains(role))
                {
                    throwInvalidRequestException("user.data1", "Invalid role id [" + roleString
                            + "]");
                }
                // Duplicates collapse in the set, so "3,3" gives one role.
                roles.add(role);
            }
            catch (NumberFormatException e)
            {
                throwInvalidRequestException("user.data1",
                        "Role id cannot be parsed to an integer [" + roleString + "]");
            }
        }
        return roles;
    }

    /**
     * Parses a Data2 role String into the Id of its respective Simple Role.
     * 
     * @param roleString String of the Data2 role.
     * @param simpleRoleIdSet Set of valid Simple Role IDs.
     * @return Integer corresponding Simple Role ID.
     * @throws BaseTeamsException If an invalid role Id is passed.
     */
    public static Integer parseData2Role(String roleString, Set<Integer> simpleRoleIdSet)
            throws BaseTeamsException
    {
        // Surrounding whitespace is allowed here, unlike the individual entries in
        // parseData1Roles.
        roleString = roleString.trim();
        if (roleString.isEmpty())
        {
            throwInvalidRequestException("user.data2", "data2 role cannot be empty");
        }
        Integer role = null;

        try
        {
            role = Integer.parseInt(roleString);
            // Ensures provided simple role Id is valid
            if (!simpleRoleIdSet.contains(role))
            {
                throwInvalidRequestException("user.data2", "Invalid role id [" + roleString + "]");
            }
        }
        catch (NumberFormatException e)
        {
            throwInvalidRequestException("user.data2", "Role id cannot be parsed to an integer ["
                    + roleString + "]");
        }
        // Never null on return, since every invalid path throws.
        return role;
    }

    /**
     * Takes a set of original role IDs and converts them to an equivalent
     * single simple role ID.
     * 
     * @param roleIdSet Set of original role IDs.
     * @return Equivalent simple role ID.
     */
    public static String convertData1RolesToData2RoleString(Set<Integer> roleIdSet)
    {
        // Defaults to COLLABORATOR; any JOB_MANAGER in the set wins, regardless of order, and an
        // empty set gives the default.
        Integer convertedRoleId = ReviewJobConstants.SIMPLE_ROLE.COLLABORATOR.getRoleId();
        for (Integer roleId : roleIdSet)
        {
            ReviewJobConstants.ORIGINAL_ROLE originalRole = ReviewJobConstants.ORIGINAL_ROLE
                    .valueOfRoleId(roleId);
            if (ReviewJobConstants.ORIGINAL_ROLE.JOB_MANAGER.equals(originalRole))
            {
                convertedRoleId = ReviewJobConstants.SIMPLE_ROLE.JOB_MANAGER.getRoleId();
            }
        }
        return convertedRoleId.toString();
    }

    /**
     * Takes a simple role ID and converts it to an equivalent original role ID.
     * 
     * @param roleId Simple role ID to be converted.
     * @return Equivalent original role ID.
     */
    public static String convertData2RoleToData1RoleString(Integer roleId)
    {
        // Any simple role other than JOB_MANAGER or VIEWER, including an unmatched ID, maps to
        // CONTENT_PROVIDER.
        Integer convertedRoleId = ReviewJobConstants.ORIGINAL_ROLE.CONTENT_PROVIDER.getRoleId();
        ReviewJobConstants.SIMPLE_ROLE simpleRole = ReviewJobConstants.SIMPLE_ROLE
                .valueOfRoleId(roleId);
        if (ReviewJobConstants.SIMPLE_ROLE.JOB_MANAGER.equals(simpleRole))
        {
            convertedRoleId = ReviewJobConstants.ORIGINAL_ROLE.JOB_MANAGER.getRoleId();
        }
        else if (ReviewJobConstants.SIMPLE_ROLE.VIEWER.equals(simpleRole))
        {
            convertedRoleId = ReviewJobConstants.ORIGINAL_ROLE.REVIEWER.getRoleId();
        }
        // Simple.Role.COLLABORATOR missing and will return as Content Provider
        return convertedRoleId.toString();
    }

    /**
     * Converts errors into a more defined short string form with the parameter
     * where the error occurred.
     * 
     * @param parameterName The parameter where the error occurred.
     * @param debugMessage Debug message set on the exception.
     * @throws BaseTeamsException BaseTeamsException thrown with explicit
     *             parameter and error message.
     */
    public static void throwInvalidRequestException(String parameterName, String debugMessage)
            throws BaseTeamsException
    {
        // Always throws; the return type is void only so callers can use it as a statement, and
        // code after a call is still reached by the compiler's view.
        BaseTeamsException bte = new BaseTeamsException("ComponentMsg65546",
                "Parameter is invalid.");
        bte.setDebugMessage(debugMessage);
        Map map = new HashMap();
        map.put("ParameterName", parameterName);
        bte.setData(map);
        throw bte;
    }
}
