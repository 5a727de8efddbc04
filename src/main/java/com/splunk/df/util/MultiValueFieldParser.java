package com.splunk.df.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the multi-value encoding "$v1$;$v2$" (each value wrapped in '$', '$' inside doubled,
 * values separated by ';', a trailing ';' allowed). Text not in that form is one value.
 */
public class MultiValueFieldParser {

  /**
   * For example, "$a$$b$;$c$;" gives ["a$b", "c"], and null or "" gives an empty array.
   */
  public static String[] parse(String mv) {
    if (mv == null || mv.isEmpty()) {
      return new String[0];
    }
    if (mv.charAt(0) != '$') {
      return new String[]{mv};
    }
    List<String> vals = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    int len = mv.length();
    int i = 0;
    while (i < len) {
      // After each value the next character must open another one; "$a$;;$b$" is returned whole as
      // one value.
      if (mv.charAt(i) != '$') {
        // not in the encoded form after all
        return new String[]{mv};
      }
      i++;
      sb.setLength(0);
      while (i < len) {
        char c = mv.charAt(i);
        if (c == '$') {
          if (i + 1 < len && mv.charAt(i + 1) == '$') {
            sb.append('$');
            i += 2;
            continue;
          }
          // A single '$' closes the value; a doubled one was unescaped above.
          break;
        }
        sb.append(c);
        i++;
      }
      vals.add(sb.toString());
      // If the text ends without a closing '$', the value read so far is kept, e.g. "$abc" gives
      // ["abc"].
      i++; // closing '$'
      if (i < len && mv.charAt(i) == ';') {
        i++;
      }
    }
    return vals.toArray(new String[0]);
  }
}
