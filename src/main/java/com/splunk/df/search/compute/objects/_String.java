package com.splunk.df.search.compute.objects;

/**
 * String type. Used as FieldValue of the SearchResult
 *
 * Any changes to the instance variables will make this class incompatible
 * with Kryo de-serializer. Changes here could lead to runtime issues
 * during Kryo de-serializing RDD's with object at runtime
 */

public class _String extends BaseObject {

    /**
     * The text is stored in the value field inherited from BaseObject; this class declares no
     * fields.
     */
    public _String(String item) {
        this.value = item;
    }
}
