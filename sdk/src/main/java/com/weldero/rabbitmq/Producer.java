/*
 * Publishes one message to RabbitMQ. Each call reads the BROADCAST/RABBITMQ settings, builds a
 * ConnectionFactory, opens a connection and channel, publishes the entries as persistent UTF-8
 * JSON text, then closes both. A missing host fails before any connection is tried.
 */
package com.weldero.rabbitmq;

import com.eldanex.common.encryption.encryption.RabbitMQCredentials;
import com.eldanex.common.encryption.encryption.RabbitMQCredentialsReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.Preferences;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

/**
 * Publishes a message, as a JSON object of its entries, to a RabbitMQ exchange. Host, port, virtual host, exchange
 * and routing key are the settings BROADCAST/RABBITMQ/{HOST, PORT, VIRTUAL_HOST, EXCHANGE, ROUTING_KEY}; the login is
 * the stored RabbitMQ credentials (RabbitMQ_SEC_Srv).
 */
public class Producer {

	private static final Log log = LogFactory.getLog(Producer.class);

	private static final String COMPONENT = "BROADCAST";
	private static final String KEY = "RABBITMQ";

	/**
	 * Sends the entries as one persistent JSON message.
	 */
	public void sendMessage(Map<String, Object> data) throws BaseTeamsException {
		String host = Preferences.getPreference(COMPONENT, KEY, "HOST");
		// A blank host counts as missing; the trimmed host is used below.
		if (host == null || host.trim().isEmpty()) {
			throw new BaseTeamsException(ErrorCode.COMMON.GEN, "The setting BROADCAST/RABBITMQ/HOST (the RabbitMQ server) has no value");
		}
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(host.trim());
		// An unset PORT falls back to the standard AMQP port.
		factory.setPort(Preferences.getIntPreference(COMPONENT, KEY, "PORT", AMQP.PROTOCOL.PORT));
		String virtualHost = Preferences.getPreference(COMPONENT, KEY, "VIRTUAL_HOST");
		// Only a non-blank virtual host is set; otherwise the factory keeps its default.
		if (virtualHost != null && !virtualHost.trim().isEmpty()) {
			factory.setVirtualHost(virtualHost.trim());
		}
		String exchange = Preferences.getPreference(COMPONENT, KEY, "EXCHANGE");
		String routingKey = Preferences.getPreference(COMPONENT, KEY, "ROUTING_KEY");
		try {
			RabbitMQCredentials credentials = RabbitMQCredentialsReader.getRabbitMQCredentials();
			// Without stored credentials, the factory's default login is used.
			if (credentials != null) {
				factory.setUsername(credentials.getUser());
				factory.setPassword(credentials.getPassword());
			}
			// Map keys become JSON member names, and the text is encoded as UTF-8 bytes.
			byte[] body = new JSONObject(data).toJSONString().getBytes(StandardCharsets.UTF_8);
			try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
				// A null exchange or routing key is passed as an empty string;
				// PERSISTENT_TEXT_PLAIN asks the broker to keep the message on disk.
				channel.basicPublish(exchange == null ? "" : exchange, routingKey == null ? "" : routingKey, MessageProperties.PERSISTENT_TEXT_PLAIN, body);
			}
			log.debug("Message published to RabbitMQ host " + host);
		} catch (Exception e) {
			// Any failure in reading credentials, connecting or publishing is wrapped, with its
			// cause, as a general error. The host check above throws directly.
			throw new BaseTeamsException(ErrorCode.COMMON.GEN, "Could not publish the message to RabbitMQ", e);
		}
	}
}
