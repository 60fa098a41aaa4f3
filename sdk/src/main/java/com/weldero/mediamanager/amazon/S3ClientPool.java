package com.weldero.mediamanager.amazon;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * A shared pool of Amazon S3 (or S3-compatible, e.g. StorageGRID) clients, built with one set of
 * credentials, region, client configuration and optional endpoint. Clients are thread-safe, so the
 * pool hands them out round-robin.
 */
public class S3ClientPool implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(S3ClientPool.class);

	private static BlockingQueue<AmazonS3> pool = new LinkedBlockingQueue<AmazonS3>();
	private static AWSCredentials credentials;
	private static String region;
	private static ClientConfiguration clientConfiguration;
	private static String endPointAddress;

	/**
	 * Sets the endpoint of an S3-compatible store; it must be set before {@link #createPool}. Null or
	 * empty uses Amazon's endpoint for the region.
	 */
	public static synchronized void setEndPointAddress(String address) {
		endPointAddress = address;
	}

	/**
	 * Builds the pool anew with the given number of clients (at least one).
	 */
	public static synchronized void createPool(int size, AWSCredentials awsCredentials, String awsRegion,
			ClientConfiguration configuration) {
		credentials = awsCredentials;
		region = awsRegion;
		clientConfiguration = configuration;
		BlockingQueue<AmazonS3> newPool = new LinkedBlockingQueue<AmazonS3>();
		for (int i = 0; i < Math.max(1, size); i++) {
			newPool.add(buildClient());
		}
		pool = newPool;
		log.debug("S3 client pool created with " + newPool.size() + " clients");
	}

	/**
	 * A client of the pool (round-robin).
	 *
	 * @throws IllegalStateException if the pool was not created
	 */
	public static synchronized AmazonS3 getClientFromPool() {
		AmazonS3 client = pool.poll();
		if (client == null) {
			throw new IllegalStateException("The S3 client pool has not been created");
		}
		pool.offer(client);
		return client;
	}

	/**
	 * A new client with the pool's settings, which also replaces one client of the pool (used after
	 * a pooled client failed).
	 */
	public static synchronized AmazonS3 createAndGetClient() {
		if (credentials == null) {
			throw new IllegalStateException("The S3 client pool has not been created");
		}
		AmazonS3 client = buildClient();
		AmazonS3 old = pool.poll();
		if (old != null) {
			old.shutdown();
		}
		pool.offer(client);
		return client;
	}

	private static AmazonS3 buildClient() {
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(credentials));
		if (clientConfiguration != null) {
			builder.withClientConfiguration(clientConfiguration);
		}
		if (endPointAddress != null && !endPointAddress.isEmpty()) {
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPointAddress, region))
					.withPathStyleAccessEnabled(true);
		} else if (region != null && !region.isEmpty()) {
			builder.withRegion(region);
		}
		return builder.build();
	}
}
