package com.weldero.mediamanager.ha.singleton;


/**
 * Local business methods of ServiceManager, as the bean declares them.
 */
public interface ServiceManagerLocal {

	boolean isStarted();

	void setStarted(boolean started);

	boolean isMaster();

	void start();

	void stop();

	String[] getRegisteredServices();
}
