/*
 * A PropertyValue whose value is a list of arbitrary objects. getValue returns null until setValue
 * or addValue is called, and addValue creates an ArrayList on first use.
 */
package com.eldanex.server.embedded.metadata.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListPropertyValue extends PropertyValue implements Serializable {

    private List<Object> valueList;

    public List<Object> getValue() {
        return valueList;
    }

    public void setValue(List<Object> valueList) {
        this.valueList = valueList;
    }

    public void addValue(Object value) {
        if (valueList == null) {
            valueList = new ArrayList<Object>();
        }
        valueList.add(value);
    }
}
