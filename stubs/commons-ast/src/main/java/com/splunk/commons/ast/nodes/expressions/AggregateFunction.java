// Stand-in for the syntax-tree library: stats functions; toString() is the search-language name (perc, exactperc, upperperc for the *_X ones).
package com.splunk.commons.ast.nodes.expressions;

import java.util.Locale;

public enum AggregateFunction {
    ALL, AVG, C, COUNT, DC, DEFAULT, DISTINCT_COUNT, EARLIEST, ESTDC, ESTDC_ERROR, EXACTPERC_X, FIRST, LAST,
    LATEST, LIST, MAX, MEAN, MEDIAN, MIN, MODE, PERC_X, RANGE, SPARKLINE, STDEV, STDEVP, SUM, SUMSQ,
    UPPERPERC_X, VALUES, VAR, VARP;

    /** What ALL and DEFAULT stand for. */
    public static final AggregateFunction[] ALL_AGGFUNCTIONS = { COUNT, DISTINCT_COUNT, MEAN, STDEV, MIN, MAX };

    @Override
    public String toString() {
        String name = name().toLowerCase(Locale.ROOT);
        return name.endsWith("_x") ? name.substring(0, name.length() - 2) : name;
    }

    /** By search-language name; "p" is perc. */
    public static AggregateFunction fromName(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.equals("p")) {
            return PERC_X;
        }
        for (AggregateFunction f : values()) {
            if (f.toString().equals(n)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Unknown stats function: " + name);
    }
}
