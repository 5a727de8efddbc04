// Stand-in for the outside SDK: one stanza of a configuration file, key to String value.
package com.splunk;

import java.util.HashMap;

public class Entity extends HashMap<String, Object> {
}
