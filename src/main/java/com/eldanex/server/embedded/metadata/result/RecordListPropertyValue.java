/*
 * A PropertyValue holding a list of PropertyRecord entries. addRecord appends in call order and
 * creates an ArrayList on first use; after setValue it appends to the list that was passed in.
 */
package com.eldanex.server.embedded.metadata.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordListPropertyValue extends PropertyValue implements Serializable {

    private List<PropertyRecord> recordList;

    public List<PropertyRecord> getValue() {
        return recordList;
    }

    public void setValue(List<PropertyRecord> recordList) {
        this.recordList = recordList;
    }

    public void addRecord(PropertyRecord record) {
        if (recordList == null) {
            recordList = new ArrayList<PropertyRecord>();
        }
        recordList.add(record);
    }
}
