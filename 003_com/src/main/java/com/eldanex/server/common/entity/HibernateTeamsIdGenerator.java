/*
 * Hibernate calls configure once with the mapping's parameters to pick the id kind, sequence name
 * and prefix, and then calls generate for each entity it saves. generate first keeps an id already
 * set on a TeamsEntity, and only if none is found does it make a new id of the configured kind: a
 * digest string, a sequence number, a prefixed sequence string or an asset id. The fields written
 * by configure are the only state that generate reads. Library exceptions are wrapped in
 * HibernateException so they pass through the generate signature.
 */
package com.eldanex.server.common.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.type.Type;

/**
 * Hibernate id generator producing UUID, sequence, prefixed sequence or asset ids,
 * depending on the configured ID_TYPE.
 */
public class HibernateTeamsIdGenerator implements IdentifierGenerator, Configurable
{
    private static final Log log = LogFactory.getLog(HibernateTeamsIdGenerator.class);

    public static final String ID_UUID_STRING = "UUID";
    public static final int ID_UUID = 0;
    public static final String ID_SEQUENCE_STRING = "SEQUENCE";
    public static final int ID_SEQUENCE = 1;

    public static final String ID_SEQUENCE_WITH_PREFIX_STRING = "SEQUENCE_WITH_PREFIX";
    public static final int ID_SEQUENCE_WITH_PREFIX = 2;


    public static final String ID_ASSET_UUID_STRING = "ASSET_UUID";
    public static final int ID_ASSET_UUID = 3;

    /**
     * Holds this value until configure replaces it with the type named by ID_TYPE.
     */
    private int _idType = ID_SEQUENCE;
    /**
     * Read by both sequence cases; the other cases ignore it.
     */
    private String _sequenceName;
    /**
     * Read only by the prefixed-sequence case.
     */
    private String _prefix;

    /**
     * Generate the value of the ID from specified information
     *
     * @param session
     * @param object  the entity for which the id is being generated
     * @return
     * @throws org.hibernate.HibernateException
     *
     */
    public Serializable generate(SessionImplementor session, Object object) throws HibernateException
    {
        log.trace(">>generate()");

        Serializable id = null;

        // check if entity already has an assigned ID
        if (object instanceof TeamsEntity)
        {
            TeamsIdentifier teamsId = ((TeamsEntity) object).getEntityId();
            // An id counts as assigned only when its string form is non-null and non-empty; an
            // empty string falls through to generation.
            if (teamsId != null && teamsId.asString() != null && teamsId.asString().length() > 0)
            {
                // use existing id
                id = teamsId.asString();
                if(log.isDebugEnabled())
                {
                    log.debug("Found existing assigned id: " + id);
                }
            }
        }
        else
        {
            log.debug("This generator is not being used with a TeamsEntity");
        }

        // generate ID if the entity does not have one assigned already
        if (id == null)
        {
            log.debug("Generating id...");
            // Each case fills id from a different source; for example, an ID_TYPE of UUID selects
            // the digest case.
            switch (_idType)
            {
                // generate a UUID
                case ID_UUID:
                    try
                    {
                        // Builds a unique SHA digest and turns it into a string; a digest failure
                        // is logged and then rethrown for Hibernate.
                        id = Digest.toString(Digest.generateUniqueDigest("SHA"));
                    }
                    catch (TeamsDigestException e)
                    {
                        log.error(e.getMessage(), e);
                        throw new HibernateException(e);
                    }
                    break;

                // generate next sequence number
                case ID_SEQUENCE:
                    try
                    {
                        // The next value is read through the session's own JDBC connection.
                        long seq = SequenceUtil.getNextValueInSequence(_sequenceName, session.connection());
                        // Unlike the other cases, this one returns a Long, not a String.
                        id = new Long(seq);
                    }
                    catch (BaseTeamsException e)
                    {
                        throw new HibernateException(e.getMessage(), e);
                    }
                    break;

                case ID_SEQUENCE_WITH_PREFIX:
                    try
                    {
                        // Appends the sequence value to the prefix, so a prefix of "AB" and a next
                        // value of 42 give the String "AB42".
                        id = _prefix + SequenceUtil.getNextValueInSequence(_sequenceName, session.connection());
                    }
                    catch (BaseTeamsException e)
                    {
                        throw new HibernateException(e.getMessage(), e);
                    }
                    break;

                // generate asset ID
                case ID_ASSET_UUID:
                    try
                    {
                        // The asset identifier is produced by AssetEntityUtil on the session
                        // connection, and its string form becomes the id.
                        AssetIdentifier assetId = AssetEntityUtil.generateAssetId(session.connection());
                        id = assetId.asString();
                    }
                    catch (BaseTeamsException e)
                    {
                        throw new HibernateException(e.getMessage(), e);
                    }
                    break;

                // configure only stores the four handled values, so this branch leaves id null
                // only if _idType was set some other way.
                default:
                    // should never get here
                    break;

            }
            if(log.isDebugEnabled())
            {
                log.debug("Generated id is " +  id);
            }
        }

        log.trace("<<generate()");
        return id;
    }

    /**
     * Helper method that configures the generator
     *
     * @param type
     * @param properties
     * @param dialect
     * @throws org.hibernate.MappingException
     *
     */
    public void configure(Type type, Properties properties, Dialect dialect) throws MappingException
    {
        log.trace(">>configure()");
        // A missing ID_TYPE means SEQUENCE, and each comparison ignores case, so "uuid" and "UUID"
        // both select ID_UUID.
        String idString = properties.getProperty("ID_TYPE", ID_SEQUENCE_STRING);

        // Configure based on id type 
        if (idString.equalsIgnoreCase(ID_SEQUENCE_STRING))
        {
            _idType = ID_SEQUENCE;
        }
        else if (idString.equalsIgnoreCase(ID_UUID_STRING))
        {
            _idType = ID_UUID;
        }
        else if (idString.equalsIgnoreCase(ID_SEQUENCE_WITH_PREFIX_STRING))
        {
            _idType = ID_SEQUENCE_WITH_PREFIX;
        }
        else if(idString.equalsIgnoreCase(ID_ASSET_UUID_STRING))
        {
            _idType = ID_ASSET_UUID;
        }
        else
        {
            // Any other value makes configure fail, so a mapping with an unknown type never
            // reaches generate.
            throw new MappingException("Invalid ID TYPE:" + idString + ". See HibernateTeamsIdGenerator for valid values");
        }

        // Extract parameters
        _sequenceName = properties.getProperty("SEQUENCE_NAME");
        _prefix = properties.getProperty("PREFIX"); // may be set, may not be set

        if(log.isDebugEnabled())
        {
            log.debug("ID STRING=" + idString);
            log.debug("ID TYPE=" + _idType);
            log.debug("SEQUENCE=" + _sequenceName);
            log.debug("PREFIX=" + _prefix);
        }
        log.trace("<<configure()");
    }
}
