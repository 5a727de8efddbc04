// Stand-in for the syntax-tree library: one result as a field->value map, for expression evaluation.
package com.splunk.commons;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Row implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> data;

    public Row(Map<String, ?> data) {
        this.data = new LinkedHashMap<String, Object>(data);
    }

    public Object get(String field) {
        return data.get(field);
    }

    public void put(String field, Object value) {
        data.put(field, value);
    }

    public Map<String, Object> getDataMap() {
        return data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
