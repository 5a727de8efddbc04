/*
 * Tries the forms in a fixed order: empty or now, epoch seconds, the strict absolute pattern, then
 * relative offsets. On the relative path each offset is added to a Calendar seeded with now, and
 * the text after '@' snaps the result down to the start of a unit.
 */
package com.splunk.df.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves an earliest/latest time modifier against "now": "now", epoch seconds, an absolute
 * "MM/dd/yyyy:HH:mm:ss", or relative offsets with an optional snap, as in "-7d@d", "+1h", "@w1".
 * getTime() is null for text it cannot read.
 */
public class TimeParser {
  private static final Pattern OFFSET = Pattern.compile("([+-])(\\d*)([a-z]+)");
  private static final Pattern EPOCH = Pattern.compile("\\d+(\\.\\d+)?");
  private final Date time;

  public TimeParser(String text, Date now) {
    // Null text counts as empty, so it resolves to now.
    time = parse(text == null ? "" : text.trim().toLowerCase(), now);
  }

  public Date getTime() {
    return time;
  }

  private static Date parse(String t, Date now) {
    if (t.isEmpty() || t.equals("now")) {
      return now;
    }
    if (EPOCH.matcher(t).matches()) {
      // Fractional seconds become milliseconds, e.g. 1.5 gives 1500.
      return new Date((long) (Double.parseDouble(t) * 1000));
    }
    try {
      SimpleDateFormat abs = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
      abs.setLenient(false);
      return abs.parse(t);
    } catch (ParseException e) {
      // not absolute; try relative below
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(now);
    int at = t.indexOf('@');
    String offsets = at < 0 ? t : t.substring(0, at);
    Matcher m = OFFSET.matcher(offsets);
    int end = 0;
    // Offsets must follow one another with no gap. The first text they do not cover ends the loop
    // and is then rejected by the length check below.
    while (m.find() && m.start() == end) {
      int field = unit(m.group(3));
      if (field < 0) {
        return null;
      }
      int amount = (m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2))) * (m.group(1).equals("-") ? -1 : 1);
      if (m.group(3).startsWith("q")) {
        // A quarter is three months, so -2q moves back six months.
        amount *= 3;
      }
      cal.add(field, amount);
      end = m.end();
    }
    // Text without '@' needs at least one offset; "@d" alone snaps now.
    if (end != offsets.length() || (at < 0 && end == 0)) {
      return null;
    }
    return at < 0 ? cal.getTime() : snap(cal, t.substring(at + 1));
  }

  private static int unit(String u) {
    if (u.matches("s|sec|secs|second|seconds")) return Calendar.SECOND;
    if (u.matches("m|min|mins|minute|minutes")) return Calendar.MINUTE;
    if (u.matches("h|hr|hrs|hour|hours")) return Calendar.HOUR_OF_DAY;
    if (u.matches("d|day|days")) return Calendar.DAY_OF_MONTH;
    if (u.matches("w|week|weeks")) return Calendar.WEEK_OF_YEAR;
    if (u.matches("mon|month|months|q|qtr|qtrs|quarter|quarters")) return Calendar.MONTH;
    if (u.matches("y|yr|yrs|year|years")) return Calendar.YEAR;
    return -1;
  }

  private static Date snap(Calendar cal, String u) {
    Matcher w = Pattern.compile("w([0-6])?").matcher(u);
    int field = w.matches() ? Calendar.DAY_OF_MONTH : unit(u);
    if (field < 0) {
      return null;
    }
    int[] order = {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,
        Calendar.MILLISECOND};
    // Every field after the snap unit is reset, the day to 1 and the others to 0; for a year the
    // reset starts at the month. For example, @d keeps the date and zeroes the time.
    boolean clear = field == Calendar.YEAR;
    for (int f : order) {
      if (clear) {
        cal.set(f, f == Calendar.DAY_OF_MONTH ? 1 : 0);
      }
      clear |= f == field;
    }
    if (w.matches()) {
      int day = w.group(1) == null ? 0 : Integer.parseInt(w.group(1));
      // DAY_OF_WEEK counts Sunday as 1, so w0 is Sunday. On a Wednesday (4), @w1 steps back
      // (4-1-1+7)%7 = 2 days to Monday.
      int back = (cal.get(Calendar.DAY_OF_WEEK) - 1 - day + 7) % 7;
      cal.add(Calendar.DAY_OF_MONTH, -back);
    } else if (u.startsWith("q")) {
      // A quarter snaps to its first month, e.g. August (7) gives July (6).
      cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
    }
    return cal.getTime();
  }
}
