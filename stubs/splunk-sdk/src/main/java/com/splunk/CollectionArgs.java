// Stand-in for the outside SDK: paging arguments (count, offset) of a results request.
package com.splunk;

import java.util.HashMap;

public class CollectionArgs extends HashMap<String, Object> {
    public void setCount(int count) { put("count", count); }
    public void setOffset(int offset) { put("offset", offset); }
}
