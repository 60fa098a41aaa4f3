package com.weldero.rabbitmq;

import java.io.Serializable;

/**
 * Producer value type of the rabbitmq area, carried between the server and its clients.
 */
public class Producer implements Serializable {

	private static final long serialVersionUID = 1L;


}
