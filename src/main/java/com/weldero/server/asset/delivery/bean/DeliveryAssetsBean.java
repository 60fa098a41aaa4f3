/*
 * Receives map messages from a delivery-assets queue, copies every entry into a plain map, and
 * hands that map to the DeliveryAssetsService named in the message. The service comes from
 * DeliveryAssetsManager, so instances are created once per class name and reused across messages.
 * Any failure is logged and the container transaction is marked for rollback.
 */
package com.weldero.server.asset.delivery.bean;

import com.weldero.asset.delivery.DeliveryAssetsService;
import com.weldero.server.asset.delivery.DeliveryAssetsManager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message driven bean responsible for processing delivery assets messages.
 */
@MessageDriven(activationConfig = {
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/delivery-assets"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
@Resources({
		@Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA")
})
public class DeliveryAssetsBean implements MessageListener
{

	private static final Log log = LogFactory.getLog(DeliveryAssetsBean.class);

	// Injected by the container; onMessage uses it only to mark the transaction rollback-only.
	private @Resource MessageDrivenContext _context;

	protected MessageDrivenContext getMessageDrivenContext()
	{
		return _context;
	}

	public void onMessage(final Message message)
	{
		MapMessage mapMessage = (MapMessage) message;
		Map<String, Object> data = new HashMap<String, Object>();
		try
		{
			Enumeration<String> mapNames = mapMessage.getMapNames();
			while (mapNames.hasMoreElements())
			{
				String mapName = mapNames.nextElement();
				// Every entry is copied, including the class-name entry, so the service receives
				// the full message content.
				data.put(mapName, mapMessage.getObject(mapName));
			}

			// This entry selects the implementation class that DeliveryAssetsManager loads or
			// reuses.
			String clazz = (String) data.get("DELIVERY_ASSETS_SERVICE_CLASS");
			DeliveryAssetsService deliveryAssetsService = DeliveryAssetsManager.getDeliveryAssetsService(clazz);
			deliveryAssetsService.deliverAssets(data);
		}
		catch (Throwable t)
		{
			log.error("Delivery assets failed: " + t, t);
			// Marking rollback-only instead of rethrowing still keeps the work done in this
			// transaction from being committed.
			_context.setRollbackOnly();
		}
	}
}
