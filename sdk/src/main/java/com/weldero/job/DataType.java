package com.weldero.job;

/**
 * Constants of DataType in the job area.
 */
public enum DataType {

	DATE, DOUBLE, LONG, STRING;


}
