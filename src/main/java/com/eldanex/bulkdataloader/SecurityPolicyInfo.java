/*
 * Holds a list of security policy ids and a default policy id, and offers static helpers that pass
 * calls to the SecurityPolicyServices singleton. loadSecurityPolicy builds an id-to-name map, and
 * getSecurityPolicyById takes that map, so the map must be loaded first. The lookup turns an id
 * into a name and then fetches the policy by that name. When a service call fails, the helpers log
 * and fall back to fixed values or to null instead of throwing.
 */
package com.eldanex.bulkdataloader;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.services.SecurityPolicyServices;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SecurityPolicyInfo
{

    private static Log log = LogFactory.getLog(LoggerInfo.class);
    private Long[] securityPolicy;
    /**
     * Stays 2 when the one-argument constructor is used; only the two-argument constructor or the
     * setter changes it.
     */
    private Long defaultSecurityPolicy = 2L;

    public SecurityPolicyInfo(Long[] policyIds, Long defPolicyS)
    {
        securityPolicy = policyIds;
        defaultSecurityPolicy = defPolicyS;
    }

    public SecurityPolicyInfo(Long[] policyIds)
    {
        securityPolicy = policyIds;
    }

    public Long[] getSecurityPolicy()
    {
        return securityPolicy;
    }

    public void setSecurityPolicy(Long[] securityPolicy)
    {
        this.securityPolicy = securityPolicy;
    }

    public Long getDefaultSecurityPolicy()
    {
        return defaultSecurityPolicy;
    }

    public void setDefaultSecurityPolicy(Long defaultSecurityPolicy)
    {
        this.defaultSecurityPolicy = defaultSecurityPolicy;
    }

    public static TeamsNumberIdentifier createSecurityPolicy(SecurityPolicy policy, SecuritySession session)
    {

        log.info("Started createSecurityPolicy...");
        try
        {
            // A BaseTeamsException is logged and swallowed, so callers get null on failure and
            // must check for it.
            return SecurityPolicyServices.getInstance().createSecurityPolicy(policy, session);

        }
        catch (BaseTeamsException e)
        {
            log.error("Exception occurs while creating policies...");
            log.debug(e);

        }
        return null;

    }

    protected static Map<Integer, String> loadSecurityPolicy(SecuritySession session) throws BaseTeamsException
    {
        log.info("Started loadSecurityPolicy...");
        Map<Integer, String> securityPoliciesMap = new HashMap<Integer, String>();

        try
        {
            SecurityPolicy[] plolicies = SecurityPolicyServices.getInstance().retrieveAllSecurityPolicies(session);

            // Null entries in the returned array are skipped.
            for (int i = 0, length = plolicies.length; i < length; i++)
            {
                SecurityPolicy policy = plolicies[i];
                log.debug("Policy [" + i + "]is : " + policy);
                if (policy != null)
                {
                    // The id is narrowed to an int key; two policies whose ids give the same int
                    // leave only the later name in the map.
                    securityPoliciesMap.put(policy.getId().asLong().intValue(), policy.getName());
                    log.debug("Policy id : " + policy.getId().asLong().intValue() + "; Name : " + policy.getName());
                }

            }

        }
        catch (BaseTeamsException e)
        {
            log.error("Exception occurs while loading policies so system loading default policies...");
            // If the failure comes partway through the loop, the entries already added stay, and
            // keys 1 to 3 are added or overwritten with these names.
            securityPoliciesMap.put(1, "Policy for Everyone");
            securityPoliciesMap.put(2, "Default Asset Policy");
            securityPoliciesMap.put(3, "Default Logged Video Policy");

            log.debug(e);
        }
        return securityPoliciesMap;
    }

    protected static SecurityPolicy getSecurityPolicyById(Map<Integer, String> securityPoliciesMap, int policyId,
            SecuritySession session) throws BaseTeamsException
    {
        SecurityPolicy sp = null;
        String policy = null;
        try
        {
            policy = securityPoliciesMap.get(policyId);
            // Only the first policy returned for the name is used. An empty result array throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            sp = SecurityPolicyServices.getInstance().retrieveSecurityPoliciesByName(policy, session)[0];

        }
        catch (BaseTeamsException e)
        {
            log.error("Could not found security policy[" + policyId + "] :" + policy
                + "; So assigning Default Asset Ploicy...");
            // Key 2 is used as the fallback, which in the default map from loadSecurityPolicy is
            // "Default Asset Policy".
            policy = securityPoliciesMap.get(2);
            try
            {
                sp = SecurityPolicyServices.getInstance().retrieveSecurityPoliciesByName(policy, session)[0];
            }
            catch (BaseTeamsException bte)
            {
                // If the fallback also fails, sp stays null and null is returned.
                log
                    .error("Problem in loading default security policy[" + policy
                        + "], might be due problem with DB connection.");
            }

        }

        return sp;

    }

    protected static SecurityPolicy[] retrieveAllSecurityPolicies(SecuritySession securitySession)
            throws BaseTeamsException
    {
        // Unlike loadSecurityPolicy, a BaseTeamsException here reaches the caller.
        return SecurityPolicyServices.getInstance().retrieveAllSecurityPolicies(securitySession);

    }
}
