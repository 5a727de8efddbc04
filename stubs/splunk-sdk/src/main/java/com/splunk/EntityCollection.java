// Stand-in for the outside SDK: the stanzas of one configuration file, stanza name to Entity.
package com.splunk;

import java.util.HashMap;

public class EntityCollection<T extends Entity> extends HashMap<String, T> {
}
