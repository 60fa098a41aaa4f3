package com.eldanex.server.content;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.s3.model.AccessControlList;
import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.mediamanager.amazon.S3ClientPool;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ContentManager for StorageGrid.
 */
public class StorageGridContentManager extends AmazonS3ContentManager
{
	/** Logger for this class.**/
    private static final Log log = LogFactory.getLog(StorageGridContentManager.class);


    /**
     * URL EndPoint used for StorageGrid.
     */ 
    private String endPointAddress;
   
    /** Server-side encryption algorithm **/
    private String sseAlgorithm;

    /** Maximum connections available in pool */
    private int maxHttpConnections;
    
    /** Pool Size of S3 client */
    private int s3ClientPoolSize;
    
    /**Connection Timeout */
    private int connectionTimeout;
    
    /** Expiration time for a connection in connection pool */
    private long connectionTTL;
    
    /** Socket Timeout */
    private int socketTimeout;
    
    /**ClientConfiguration Object */
    private ClientConfiguration clientConfiguration;

	/**
	 * Initialize this storage manager.
	 * @param attributesMap
	 * @param storageRoot 
	 * @throws BaseTeamsException
	 */	
	@Override
	public void initialize(Map<String, String> attributesMap, String storageRoot) throws BaseTeamsException
	{
		
		// When attributesMap is null, no field is read or validated here, and the client pool is
		// built from whatever values the fields already hold.
		log.trace(">>>Initialize");
		if( attributesMap != null ) {
			
			  accessKeyID =  attributesMap.get("access_key_id");
			  secretAccessKey =  attributesMap.get("secret_access_key");
			  bucketName =  storageRoot;
			  region =  attributesMap.get("region");  		
			  storageClass = attributesMap.get("storage_class");
			  endPointAddress = attributesMap.get("end_point");

			
			//if any mandatory config values are not set throw exception
			  if(StringUtils.isBlank(accessKeyID))
				  throw new BaseTeamsException ("message.error.content.storagegrid.config.error","Access Key ID is not configured");
			  // Each mandatory setting fails fast with the same message key, so the first blank
			  // one found is the only one reported.
			  if(StringUtils.isBlank(secretAccessKey))
				  throw new BaseTeamsException ("message.error.content.storagegrid.config.error","SecretAccessKey is not configured");
			  if(StringUtils.isBlank(bucketName))
				  throw new BaseTeamsException ("message.error.content.storagegrid.config.error","bucketName is not configured");
			  if(StringUtils.isBlank(region))
				  throw new BaseTeamsException ("message.error.content.storagegrid.config.error","Region for bucket is not configured");
			  
			  //if storageclass is not specified use default value
			  if(StringUtils.isBlank(storageClass))
				  	{
				  	 log.debug("Storage Class is not configured, using the default storage class : STANDARAD");
					 storageClass  = "STANDARD";
				  	}

			  if(StringUtils.isBlank(endPointAddress))
				  throw new BaseTeamsException("message.error.content.storagegrid.config.error","Endpoint is not configured "); 


			  //if maxHTTPConnection not specified assign the default
			  String connections  = attributesMap.get("max_http_connections");
			  // Numeric settings are parsed with Integer.parseInt or Long.valueOf, so a
			  // non-numeric value throws NumberFormatException instead of a BaseTeamsException.
			  if(StringUtils.isBlank(connections))
			  {
				  log.debug("max HTTP connections pool size is not specified. using the default value : 50");
				  maxHttpConnections = 50;
			  }          	
			  else
				  maxHttpConnections = Integer.parseInt(connections);

			  //if S3ClientPoolSize not specified assign the default
			  connections = attributesMap.get("client_pool_size");
			  // This reuses the connections variable, so it now holds client_pool_size rather than
			  // max_http_connections.
			  if(StringUtils.isBlank(connections))
			  {
				  log.debug("Amazon S3 client pool size is not specified. using the default value : 1");
				  s3ClientPoolSize = 1;
			  }
			  else
				  s3ClientPoolSize = Integer.parseInt(connections);                


			  //if Connection Timeout not specified assign the default
			  String connection_timeout =  attributesMap.get("connection_timeout");
			  if(StringUtils.isBlank(connection_timeout))
			  {
				  log.debug("Connection Timeout value is not specified. using the default value : 10000 milliseconds");
				  // Timeouts are in milliseconds, as the log message states: 10000 is 10 seconds,
				  // and the socket default of 50000 is 50 seconds.
				  connectionTimeout  = 10000;
			  }	
			  else
				  connectionTimeout  = Integer.parseInt(connection_timeout);

			  //if Connection TTL not specified assign the default
			  String connection_ttl = attributesMap.get("connection_ttl");
			  if(StringUtils.isBlank(connection_ttl))
			  {
				  log.debug("Expiration time for a connection in connection pool is not specified. using the default value :1L");
				  // The value is passed unchanged to ClientConfiguration.setConnectionTTL, which
				  // takes milliseconds.
				  connectionTTL  = 1L;
			  }	
			  else
				  connectionTTL = Long.valueOf(connection_ttl);

			//if Socket Timeout not specified assign the default
			  String socket_timeout =  attributesMap.get("socket_timeout");
			  if(StringUtils.isBlank(socket_timeout))
			  {
				  log.debug("Socket timeout value is not specified . using the default value :50000");
				  socketTimeout  = 50000; 
			  }	
			  else
				  socketTimeout  = Integer.parseInt(socket_timeout);

			//if server side encryption algorithm is not specified assign the default
			  String sse_algorithm =  attributesMap.get("server_side_encryption");
			  if(StringUtils.isBlank(sse_algorithm))
			  {
				  log.debug("Server-side encryption algorithm is not specified. using the default value :NONE");
				  // "NONE" is stored as a literal string, so callers have to compare against that
				  // value, not against null.
				  sseAlgorithm  = "NONE"; 
			  }	
			  else
			  {
				  sseAlgorithm  = sse_algorithm;
			  }
			     
		}

		// The secret key is masked here, but the access key ID is logged in clear at trace level.
		log.trace("accesskeyID= "+ accessKeyID+" secretAccessKey= " +"********"+" bucketName= "+bucketName+" " +
				"region= "+region+" storageClass= "+storageClass+" MaxHTTPConnections= "+maxHttpConnections+" " +
						"S3ClientPoolSize= "+s3ClientPoolSize+" connectionTimeout = " +connectionTimeout+" connectionTTL= "+connectionTTL+" " +
								"socketTimeout= "+socketTimeout+" sseAlgorithm= "+sseAlgorithm+" endpoint = "+endPointAddress);
		//prepare a clinetcofiguration object 
		prepareClientConfigurationObject();		

		//initialize S3clientPool
		//the endpoint must be set on the pool before it is initialized
		S3ClientPool.setEndPointAddress(endPointAddress);
		// The client configuration has to be prepared before this call, because it is passed into
		// the pool.
		initializeClientPool(accessKeyID,secretAccessKey,s3ClientPoolSize,region,clientConfiguration);

        log.trace("<<<Initialize");
		
	}



	/**
	 * Object for S3ClientConfiguration to configure connection related parameters.
	 */
	@Override
	protected void prepareClientConfigurationObject()
	{
		log.trace(">>>prepareClientConfigurationObject .");
		

		// Configure the amazon S3 client object.
		clientConfiguration = new ClientConfiguration();
		// These setters read the fields filled by initialize, so calling this before initialize
		// would give a configuration with zero values.
		clientConfiguration.setConnectionTimeout(connectionTimeout);
		clientConfiguration.setSocketTimeout(socketTimeout);
		clientConfiguration.setConnectionTTL(connectionTTL);
		clientConfiguration.setMaxConnections(maxHttpConnections);
		log.trace(">>>prepareClientConfigurationObject .");
		
	}
	
    @Override
    public String getBucketName() 
    {
		return bucketName;
	}


	@Override
	public void setBucketName(String bucketName) 
	{
		this.bucketName = bucketName;
	}


	@Override
	public String getStorageClass() 
	{
		return storageClass;
	}
	/**
	 * Sets the storage class.
	 * @param storageClass the new storage class
	 */
	@Override
	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

	

	@Override
	public String getSseAlgorithm() {
		return sseAlgorithm;
	}


	@Override
	public void setSseAlgorithm(String sseAlgorithm) {
		this.sseAlgorithm = sseAlgorithm;
	}

	@Override
	public AccessControlList getAccessControlList() {
		// Each call returns a new empty access control list with no grants; nothing is cached or
		// shared between calls.
		return new AccessControlList();
	}

	
}
