/*
 * Stores and reads transformer instances through the Hibernate session held by a StorageContext,
 * converting between TransformerInstance or DeliveryTemplate objects and TransformerInstanceEntity
 * or DeliveryTemplateEntity records. Writes turn the domain object into an entity with
 * convertToTranformerInstanceEntity, then save or update it and flush. Single reads load the
 * entity, build the matching domain type with createInstance, and let convert merge the stored
 * argument values with the transformer's default arguments. The property-based listing keeps a
 * cloned list of every instance entity, plus per-transformer info, in the "TRANSFORMER_INFO"
 * region of CacheManager. It then filters that list by export/import flags, transformer type,
 * content types, public flag and delivery-template user-group restrictions. Callers share one
 * instance from getInstance, while the protected constructor and factory methods leave room for
 * subclasses.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.export.template.entity.DeliveryTemplateEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.util.TransformerUtil;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceCriteria;
import com.eldanex.transformer.TransformerInstanceSortOptions;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.transformer.TransformerInstanceValueComparator;
import com.eldanex.transformer.TransformerProperties;
import com.eldanex.user.UserIdentifier;
import com.weldero.common.SortOrder;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Storage for <code>TransformerInstanceEntity</code>
 * 
 * 
 */
public class TransformerInstanceStorageManager<Type extends TransformerInstance, EntityType extends TransformerInstanceEntity>
{

	private final static Log log = LogFactory.getLog(TransformerInstanceStorageManager.class);
	/**
	 * Key, inside the "TRANSFORMER_INFO" cache region, for the list of cloned instance entities.
	 * Once that list is stored, later property-based listings reuse it and do not query the
	 * database.
	 */
	private static final String TRANSFORMER_INSTANCES_CACHE_KEY = TransformerInstanceStorageManager.class.getName() + "TRANSFORMER_INSTANCES_CACHE_KEY";

	/**
	 * Name of the named Hibernate query run by deleteInstancesByTransformerId. It is bound with a
	 * single "transformerId" string parameter.
	 */
	private static final String DELETE_ALL_TRANS_INST_BY_TRANS_ID ="com.eldanex.server.transformer.entity.TransformerInstanceStorageManager.DELETE_ALL_TRANSFORMER_INSTANCE_BY_TRANSFORMER_ID";
	
	/**
	 * Created eagerly when the class loads and typed with the base domain and entity classes, so
	 * every getInstance call returns this same object.
	 */
	private static final TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity> instance = new TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity>();

	/**
	 * Protected, so callers go through getInstance while subclasses can still extend the manager.
	 */
	protected TransformerInstanceStorageManager()
	{
	}

	/**
	 * Retrieves thread thread-safe instance to this class.
	 * 
	 * @return non-null instance of this class
	 */
	public static TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity> getInstance()
	{
		return instance;
	}

	/**
	 * Requires the transformer id to be set on transformerInstance, because the conversion throws
	 * otherwise. The entity's generated key must be a String, since it is cast to one below.
	 */
	public TeamsIdentifier addTransformerInstance(Type transformerInstance, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>addTransformerInstance()");
		// first convert the instance into an entity
		TransformerInstanceEntity transformerInstanceEntity = convertToTranformerInstanceEntity(transformerInstance);
		// obtain hibernate session
		Session session = context.getHibernateSession();
		// save it to the database
		Serializable id = session.save(transformerInstanceEntity);
		// create a teams ID for it
		TeamsIdentifier transformerId = new TeamsIdentifier((String) id);
		// Writes the new id back into the caller's object, so the argument is changed as well as
		// returned.
		transformerInstance.setId(transformerId);
		// Flushing sends the insert at once, so constraint or database errors show up inside this
		// call and not at a later commit.
		session.flush();

		log.trace("<<addTransformerInstance()");
		return transformerId;
	}

	/**
	 * The argument's id must be non-null, because it is read for the existence check. Every field
	 * of the stored row is replaced by the converted entity.
	 */
	public Type updateTransformerInstance(Type transformerInstance, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>updateTransformerInstance()");
		Session session = context.getHibernateSession();
		ExtendedTransformerInstanceEntity instanceEntity = new ExtendedTransformerInstanceEntity();
		// The entity built on the line above is thrown away at once; only this converted entity is
		// written.
		instanceEntity = ExtendedTransformerInstanceEntity.convertToExtendedTransformerInstanceEntity(transformerInstance);
		// get returns null for a missing row, which lets the method report an unknown id as a
		// BaseTeamsException before anything is written.
		TransformerInstanceEntity persistentObj = session.get(TransformerInstanceEntity.class, transformerInstance.getId().asString());
		if (persistentObj == null)
		{
			throw new BaseTeamsException("message.error.invalid.transformer.instance-id", "Invalid transformer instance id.");
		}
		// Clearing detaches the copy just loaded. Hibernate would otherwise reject updating a
		// second object with the same id in this session. Clearing also discards any other
		// unflushed changes held by the session.
		session.clear();
		session.update(instanceEntity);
		session.flush();
		log.trace("<<updateTransformerInstance()");

		// Returns the caller's object as passed in, not a copy reloaded from the database.
		return transformerInstance;
	}

	/**
	 * Retrieves the type based upon its <code>teamsIdentifier</code>
	 * 
	 * @param teamsIdentifier
	 *            required ID of type
	 * @param session
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 *             if no TransformerInstance could be found
	 */
	public Type retrieveTransformerInstance(TeamsIdentifier teamsIdentifier, SecuritySession session, StorageContext context) throws BaseTeamsException
	{
		// Order matters here: the entity is loaded, an empty domain object is created, the group
		// restriction is checked, and only an allowed request is filled by convert.
		log.trace(">>retrieveTransformerInstance()");

		// first load the entity
		TransformerInstanceEntity loaded = loadEntity(teamsIdentifier, context);
		// now create an instance
		Type transformerInstance = createInstance(loaded);

		String restriction = loaded.getRestriction();
		UserIdentifier userId = session.getUserId();

		UserGroup[] userGroupArray = null;
		// The user's groups are fetched for every caller, but they are only used below when the
		// caller is not a system administrator.
		userGroupArray = UserStorageManager.getInstance().retrieveUsersUserGroups(userId, context, session,"PUBLIC");

		boolean allowTransformerInstance = true;
		// System administrators, and instances without a restriction, skip the check. A non-null
		// restriction is expected only on delivery-template entities, because the cast below needs
		// one.
		if (!session.isSystemAdministrator() && restriction != null)
		{
			List<DeliveryTemplateException> listOfExceptionUserGroupIDs = new ArrayList<DeliveryTemplateException>(
					((DeliveryTemplateEntity) loaded).getDeliveryTemplateException());

			// With "allow-all", access is refused only when every one of the user's groups is
			// listed as an exception. For example, a user in 3 groups with all 3 listed gives
			// counter 3 == 3, so access is denied; with 2 listed it is allowed. A user with no
			// groups gives 0 == 0 and is denied.
			if (restriction.equals("allow-all"))
			{
				log.debug("Restriction on delivery template is allow-all");
				int counter = 0;
				for (UserGroup ug : userGroupArray)
				{
					// Matching relies on DeliveryTemplateException equality, with each group's
					// numeric id wrapped in a TeamsNumberIdentifier.
					if (listOfExceptionUserGroupIDs != null
							&& listOfExceptionUserGroupIDs.contains(new DeliveryTemplateException(new TeamsNumberIdentifier(ug.getId().asLong()))))
						counter++;
				}
				if (counter == userGroupArray.length)
				{
					log.debug("Restricting the user for accessing the delivery Template" + loaded.getName()
							+ "as the user group is restricted to use the delivery template");

					allowTransformerInstance = false;
				}

			}

			else if (restriction.equals("deny-all"))
			{
				log.debug("Restriction on delivery template is deny-all");
				int counter = 0;
				for (UserGroup ug : userGroupArray)
				{
					if (listOfExceptionUserGroupIDs != null
							&& listOfExceptionUserGroupIDs.contains(new DeliveryTemplateException(new TeamsNumberIdentifier(ug.getId().asLong()))))
						counter++;

				}
				if (counter == 0)
				{
					log.debug("Restricting the user for accessing the delivery Template" + loaded.getName()
							+ "as the user group is restricted to use the delivery template");
					allowTransformerInstance = false;
				}
			}

		}

		// A refused caller gets no exception. Instead, the bare object from createInstance comes
		// back with no id, name or attribute values.
		if (allowTransformerInstance)
		{
			// The transformer definition supplies the default arguments that convert merges with
			// the stored values.
			TransformerInfoEntity transformer = TransformerStorageManager.getInstance().retrieveTransformerById(loaded.getTransformerId(), context);
			convert(loaded, transformerInstance, transformer);
		}
		log.trace("<<retrieveTransformerInstance()");
		return transformerInstance;
	}

	/**
	 * Accepts either a transformer id or a transformer-instance id. If a row of the manager's
	 * instance class has this key, its transformer id is returned; otherwise the argument itself
	 * is returned unchanged.
	 */
	public TeamsIdentifier getTransformerId(TeamsIdentifier transformerOrInstanceId, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>getTransformerId()");
		// check if you deal with a transformer instance
		TeamsIdentifier result = transformerOrInstanceId;
		// Uses get rather than load, so an unknown key gives null and falls through to returning
		// the input.
		TransformerInstanceEntity loaded = (TransformerInstanceEntity) context.getHibernateSession().get(getTransformerInstanceClass(),
				result.asString());
		if (loaded != null)
		{
			result = loaded.getTransformerId();
		}
		log.trace("<<getTransformerId()");
		return result;
	}

	/**
	 * Converts the <code>loaded</code> entity into <code>transformerInstance</code>.
	 * <p>
	 * It uses <code>transformer</code> to generate <code>List&lt;TransformerInstanceValue&gt;</code>.
	 * 
	 * @param loaded
	 * @param transformerInstance
	 * @param transformer
	 */
	@SuppressWarnings("unchecked")
	protected void convert(TransformerInstanceEntity loaded, Type transformerInstance, TransformerInfoEntity transformer)
	{
		// load default arguments
		List<TransformerArgument> defaultArguments = transformer.getTransformerInfo().getArguments();
		// load the attribute values made for this instance
		Set<TransformerInstanceValue> attributesFromInstance = loaded.getAttributeValues();
		// now create the attribute values by using the appropriate defaults if
		// required
		List<TransformerInstanceValue> values = constructInstanceValues(defaultArguments, transformerInstance, attributesFromInstance);
		// The value list follows the order of the transformer's arguments, not the order of the
		// stored values.
		transformerInstance.setAttributeValues(values);
		transformerInstance.setDescription(loaded.getDescription());
		// Copies the id, name, description, transformer id and downloadable flag from the entity.
		// The restriction is not copied by this method.
		transformerInstance.setId(loaded.getEntityId());
		transformerInstance.setName(loaded.getName());
		transformerInstance.setTransformerId(loaded.getTransformerId());
		transformerInstance.setDownloadable(loaded.isDownloadable());
		// For delivery templates, also copies the default file-handling template, and copies the
		// exception set into a new list so the domain object does not hold the entity's set.
		if (loaded instanceof DeliveryTemplateEntity)
		{
			((DeliveryTemplate) transformerInstance).setDefaultFileHandlingTemplate(((DeliveryTemplateEntity) loaded).getDefaultFileHandlingTemplate());
			((DeliveryTemplate) transformerInstance).setDeliveryTemplateException(new ArrayList<DeliveryTemplateException>(((DeliveryTemplateEntity) loaded) .getDeliveryTemplateException()));
		
		}
		
	}

	/**
	 * Creates the actual instance value
	 * 
	 * @param argumentsFromInfo
	 *            could be null
	 * @param transformerInstance
	 * @param values
	 *            could be null
	 * @return
	 */
	private List<TransformerInstanceValue> constructInstanceValues(List<TransformerArgument> argumentsFromInfo, Type transformerInstance,
			Set<TransformerInstanceValue> values)
	{
		// Builds one value for each argument that has a number. A stored value is used where one
		// exists, and the argument's default otherwise. Example: arguments 1, 2 and 3 with stored
		// values for 1 and 4 give [stored 1, default 2, default 3]; value 4 is dropped. Null
		// arguments give an empty list.
		List<TransformerInstanceValue> results = new ArrayList<TransformerInstanceValue>();
		// first run on the argument from info
		if (argumentsFromInfo != null)
		{
			for (TransformerArgument transformerArgument : argumentsFromInfo)
			{
				Integer argumentNumber = transformerArgument.getArgumentNumber();
				// Arguments without a number get no value at all.
				if (argumentNumber != null)
				{
					// check if you have a value in the transformer instance
					TransformerInstanceValue valueFromInstance = findTransformerInstanceValue(argumentNumber, values);
					if (valueFromInstance != null)
					{
						results.add(valueFromInstance);
					}
					else
					{
						// make a new value and use the default value of
						// transformer argument
						TransformerInstanceValue value = new TransformerInstanceValue();
						value.setArgumentNumber(argumentNumber);
						// The default may itself be null, in which case the value is created with
						// a null value.
						value.setValue(transformerArgument.getDefaultValue());
						results.add(value);
					}
				}
			}
		}

		return results;
	}

	/**
	 * Tries to find the <code>argumentIndex</code> in the <code>instanceValues</code>.
	 * 
	 * @param argumentIndex
	 * @param instanceValues
	 *            could be null
	 * @return null if not found.
	 */
	private TransformerInstanceValue findTransformerInstanceValue(int argumentIndex, Collection<TransformerInstanceValue> instanceValues)
	{
		if (instanceValues != null)
		{
			for (TransformerInstanceValue transformerInstanceValue : instanceValues)
			{
				// Scans linearly and stops at the first value whose argument number matches. A
				// null or empty collection returns null.
				if (transformerInstanceValue.getArgumentNumber() == argumentIndex)
				{
					// Returns a new value object carrying the same number and value, so the result
					// does not share objects with the entity's set.
					return new TransformerInstanceValue(argumentIndex, transformerInstanceValue.getValue());
				}
			}
		}

		return null;
	}

	protected Type createInstance(TransformerInstanceEntity entity)
	{
		
		TransformerInstance transformerInstance = null;
		// The domain type follows the runtime entity class: DeliveryTemplateEntity gives
		// DeliveryTemplate, and anything else gives a plain TransformerInstance. The cast to Type
		// is unchecked.
		transformerInstance = (entity instanceof DeliveryTemplateEntity) ? new DeliveryTemplate(): new TransformerInstance();
		return (Type) transformerInstance;
	}

	/**
	 * Retrieves a list of type using the <code>TransformerProperties</code>.
	 * <p>
	 * {@link TransformerProperties#getTransformerType()}
	 * <p>
	 * {@link TransformerProperties#getLevelOfDetail()}
	 * <p>
	 * {@link TransformerProperties#isImportTransformerOnly()}
	 * <p>
	 * {@link TransformerProperties#isExportTransformerOnly()}
	 * <p>
	 * {@link TransformerProperties#getContentTypes()}
	 * <p>
	 * {@link TransformerProperties#getPublicFlag()}
	 * <p>
	 * 
	 * @param properties
	 *            filter properties
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<Type> retrieveTransformerInstance(TransformerProperties properties, SecuritySession session, StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">>>retrieveTransformerInstance");

		// On a cache miss, every instance entity is loaded and cloned. Later calls filter the
		// cached clones instead of querying again.
		List<TransformerInstanceEntity> transformerInstanceEntities = (List<TransformerInstanceEntity>) CacheManager.getInstance().getCachedObject(
				"TRANSFORMER_INFO", TRANSFORMER_INSTANCES_CACHE_KEY);
		if (transformerInstanceEntities == null)
		{
			transformerInstanceEntities = new ArrayList<TransformerInstanceEntity>();
			try
			{
				// load all the transformer instances
				Session hibersession = context.getHibernateSession();
				// execute a criteria query
				List<Object> queryResults = hibersession.createCriteria(TransformerInstanceEntity.class).list();
				for (Object object : queryResults)
				{
					// clone the entity, to get a decoupled copy
					TransformerInstanceEntity entity = (TransformerInstanceEntity) object;
					// The clone also copies the attribute values and delivery-template exceptions,
					// which BeanUtils.cloneBean alone would not copy.
					TransformerInstanceEntity clone = cloneTransformerInstanceEntity(entity);
					transformerInstanceEntities.add(clone);
				}

			}
			catch (InstantiationException e)
			{
				throw new BaseTeamsException("message.error.common.internal-processing-error", "Unable to clone TransformerInstanceEntity", e);
			}
			catch (IllegalAccessException e)
			{
				throw new BaseTeamsException("message.error.common.internal-processing-error", "Unable to clone TransformerInstanceEntity", e);
			}
			catch (HibernateException e)
			{
				throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
			}
			catch (Exception e)
			{
				throw new BaseTeamsException("message.error.common.internal-processing-error", "Unable to clone TransformerInstanceEntity", e);
			}

			// The list is stored only after every entity has been cloned. If any step fails,
			// nothing is cached and the next call retries the query.
			CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", TRANSFORMER_INSTANCES_CACHE_KEY, transformerInstanceEntities);
		}

		List<Type> instances = null;

		if (transformerInstanceEntities != null)
		{
			// A LinkedList, filled only with instances that pass every filter below.
			instances = new LinkedList<Type>();

			// get local fields from properties
			TransformerConstants.TRANSFORMER_TYPE xformType = properties.getTransformerType();
			boolean useTransformType = false;
			String transformType = null;
			if (xformType != null)
			{
				// ALL and BOTH turn off type filtering. Any other type is compared
				// case-insensitively by its string value.
				if (!TransformerConstants.TRANSFORMER_TYPE.ALL.equals(xformType) && !TransformerConstants.TRANSFORMER_TYPE.BOTH.equals(xformType))
				{
					useTransformType = true;
					transformType = xformType.getStringValue();
				}
			}
			if (log.isDebugEnabled())
			{
				log.debug("UseTransformType flag [" + useTransformType + "], TransformType Value [" + transformType + "].");
			}

			String[] contentTypes = properties.getContentTypes();
			// A null or empty content-type array turns off content-type filtering.
			boolean useContentType = ((contentTypes != null) && (contentTypes.length > 0));

			if (log.isDebugEnabled())
			{
				log.debug("Use Content Types to match against [" + useContentType + "].");
			}

			TransformerConstants.PUBLIC_FLAG publicFlag = properties.getPublicFlag();
			if (log.isDebugEnabled())
			{
				log.debug("Use public flag [" + publicFlag.name() + "].");
			}
			// process the levelOfDetail
			TransformerConstants.TRANSFORMER_DETAIL transformerDetail = properties.getLevelOfDetail();
			boolean includeDetail = true;
			// Only PARTIAL drops the argument lists; a null level of detail keeps them.
			if (transformerDetail != null && transformerDetail == TransformerConstants.TRANSFORMER_DETAIL.PARTIAL)
			{
				includeDetail = false;
			}

			Map<TeamsIdentifier, TransformerInfoEntity> transformerCache = new HashMap<TeamsIdentifier, TransformerInfoEntity>();
			UserGroup[] userGroupArray = null;
			// System administrators skip the group lookup. userGroupArray stays null for them, and
			// the restriction block below is guarded by the same administrator check.
			if (!session.isSystemAdministrator())
			{
				// the user groups of this user, checked against the delivery template restrictions
				UserIdentifier userId = session.getUserId();
				userGroupArray = UserStorageManager.getInstance().retrieveUsersUserGroups(userId, context, session,"PUBLIC");
			}
			for (TransformerInstanceEntity transformerInstanceEntity : transformerInstanceEntities)
			{
				// lookup the corresponding transformer
				TransformerInfoEntity infoEntity = (TransformerInfoEntity) CacheManager.getInstance().getCachedObject(
						"TRANSFORMER_INFO",
						transformerInstanceEntity.getTransformerId().asString() + "_" + (transformerDetail == null ? "" : transformerDetail.name()));
				if(infoEntity==null)
				{
					// On a miss, the transformer is fetched and trimmed to the requested level of
					// detail before it is cached, so cached entries already hold the trimmed
					// argument list.
					infoEntity = TransformerStorageManager.getInstance().retrieveTransformerById(transformerInstanceEntity.getTransformerId(),
							context);
					// remove the arguments if required (only to display basic info)
					if (includeDetail)
					{
						List<TransformerArgument> defaultArguments = infoEntity.getTransformerInfo().getArguments();
						// For EDITABLE, only arguments whose display name is "EDITABLE", ignoring
						// case, are kept.
						if (properties.getLevelOfDetail() == TransformerConstants.TRANSFORMER_DETAIL.EDITABLE && defaultArguments != null && defaultArguments.size() > 0)
						{
							List<TransformerArgument> argumentList = new ArrayList<TransformerArgument>();
							for (TransformerArgument transformerArgument : defaultArguments)
							{
								if ("EDITABLE".equalsIgnoreCase(transformerArgument.getDisplay().getName()))
								{
									argumentList.add(transformerArgument);
								}
							}
							infoEntity.getTransformerInfo().setArguments(argumentList);
						}
					}
					else
					{
						// For PARTIAL, the arguments are set to null, so convert later produces an
						// empty value list.
						infoEntity.getTransformerInfo().setArguments(null);
					}
					// add the transformer to the cache
					CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO",
							transformerInstanceEntity.getTransformerId().asString() + "_" + (transformerDetail == null ? "" : transformerDetail.name()), infoEntity);
				}

				TransformerInfo transformerInfo = infoEntity.getTransformerInfo();

				// process export transformer flag
				if (!transformerInfo.isExportTransformer())
				{
					// An export-only request skips transformers that are not export transformers.
					if (properties.isExportTransformerOnly())
					{
						continue;
					}
				}

				// process import transformer flag
				if (!transformerInfo.isImportTransformer())
				{
					// An import-only request skips transformers that are not import transformers.
					if (properties.isImportTransformerOnly())
					{
						continue;
					}
				}

				if (useTransformType && transformType != null)
				{
					if (!transformType.equalsIgnoreCase(transformerInfo.getTransformerType()))
					{
						continue;
					}
				}

				if (useContentType)
				{
					// retrieve the content types for this transformer and use
					// this to filter out in/applicable
					// transformers
					TransformerStorageManager.getInstance().retrieveTransformerContentTypes(infoEntity, context);
					if (!TransformerUtil.matchContentTypes(infoEntity, contentTypes))
					{
						log.debug("Does not match content type. Skipping.");
						continue;
					}
					else
					{
						log.debug("Does match content type. Keeping.");
					}
				}

				// PUBLIC keeps only public transformers, PRIVATE keeps only non-public ones, and
				// any other flag value keeps both.
				if (publicFlag == TransformerConstants.PUBLIC_FLAG.PUBLIC)
				{
					// if we are public, we do not include private entries
					if (!transformerInfo.isPublic())
					{
						continue;
					}
				}
				else if (publicFlag == TransformerConstants.PUBLIC_FLAG.PRIVATE)
				{
					// if we are private, we do not include public entries
					if (transformerInfo.isPublic())
					{
						continue;
					}
				}

				// Applies the same group rules as the single-instance lookup, but a failing
				// instance is left out of the list instead of being returned empty.
				String restriction = transformerInstanceEntity.getRestriction();
				if (!session.isSystemAdministrator() && restriction != null)
				{
					List<DeliveryTemplateException> listOfExceptionUserGroupIDs = new ArrayList<DeliveryTemplateException>(
							((DeliveryTemplateEntity) transformerInstanceEntity).getDeliveryTemplateException());

					if (restriction.equals("allow-all"))
					{
						log.debug("Restriction on delivery template is allow-all");
						// the template is hidden only if every user group of
						// this user is an exception
						int counter = 0;
						// Example: a user in groups A and B where only A is an exception gives
						// counter 1 != 2, so the template stays listed.
						for (UserGroup ug : userGroupArray)
						{
							if (listOfExceptionUserGroupIDs != null
									&& listOfExceptionUserGroupIDs.size() > 0
									&& listOfExceptionUserGroupIDs.contains(new DeliveryTemplateException(new TeamsNumberIdentifier(ug.getId().asLong()))))
								counter++;
						}
						if (counter == userGroupArray.length)
						{
							log.debug("Restricting the user for accessing the delivery Template"+transformerInstanceEntity.getName()+"as the user group is restricted to use the delivery template");
							continue;
						}

					}

					else if (restriction.equals("deny-all"))
					{
						log.debug("Restriction on delivery template is deny-all");
						int counter = 0;
						// Under deny-all, one matching group is enough, so the loop breaks after
						// the first hit.
						for (UserGroup ug : userGroupArray)
						{
							if (listOfExceptionUserGroupIDs != null
									&& listOfExceptionUserGroupIDs.size() > 0
									&& listOfExceptionUserGroupIDs.contains(new DeliveryTemplateException(new TeamsNumberIdentifier(ug.getId().asLong()))))
							{
								counter++;
								break;
							}
						}
						if (counter == 0)
						{
							log.debug("Restricting the user for accessing the delivery Template"+transformerInstanceEntity.getName()+"as the user group is restricted to use the delivery template");

							continue;
						}
					}

				}

				List<TransformerArgument> defaultArguments = transformerInfo.getArguments();
				// For VIEWABLE, arguments whose display name is "EDITABLE" or "READONLY" are kept.
				// This trimming happens on every pass, including for info taken from the cache.
				if (properties.getLevelOfDetail() == TransformerConstants.TRANSFORMER_DETAIL.VIEWABLE && defaultArguments != null && defaultArguments.size() > 0)
				{
					List<TransformerArgument> argumentList = new ArrayList<TransformerArgument>();
					for (TransformerArgument transformerArgument : defaultArguments)
					{
						if ("EDITABLE".equalsIgnoreCase(transformerArgument.getDisplay().getName()) 
								|| "READONLY".equalsIgnoreCase(transformerArgument.getDisplay().getName()))
						{
							argumentList.add(transformerArgument);
						}
					}
					infoEntity.getTransformerInfo().setArguments(argumentList);
				}
				// The instance is added to the result before convert fills it; both act on the
				// same object, so the list ends up holding the filled instance.
				Type instance = createInstance(transformerInstanceEntity);

				instances.add(instance);
				convert(transformerInstanceEntity, instance, infoEntity);
			}
		}
		log.trace("<<<retrieveTransformerInstance");
		// The result keeps the order of the cached entity list.
		return instances;
	}

	/**
	 * Deletes the <code>transformerInstanceId</code>.
	 * 
	 * @param transformerInstanceId
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void deleteTransformerInstance(TeamsIdentifier transformerInstanceId, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>deleteTransformerInstance()");
		// The entity is loaded first because Hibernate deletes an entity object, not a bare id.
		TransformerInstanceEntity loaded = loadEntity(transformerInstanceId, context);
		Session session = context.getHibernateSession();
		session.delete(loaded);
		// Flushing runs the delete immediately, so failures such as constraint errors surface
		// here.
		session.flush();
		log.trace("<<deleteTransformerInstance()");

	}

	/**
	 * Converts the <code>transformerInstance</code> into a <code>TransformerInstanceEntity</code>.
	 * 
	 * @param transformerInstance
	 * @return
	 * @throws BaseTeamsException
	 */
	protected TransformerInstanceEntity convertToTranformerInstanceEntity(Type transformerInstance) throws BaseTeamsException
	{
		// The entity class is picked from the domain type by createTransformerInstanceEntity, so a
		// DeliveryTemplate becomes a DeliveryTemplateEntity.
		TransformerInstanceEntity transformerInstanceEntity = createTransformerInstanceEntity(transformerInstance);

		// The id is copied only when present. A new instance without an id then gets a generated
		// key when it is saved.
		if (transformerInstance.getId() != null)
		{
			transformerInstanceEntity.setId(transformerInstance.getId().asString());
		}
		// The transformer id is required. Without it the conversion fails before any field is
		// copied.
		if (transformerInstance.getTransformerId() == null)
		{
			throw new BaseTeamsException("TRANSFORM_MUST_BE_DEFINED", "The transform id must be set to persist an transformer instance.");
		}
		transformerInstanceEntity.setTransformerId(transformerInstance.getTransformerId());
		transformerInstanceEntity.setName(transformerInstance.getName());
		transformerInstanceEntity.setDescription(transformerInstance.getDescription());

		// add the argument values
		transformerInstanceEntity.setAttributeValues(new HashSet<TransformerInstanceValue>());

		transformerInstanceEntity.setRestriction(transformerInstance.getRestriction());
		transformerInstanceEntity.setDownloadable(transformerInstance.isDownloadable());
		if (transformerInstanceEntity instanceof DeliveryTemplateEntity){
			
			((DeliveryTemplateEntity) transformerInstanceEntity).setDefaultFileHandlingTemplate(((DeliveryTemplate) transformerInstance).getDefaultFileHandlingTemplate());
			// Copying the exception list into a HashSet collapses entries that are equal as
			// DeliveryTemplateException objects.
			Set<DeliveryTemplateException> deliveryTemplateExceptions=new HashSet<DeliveryTemplateException>(((DeliveryTemplate) transformerInstance).getDeliveryTemplateException());
			((DeliveryTemplateEntity) transformerInstanceEntity).setDeliveryTemplateException(deliveryTemplateExceptions);
			}
		
		List<TransformerInstanceValue> values = transformerInstance.getAttributeValues();
		if (values != null)
		{
			// first sort them according to their argument number
			Collections.sort(values, new TransformerInstanceValueComparator());
			for (TransformerInstanceValue transformerInstanceValue : values)
			{
				transformerInstanceEntity.getAttributeValues().add(transformerInstanceValue);
			}
		}

		return transformerInstanceEntity;
	}

	/**
	 * Can be overwritten in subclasses
	 * 
	 * @return
	 */
	protected TransformerInstanceEntity createTransformerInstanceEntity()
	{
		return new TransformerInstanceEntity();
	}

	/**
	 * Can be overwritten in subclasses
	 * 
	 * @param transformerInstance
	 * @return
	 */
	protected TransformerInstanceEntity createTransformerInstanceEntity(Type transformerInstance)
	{
		// Picks DeliveryTemplateEntity for a DeliveryTemplate and the base entity for anything
		// else. Subclasses may override this choice.
		return (transformerInstance instanceof DeliveryTemplate) ? new DeliveryTemplateEntity() : new TransformerInstanceEntity();
	}

	private String getTransformerInstanceType()
	{
		return getTransformerInstanceClass().getName();
	}

	/**
	 * Returns the TransformerInstanceEntity class used by this manager
	 * 
	 * @return the TransformerInstanceEntity class used by this manager
	 */
	protected Class getTransformerInstanceClass()
	{
		// Used by getTransformerId and loadEntity, so an override changes which entity class those
		// lookups use. The criteria queries in this class name TransformerInstanceEntity directly.
		return TransformerInstanceEntity.class;
	}

	/**
	 * Loads the <code>teamsIdentifier</code>
	 * 
	 * @param teamsIdentifier
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 *             if no entity could be found
	 */
	private TransformerInstanceEntity loadEntity(TeamsIdentifier teamsIdentifier, StorageContext context) throws BaseTeamsException
	{
		Session session = context.getHibernateSession();
		// session.load may return an uninitialised proxy, and a missing row only fails when that
		// proxy is first read.
		return (TransformerInstanceEntity) session.load(getTransformerInstanceClass(), teamsIdentifier.asString());
	}

	/**
	 * Clones the <code>source</code>.
	 * <p>
	 * The attributeValues are not cloned by BeanUtils, so they are set manually.
	 * 
	 * @param source
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private static TransformerInstanceEntity cloneTransformerInstanceEntity(TransformerInstanceEntity source) throws IllegalAccessException,
			InstantiationException, InvocationTargetException, NoSuchMethodException
	{
		// cloneBean copies the bean properties, so the collection properties would still point at
		// the source's sets. Those sets are replaced with copies below.
		TransformerInstanceEntity clone = (TransformerInstanceEntity) BeanUtils.cloneBean(source);

		// the beans utils is not cloning the attribute values, so set those manually
		Set<TransformerInstanceValue> attributes = cloneTransformerInstanceEntityValueList(source.getAttributeValues());
		// When the source has no attribute values, the clone's value set is null rather than
		// empty.
		clone.setAttributeValues(attributes);
		if (source instanceof DeliveryTemplateEntity){
			// the beans utils is not cloning the delivery template exception too , so set those manually
			Set<DeliveryTemplateException> deliveryTemplateExceptions = cloneDeliveryTemplateExceptionSet(((DeliveryTemplateEntity)source).getDeliveryTemplateException());
			((DeliveryTemplateEntity)clone).setDeliveryTemplateException(deliveryTemplateExceptions);
		}
		return clone;
	}

	/**
	 * Clones the <code>source</code> set of DeliveryTemplateExceptions
	 * 
	 * @param source
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private static Set<DeliveryTemplateException> cloneDeliveryTemplateExceptionSet(Set<DeliveryTemplateException> source)
			throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException
	{
		// Returns an empty set, never null, for a null or empty source. Each exception is copied
		// with cloneBean.
		Set<DeliveryTemplateException> clone = new HashSet<DeliveryTemplateException>();
		if (source != null && source.size() > 0)
		{
			for (DeliveryTemplateException deliveryTemplateException : source)
			{
				clone.add((DeliveryTemplateException) BeanUtils.cloneBean(deliveryTemplateException));
			}
		}
		return clone;
	}

	/**
	 * Clones the <code>source</code> list.
	 * 
	 * @param source
	 * @return null if source is null or empty, else a clone
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	private static Set<TransformerInstanceValue> cloneTransformerInstanceEntityValueList(Set<TransformerInstanceValue> source) throws IllegalAccessException,
			InstantiationException, InvocationTargetException, NoSuchMethodException
	{
		// Returns null for a null or empty source; otherwise a new set of values, each copied with
		// cloneBean.
		Set<TransformerInstanceValue> clone = null;
		if (source != null && source.size() > 0)
		{
			clone = new HashSet<TransformerInstanceValue>();
			for (TransformerInstanceValue transformerInstanceValue : source)
			{
				clone.add((TransformerInstanceValue) BeanUtils.cloneBean(transformerInstanceValue));
			}
		}

		return clone;
	}

	/**
	 * Retrieves the instances of the transformer <code>transformerId</code>, ordered by the given sort options.
	 * 
	 * @param transformerId
	 * @param sortOptions
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 * 
	 */

	public List<TransformerInstance> retrieveInstancesByTransformerId(TeamsIdentifier transformerId,
			List<TransformerInstanceSortOptions> sortOptions, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveInstancesByTransformerId()");
		List<TransformerInstance> listOfTransformerInstances = new ArrayList<TransformerInstance>();

		// Entities come back in the order given by the sort options. No default-argument merge is
		// done here, so only the stored values are returned.
		List<TransformerInstanceEntity> listOfTransInstEntity = loadInstancesByTransformerId(transformerId, sortOptions, context);
		for (TransformerInstanceEntity tie : listOfTransInstEntity)
		{
			// Maps the fields directly, including the restriction, which convert does not copy.
			TransformerInstance transformerInstance = (tie instanceof DeliveryTemplateEntity) ? new DeliveryTemplate() :new TransformerInstance();
			transformerInstance.setId(new TeamsIdentifier(tie.getId()));
			transformerInstance.setName(tie.getName());
			transformerInstance.setDescription(tie.getDescription());
			transformerInstance.setTransformerId(tie.getTransformerId());
			transformerInstance.setRestriction(tie.getRestriction());
			transformerInstance.setDownloadable(tie.isDownloadable());
			
			if (transformerInstance instanceof DeliveryTemplate){
				((DeliveryTemplate) transformerInstance).setDefaultFileHandlingTemplate(((DeliveryTemplateEntity) tie).getDefaultFileHandlingTemplate());
				List<DeliveryTemplateException> deliveryTemplateExceptions = new ArrayList<DeliveryTemplateException>();
				deliveryTemplateExceptions.addAll(((DeliveryTemplateEntity) tie).getDeliveryTemplateException());
				((DeliveryTemplate) transformerInstance).setDeliveryTemplateException(deliveryTemplateExceptions);
				
			}
			List<TransformerInstanceValue> attributeValues = new ArrayList<TransformerInstanceValue>();
			// Each stored value is copied into a new object. The list order follows the iteration
			// order of the entity's set.
			for (TransformerInstanceValue tiv : tie.getAttributeValues())
			{
				TransformerInstanceValue transformerInstanceValue = new TransformerInstanceValue();
				transformerInstanceValue.setArgumentNumber(tiv.getArgumentNumber());
				transformerInstanceValue.setValue(tiv.getValue());
				attributeValues.add(transformerInstanceValue);
			}
			transformerInstance.setAttributeValues(attributeValues);
			listOfTransformerInstances.add(transformerInstance);
		}
		log.trace("<<retrieveInstancesByTransformerId()");
		return listOfTransformerInstances;
	}

	/**
	 * Loads the instance entities of the transformer <code>transformerId</code>, ordered by the given sort options.
	 * 
	 * @param transformerId
	 * @param sortOptions
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 * 
	 */
	@SuppressWarnings("unchecked")
	private List<TransformerInstanceEntity> loadInstancesByTransformerId(TeamsIdentifier transformerId, 
				List<TransformerInstanceSortOptions> sortOptions, StorageContext context)
	throws BaseTeamsException
	{

		List<TransformerInstanceEntity> listofTransformerInstanceEntity = null;

		try
		{
			listofTransformerInstanceEntity = new ArrayList<TransformerInstanceEntity>();
			Session hibernateSession = context.getHibernateSession();
			Criteria criteria = hibernateSession.createCriteria(TransformerInstanceEntity.class);
			Criterion criterion = null;

			// Matches on the entity's transformerId property, compared with the identifier object
			// itself.
			criterion = Restrictions.eq("transformerId", transformerId);
			criteria.add(criterion);

			// sortOptions must not be null. Orders are added in list order, so the first option is
			// the primary sort key.
			for (TransformerInstanceSortOptions sortOption : sortOptions)
			{
				if (sortOption.getSortOrder() == SortOrder.ASCENDING)
				{
					// A sort option whose SORT_BY is none of the four mapped values gives a null
					// property name here.
					criteria.addOrder(Order.asc(getTransformerArgumentInfoSortingCondition(sortOption)));
				}
				else
				{
					criteria.addOrder(Order.desc(getTransformerArgumentInfoSortingCondition(sortOption)));
				}

			}
			listofTransformerInstanceEntity.addAll(criteria.list());
		}
		catch (HibernateException hbe)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data",
					hbe);
		}

		return listofTransformerInstanceEntity;
	}

	/**
	 * Returns the entity property used to order the result for the given sort option.
	 * 
	 * @param sortOptions
	 * @return
	 */
	private String getTransformerArgumentInfoSortingCondition(TransformerInstanceSortOptions sortOptions)
	{
		String sortCondition = null;

		// Maps each SORT_BY value to an entity property name: ID to "id", NAME to "name",
		// DESCRIPTION to "description" and TYPE to "type". Any other value returns null.
		if (sortOptions.getSortBy() == TransformerInstanceSortOptions.SORT_BY.ID)
		{
			sortCondition = "id";
		}
		else if (sortOptions.getSortBy() == TransformerInstanceSortOptions.SORT_BY.NAME)
		{
			sortCondition = "name";
		}
		else if (sortOptions.getSortBy() == TransformerInstanceSortOptions.SORT_BY.DESCRIPTION)
		{
			sortCondition = "description";
		}
		else if (sortOptions.getSortBy() == TransformerInstanceSortOptions.SORT_BY.TYPE)
		{
			sortCondition = "type";
		}

		return sortCondition;
	}

	/**
	 * Deletes all the the instances which are derived from the transforrmer Id passes as argument
	 * 
	 * @param transformerId
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void deleteInstancesByTransformerId(TeamsIdentifier transformerId, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>delAllTransInstByTransId()");

		try
		{

			Session hibernateSession = context.getHibernateSession();
			// A bulk delete through the named query. The instance entities are not loaded, and no
			// per-entity delete happens in the session.
			Query query = hibernateSession.getNamedQuery(DELETE_ALL_TRANS_INST_BY_TRANS_ID);
			// Binds the identifier's getId() value as the "transformerId" string parameter.
			query.setString("transformerId", transformerId.getId());		
		    query.executeUpdate();
			hibernateSession.flush();
		
		}
		catch (HibernateException hbe)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data",
					hbe);
		}

		log.trace("<<delAllTransInstByTransId()");
	}

	public TransformerInstance retrieveTransformerInstanceById(TeamsIdentifier transformerInstanceId, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveTransformerInstanceById()");
		TransformerInstance result = null;

		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(TransformerInstanceEntity.class);

		// Restricts the entity's id property to the identifier's getTeamsId() value.
		Criterion criterion = Restrictions.eq("id", transformerInstanceId.getTeamsId());

		criteria.add(criterion);

		log.debug("Retrieving data for :" + transformerInstanceId.asString());
		List<TransformerInstanceEntity> listOfTransformerInstance = criteria.list();
		// Only the first matching row is used. An empty or null result leads to the invalid-id
		// exception below.
		if (listOfTransformerInstance != null && listOfTransformerInstance.size() > 0)
		{
			// The domain type follows the entity type, as in createInstance. Delivery templates
			// also receive their file-handling template and a copied list of exceptions.
			result = (listOfTransformerInstance.get(0) instanceof DeliveryTemplateEntity) ? new DeliveryTemplate(): new TransformerInstance(); 
			if (listOfTransformerInstance.get(0) instanceof DeliveryTemplateEntity)
			{
				result= new DeliveryTemplate();
				((DeliveryTemplate)result).setDefaultFileHandlingTemplate(((DeliveryTemplateEntity) listOfTransformerInstance.get(0)).getDefaultFileHandlingTemplate());
				List<DeliveryTemplateException> deliveryTemplateExceptions = new ArrayList<DeliveryTemplateException>();
				deliveryTemplateExceptions.addAll(((DeliveryTemplateEntity) listOfTransformerInstance.get(0)).getDeliveryTemplateException());
				((DeliveryTemplate) result).setDeliveryTemplateException(deliveryTemplateExceptions);
			}
			
			result.setId(new TeamsIdentifier(listOfTransformerInstance.get(0).getId()));
			result.setName(listOfTransformerInstance.get(0).getName());
			result.setTransformerId(listOfTransformerInstance.get(0).getTransformerId());
			result.setDescription(listOfTransformerInstance.get(0).getDescription());
			result.setRestriction(listOfTransformerInstance.get(0).getRestriction());
			result.setDownloadable(listOfTransformerInstance.get(0).isDownloadable());
			// The list is new, but the value objects in it are the entity's own, not copies.
			result.setAttributeValues(new ArrayList<TransformerInstanceValue>(listOfTransformerInstance.get(0).getAttributeValues()));
			log.trace("<<retrieveTransformerInstanceById()");
			return result;
		}
		else
		{
			throw new BaseTeamsException("message.error.invalid.transformer.instance-id", "Invalid transformer instance id.");
		}

	}

	public List<TransformerInstance> retrieveTransformerInstanceByCriteria(
			TransformerInstanceCriteria transformerInstanceCriteria, StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveTransformerInstanceByCriteria()");
		List<TransformerInstance> result = new ArrayList<TransformerInstance>();
		// Chooses the lookup by retrieval criterion, and casts the retrieval data object to the
		// type that criterion expects: an id for TRANSFORMER_INSTANCE_ID and TRANSFORMER_ID,
		// properties for PROPERTY.
		if (transformerInstanceCriteria.getRetrievalCriteria() == TransformerInstanceCriteria.RetrivalCriteria.TRANSFORMER_INSTANCE_ID)
		{
			// A lookup by instance id yields a one-element list, or throws if the id is unknown.
			result.add(retrieveTransformerInstanceById((TeamsIdentifier) transformerInstanceCriteria.getRetrievalDataObject(), context));
		}
		else if (transformerInstanceCriteria.getRetrievalCriteria() == TransformerInstanceCriteria.RetrivalCriteria.TRANSFORMER_ID)
		{
			result = retrieveInstancesByTransformerId((TeamsIdentifier) transformerInstanceCriteria.getRetrievalDataObject(),
					transformerInstanceCriteria.getSortOptions(), context);
		}
		else if (transformerInstanceCriteria.getRetrievalCriteria() == TransformerInstanceCriteria.RetrivalCriteria.PROPERTY)
		{
			// The property-based listing applies the caller's group restrictions. The raw cast
			// only changes the element type seen by the compiler.
			result = (List<TransformerInstance>) (List) retrieveTransformerInstance((TransformerProperties) transformerInstanceCriteria.getRetrievalDataObject(), session, context);
		}
		log.trace("<<retrieveTransformerInstanceByCriteria()");
		// Any other retrieval criterion returns an empty list.
		return result;
	}

}
