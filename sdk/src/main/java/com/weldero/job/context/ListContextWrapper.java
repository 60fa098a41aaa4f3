package com.weldero.job.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list held as one job context value, so that it can be stored in the job's execution context.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ListContextWrapper<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<T> listData;

	public ListContextWrapper() {
	}

	public ListContextWrapper(List<T> listData) {
		this.listData = listData;
	}

	public List<T> getListData() {
		return listData;
	}

	public void setListData(List<T> listData) {
		this.listData = listData;
	}

	@Override
	public String toString() {
		return String.valueOf(listData);
	}
}
