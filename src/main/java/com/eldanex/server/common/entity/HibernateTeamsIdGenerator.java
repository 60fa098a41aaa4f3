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
import org.hibernate.service.ServiceRegistry;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.type.Type;

/**
 * This class handles custom generation of entity ids.  The generated ids are
 * returned to hibernate from this class.<br>
 * <br>
 * The idea behind this class is to allow various options in id generation.
 * Using this class to generate ids instead of letting hibernate worry about it
 * allows the various options in generating ids to be driven by configuration
 * parameters.<br>
 * <br>
 * Currently the following output is supported:<br>
 *     UUID - A unique digest.  It can be used as the primary id<br>
 *     SEQUENCE - A sequence in the database.<br>
 *     SEQUENCE WITH PREFIX - A sequence in the database with a specified prefix<br>
 *     ASSET UUID - A generated asset id<br>
 *     <br>
 */
public class HibernateTeamsIdGenerator implements IdentifierGenerator,
											Configurable {

	private static final Log	log		= LogFactory.getLog(HibernateTeamsIdGenerator.class);

	public static final String ID_UUID_STRING = "UUID";
	public static final int ID_UUID = 0;

	public static final String ID_SEQUENCE_STRING = "SEQUENCE";
	public static final int ID_SEQUENCE = 1;

	public static final String ID_SEQUENCE_WITH_PREFIX_STRING = "SEQUENCE_WITH_PREFIX";
	public static final int ID_SEQUENCE_WITH_PREFIX = 2;
	
	public static final String ID_ASSET_UUID_STRING = "ASSET_UUID";
	public static final int ID_ASSET_UUID = 3;
	
	/**
	 * SEQUENCE is the default both here and when ID_TYPE is missing from the mapping properties.
	 */
	private int _idType = ID_SEQUENCE;
	private String _sequenceName;
	private String _prefix;

	/**
     * This method will perform the actual assignment of the id to the entity.
     * If the entity already has an id, that id is used.  Otherwise an id
     * is generated according to the configured id type.
     * 
	 * @param session HibernateSession instance.
	 * @param obj Object being persisted.
     * @return Serializable - the id to assign as the being-persisted entity's
     *             id value or null if no id is assigned.
     * @exception HibernateException 
	 */
	public Serializable generate(SharedSessionContractImplementor session, Object obj)
			throws HibernateException {
		log.trace(">>generate()");

		Serializable id = null;
		
		// An id already present on a TeamsEntity is reused as its string form; a null or empty
		// string counts as absent and leads to generation.
		if(obj instanceof TeamsEntity)
		{	
			TeamsIdentifier teamsId = ((TeamsEntity) obj).getEntityId();
			if(teamsId!=null && teamsId.asString()!=null && teamsId.asString().length()>0) {
				id = teamsId.asString();
				if( log.isDebugEnabled())
					log.debug("Found existing assigned id: " + id);
			}

		} else { 
			log.debug("This generator is not being used with a TeamsEntity");
		}
		
		if(id==null)
		{
			log.debug("Generating id...");
			
			// Reliable only once configure has run; without SEQUENCE_NAME the sequence cases pass
			// a null name to SequenceUtil.
			switch(_idType) {
			
				case ID_UUID:
					try {
						id = Digest.toString(Digest.generateUniqueDigest("SHA"));
					} catch(TeamsDigestException tde) {
						log.error(tde.getMessage(),tde);
						throw new HibernateException(tde);
					}
					break;
				case ID_SEQUENCE:
					try {
						long seq = SequenceUtil.getNextValueInSequence(_sequenceName,session.connection());
						// Numeric sequence ids are returned as Long, while every other type yields
						// a String.
						id = new Long(seq);
					} catch(BaseTeamsException bte) {
						throw new HibernateException(bte.getMessage(),bte);
					}
					break;
				case ID_SEQUENCE_WITH_PREFIX:
					try {
						// A missing PREFIX is concatenated as the text "null"; e.g. prefix "A" and
						// value 42 give "A42".
						id = _prefix + SequenceUtil.getNextValueInSequence(_sequenceName,session.connection());
					} catch(BaseTeamsException bte) {
						throw new HibernateException(bte.getMessage(),bte);
					}
					break;
					
				case ID_ASSET_UUID:
					try {
						AssetIdentifier assetId = AssetEntityUtil.generateAssetId(session.connection());
						id = assetId.asString();
					} catch(BaseTeamsException bte) {
						throw new HibernateException(bte.getMessage(),bte);
					}
					break;
			}
			
			if( log.isDebugEnabled())
				log.debug("Generated id is " + id);
		}
		log.trace("<<generate()");
		return id;
	}

	public void configure(Type type, Properties properties, ServiceRegistry serviceRegistry)
			throws MappingException {
		log.trace(">>configure()");
		// Matching ignores case, so "uuid" selects ID_UUID; any unknown value fails the mapping at
		// configuration time.
		String idString = properties.getProperty("ID_TYPE",ID_SEQUENCE_STRING);
		
		if(idString.equalsIgnoreCase(ID_SEQUENCE_STRING))
			_idType = ID_SEQUENCE;
		else if(idString.equalsIgnoreCase(ID_UUID_STRING))
			_idType = ID_UUID;
		else if(idString.equalsIgnoreCase(ID_SEQUENCE_WITH_PREFIX_STRING))
			_idType = ID_SEQUENCE_WITH_PREFIX;
		else if(idString.equalsIgnoreCase(ID_ASSET_UUID_STRING))
			_idType = ID_ASSET_UUID;
		else
			throw new MappingException("Invalid ID TYPE:" + idString +". See HibernateTeamsIdGenerator for valid values");
		
		_sequenceName = properties.getProperty("SEQUENCE_NAME");
		_prefix = properties.getProperty("PREFIX");
		
		if(log.isDebugEnabled()) {
			log.debug("ID STRING=" + idString);
			log.debug("ID TYPE="+_idType);
			log.debug("SEQUENCE="+_sequenceName);
			log.debug("PREFIX="+_prefix);
		}

		log.trace("<<configure()");
	}

}
