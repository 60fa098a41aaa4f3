package com.weldero.job.context;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A map keyed by name held as one job context value, so that it can be stored in the job's
 * execution context.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MapContextWrapper<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, T> mapData;

	public MapContextWrapper() {
	}

	public Map<String, T> getMapData() {
		return mapData;
	}

	public void setMapData(Map<String, T> mapData) {
		this.mapData = mapData;
	}

	@Override
	public String toString() {
		return String.valueOf(mapData);
	}
}
