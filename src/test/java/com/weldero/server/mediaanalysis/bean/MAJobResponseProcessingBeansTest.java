package com.weldero.server.mediaanalysis.bean;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.Test;

/**
 * What the response bean does with a message it cannot read: it rolls it back (so that it is
 * redelivered and at last goes to the dead-letter queue).
 */
public class MAJobResponseProcessingBeansTest {

	private static Message textMessage() {
		return (Message) Proxy.newProxyInstance(TextMessage.class.getClassLoader(), new Class<?>[] { TextMessage.class },
				(proxy, method, args) -> {
					throw new UnsupportedOperationException(method.getName());
				});
	}

	private static MessageDrivenContext context(AtomicInteger rollbacks) {
		InvocationHandler handler = (proxy, method, args) -> {
			if (method.getName().equals("setRollbackOnly")) {
				rollbacks.incrementAndGet();
			}
			return null;
		};
		return (MessageDrivenContext) Proxy.newProxyInstance(MessageDrivenContext.class.getClassLoader(),
				new Class<?>[] { MessageDrivenContext.class }, handler);
	}

	@Test
	public void unreadableResponseIsRolledBackForRedelivery() {
		AtomicInteger rollbacks = new AtomicInteger();
		MAJobResponseProcessingMDBean bean = new MAJobResponseProcessingMDBean();
		bean.setContext(context(rollbacks));
		bean.onMessage(textMessage());
		assertEquals(1, rollbacks.get());
	}
}
