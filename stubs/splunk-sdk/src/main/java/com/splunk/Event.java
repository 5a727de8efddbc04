// Stand-in for the outside SDK: one result row, field name to value (multiple values joined by "\n").
package com.splunk;

import java.util.HashMap;

public class Event extends HashMap<String, String> {
}
