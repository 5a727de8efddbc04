// Stand-in for the syntax-tree library: matches names against a pattern where * stands for any text.
package com.splunk.commons.ast.matchers;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TermMatcher implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String pattern;
    private final Pattern regex;

    public TermMatcher(String pattern) {
        this.pattern = pattern;
        StringBuilder b = new StringBuilder();
        for (String part : parts()) {
            b.append(b.length() == 0 ? "" : ".*").append(Pattern.quote(part));
        }
        regex = Pattern.compile(b.toString(), Pattern.DOTALL);
    }

    public boolean match(String name) {
        return name != null && regex.matcher(name).matches();
    }

    /** The literal pieces around each *, keeping empty ones: "*_x" gives "", "_x". */
    public String[] parts() {
        return pattern.split("\\*", -1);
    }
}
