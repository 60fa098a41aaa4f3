package com.weldero.job;

import com.eldanex.common.io.ObjectSerializationUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The named values a job carries from step to step; kept in the job's execution context or in a
 * file, depending on the job's context persistent type. In XML (a sub job's or job's request) the data is
 * carried in its Java serialized form, since its values are any serializable objects (export assets, ...).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JobContext implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlTransient
	private Map<String, Object> data = new HashMap<String, Object>();

	@XmlElement(name = "data")
	private byte[] getSerializedData() throws IOException {
		return ObjectSerializationUtils.serializeObject(new HashMap<String, Object>(getData()));
	}

	@SuppressWarnings("unchecked")
	private void setSerializedData(byte[] serializedData) throws IOException, ClassNotFoundException {
		data = (Map<String, Object>) ObjectSerializationUtils.deserializeObject(serializedData);
	}

	/**
	 * Returns the context data; never null, so callers may put into it directly.
	 */
	public Map<String, Object> getData() {
		if (data == null) {
			data = new HashMap<String, Object>();
		}
		return data;
	}

	/**
	 * Replaces the context data; a null map is taken as empty.
	 */
	public void setData(Map<String, Object> data) {
		this.data = data != null ? data : new HashMap<String, Object>();
	}

	/**
	 * Returns the value of one context variable, or null when it is absent; used by evaluation
	 * expressions as contextValue('name').
	 */
	public Object contextValue(String key) {
		return getData().get(key);
	}

	@Override
	public String toString() {
		return "JobContext [data=" + data + "]";
	}
}
