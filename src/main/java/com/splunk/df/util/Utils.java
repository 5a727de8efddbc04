/*
 * Static helpers used across the search code: type-checked casting, a Base64-plus-zlib codec for
 * text payloads, polling reads on character streams, CSV formatting, process and host-address
 * lookups, lenient number parsing and a staged string replacement. compressAndEncode and
 * decodeAndDecompress are inverse halves. recordChunk uses the decoding half to write a chunk's
 * payload to disk as text. The write, readInt and readString methods form a matching
 * length-prefixed framing over byte streams. The only static field is the logger used for debug
 * and error reporting.
 */
package com.splunk.df.util;

import com.splunk.df.search.SplunkEvent;
import com.splunk.df.search.SplunkEventChunk;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

/**
 * Provides commonly used utilities like checking the type of a given object,
 * compression, encoding, JVM stats etc.
 */
public class Utils {

  static final Logger logger = Logger.getLogger(Utils.class);

  /**
   * Returns o cast to t, or null when o is null or is not an instance of t, so callers test the
   * result instead of catching ClassCastException.
   */
  public static <T> T as(Class<T> t, Object o) {
    return t.isInstance(o) ? t.cast(o) : null;
  }

  @SuppressWarnings("resource")
  public static String decodeAndDecompress(String data)
      throws IOException, DataFormatException {
    byte[] dataBytes = Base64.decodeBase64(data);
    Inflater inf = new Inflater();
    inf.setInput(dataBytes);
    // Output is inflated 1 MiB at a time. A pass that fills the whole buffer means more output may
    // remain, and a shorter pass ends the loop.
    byte[] output = new byte[1048576];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int len = 0;

    do {
      len = inf.inflate(output);
      // The whole buffer is appended on each pass, not just len bytes, so the last pass adds zero
      // bytes after the real data. The zero-fill keeps stale bytes from earlier passes out of that
      // padding.
      baos.write(output);
      Arrays.fill(output, (byte) 0);
    } while (len == output.length);

    inf.end();
    baos.flush();
    String payload = new String(baos.toByteArray(), "UTF-8");
    baos.close();
    baos = null;
    // trim() drops characters up to U+0020, which removes the trailing NUL padding along with any
    // leading or trailing whitespace of the payload itself.
    payload = payload.trim();
    return payload;
  }

  public static String compressAndEncode(String payload) throws IOException {
    long start = System.currentTimeMillis();
    // getBytes() uses the platform default charset, while decodeAndDecompress decodes as UTF-8.
    byte[] payloadBytes = payload.getBytes();
    logger.debug("Length of payload bytes: " + payloadBytes.length);
    Deflater def = new Deflater(Deflater.BEST_SPEED);
    def.setInput(payloadBytes);
    // finish() marks the input complete so deflate emits the whole stream, including its trailer,
    // rather than holding data back for more input.
    def.finish();
    // Compressed output is drained 50 KiB at a time. A full chunk means more may be pending, so
    // the loop repeats until a shorter one comes back.
    byte[] chunk = new byte[51200];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    int len;
    do {
      len = def.deflate(chunk);
      baos.write(chunk, 0, len);
      Arrays.fill(chunk, (byte) 0);
    } while (len == chunk.length);

    def.end();
    baos.flush();
    byte[] output = baos.toByteArray();
    baos.close();
    baos = null;
    logger.debug("Size of compressed data: " + output.length);
    String encoded = Base64.encodeBase64String(output);
    output = null;
    logger.debug(
        "Size of compressed and encoded data: " + encoded.length());
    logger.debug("Time to compress and encode: "
        + (System.currentTimeMillis() - start) + " millis");
    return encoded;
  }

  public static boolean incompleteCsvLine(String line) {
    int fieldStart = line.lastIndexOf(",\"");
    int lastQuote = line.lastIndexOf("\"");
    // The line counts as incomplete when the last ,"-opened field has no closing quote after it,
    // e.g. a,"b is incomplete and a,"b" is not; fieldStart > 0 ignores a ," that is at index 0.
    if (fieldStart > 0 && lastQuote <= fieldStart + 1) {
      return true;
    }
    return false;
  }

  public static void printJvmStats(String prefix) {
    Runtime rt = Runtime.getRuntime();
    // Each figure is whole megabytes truncated by integer division, so values under 1 MiB print as
    // 0.
    long mb = 1024 * 1024;
    long total = rt.totalMemory() / mb;
    long max = rt.maxMemory() / mb;
    long free = rt.freeMemory() / mb;
    logger.debug(prefix + ": total memory: " + total + "; max memory: " + max
        + "; free memory: " + free);
  }

  public static int getKeyIndex(String[] strs, String key) {

    // A linear scan returns the first exact match and gives -1 for an empty array or no match. A
    // null element reached before a match throws NullPointerException.
    for (int i = 0; i < strs.length; i++) {
      String str = strs[i];
      if (str.equals(key)) {
        return i;
      }
    }
    return -1;
  }

  public static void sleep(long time) {
    try {
      // Any Throwable, including InterruptedException, is logged and swallowed, so callers carry
      // on after an interrupted or cut-short sleep.
      Thread.sleep(time);
    } catch (Throwable t) {
      logger.error("Error sleeping: " + t.getMessage(), t);
    }
  }

  public static void waitForData(BufferedReader br, String message)
      {
    try {
      logger.debug(message);
      // Polls every 100 ms with no timeout. An IOException from ready() is rethrown wrapped in a
      // RuntimeException.
      while (!br.ready()) {
        Utils.sleep(100);
      }
    } catch (Throwable t) {
      logger.error("Error while waiting for buffer to have data", t);
      throw new RuntimeException(t);
    }
  }

  public static void waitForData(BufferedReader br, String message, long millis) {
    try {
      // Unlike the two-argument form, this variant uses the caller's poll interval and only logs
      // errors, returning normally.
      while (!br.ready()) {
        Utils.sleep(millis);
      }
    } catch (Throwable t) {
      logger.error("Error while waiting for buffer to have data", t);
    }
  }

  public static String readData(BufferedReader br, int size)
      throws IOException {
    if (size == 0) return "";
    // Blocks until exactly size characters have been read, polling every 100 ms while the reader
    // is not ready.
    char[] buff = new char[size];
    int totalRead = 0;
    while (true) {
      if (br.ready()) {
        // read may return fewer characters than asked for, so the offset advances by charsRead and
        // the loop repeats until the buffer is full.
        int charsRead = br.read(buff, totalRead, size - totalRead);
        totalRead += charsRead;
        if (totalRead == size) break;
      } else {
        Utils.sleep(100);
      }
    }
    return new String(buff);
  }

  public static SplunkEvent createEmptyEvent(String[] metadata) {
    String[] data = new String[metadata.length];
    Arrays.fill(data, "");
    return new SplunkEvent(metadata, data);
  }

  public static String toHex(String s) {
    // Signum 1 reads the bytes as an unsigned big-endian number, and %040x pads the result to at
    // least 40 hex digits. For example, "A" (byte 0x41) gives 38 zeros followed by 41.
    return String.format("%040x", new BigInteger(1, s.getBytes()));
  }

  public static void recordChunk(String recordingFolder,
      SplunkEventChunk chunk) {
    // The file name combines the chunk's lookup code, its event count and the current millisecond.
    File chunkFile = new File(recordingFolder + "/chunk-"
        + chunk.getSparkLookupCode() + "-" + chunk.getNumEvents() + "-"
        + System.currentTimeMillis());
    try {
      // createNewFile returns false when the file already exists, and in that case nothing is
      // written.
      if (!chunkFile.createNewFile()) {
        logger.error("Could not record chunk to file: "
            + chunkFile.getAbsolutePath() + " because could not create new file");
        return;
      }
    } catch (Throwable t) {
      logger.error("Could not create chunk file: " + chunkFile.getAbsolutePath()
          + ": " + t.getMessage(), t);
      return;
    }

    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(chunkFile)));
      // The payload is expanded with decodeAndDecompress so the file holds plain text, written in
      // the platform default charset.
      String data = decodeAndDecompress(chunk.getCompressedData());
      bw.write(data);
      bw.flush();
      logger.debug("Writen chunk file: " + chunkFile.getAbsolutePath() + " to disk");
    } catch (Throwable t) {
      logger.error("Error while writing to chunk file: " + chunkFile.getAbsolutePath()
          + ": " + t.getMessage(), t);
    } finally {
      // Closing in finally releases the file handle whether or not the write failed. Errors on
      // close are only logged.
      if (bw != null) {
        try {
          bw.close();
        } catch (Throwable t) {
          logger.error("Error while closing chunk file writer: " + t.getMessage(), t);
        }
      }
    }
  }

  public static void appendCSVRecord(StringBuilder sb, CSVRecord rec) {
    int size = rec.size();
    for (int i = 0; i < size; i++) {
      String field = rec.get(i);
      // Each field is wrapped in double quotes and fields are joined by commas. For example,
      // fields a and b give "a","b" followed by a newline.
      sb.append("\"" + field + "\"");
      if (i < size - 1) {
        sb.append(",");
      }
    }

    sb.append("\n");
  }

  /**
   * Uses the same quoting as appendCSVRecord but returns a new string with no trailing newline.
   */
  public static String toCSVString(CSVRecord rec) {
    StringBuilder sb = new StringBuilder();
    int size = rec.size();
    for (int i = 0; i < size; i++) {
      String field = rec.get(i);
      sb.append("\"" + field + "\"");
      if (i < size - 1) {
        sb.append(",");
      }
    }

    return sb.toString();
  }

  public static boolean isAlive(Process p) {
    try {
      // exitValue() only succeeds once the process has terminated
      p.exitValue();
      logger.error("Process is not alive");
      return false;
    } catch (IllegalThreadStateException e) {
      return true;
    }
  }

  public static boolean runCommand(String cmd) {
    try {
      // Runtime.exec(String) splits cmd on whitespace and runs it without a shell, so pipes,
      // quoting and redirection are not interpreted.
      Process process = Runtime.getRuntime().exec(cmd);
      process.waitFor();
      // Only exit status 0 counts as success. Any exception, including an interruption during
      // waitFor, yields false.
      return process.exitValue() == 0;
    } catch (Throwable t) {
      logger.error("Failed to run command, exception - ", t);
      return false;
    }
  }

  public static String getLocalHostAddress() {
    try {
      String ipAddr = InetAddress.getLocalHost().getHostAddress();
      logger.debug(String.format("Localhost ip-address: %s", ipAddr));
      return ipAddr;
    } catch (Throwable t) {
      throw new RuntimeException("Could not getLocalHostAddress", t);
    }
  }

  public static String getIpFromEnv(String env, boolean defaultToLocalHost) {
    // env is the name of an environment variable, not a host. A null or blank name is rejected
    // before any lookup.
    if (env == null || env.trim().length() == 0) {
      throw new RuntimeException("Host/IP env var is null or empty.");
    }
    String host = System.getenv(env);
    logger.debug("Host:" + host + " from env: " + env);

    if (host == null || host.trim().length() == 0) {
      // An unset or blank variable falls back to the local address only when defaultToLocalHost is
      // true. Otherwise it is an error.
      if (defaultToLocalHost) {
        return getLocalHostAddress();
      }
      throw new RuntimeException("Host/IP env var: " + env + " is not set.");
    }

    try {
      return InetAddress.getByName(host.trim()).getHostAddress();
    } catch (Throwable t) {
      throw new RuntimeException("Could not get the ip address of the host:" + host, t);
    }
   }

  public static String getIpFromSplunkHostnameEnv() {
    // Unlike the general form with fallback enabled, an unset SPLUNK_HOSTNAME throws instead of
    // using the local host.
    return getIpFromEnv("SPLUNK_HOSTNAME", false);
  }

  public static SearchResult mergeMetaInfo(SearchResult sr,
      SearchResult metaInfo) {

    if (metaInfo == null || metaInfo.isEmpty()) {
      return sr;
    }

    // mf and mv are built in step so each selected field name stays paired with its value by
    // index.
    List<SearchResult.FieldMeta> mf = new ArrayList<SearchResult.FieldMeta>();
    List<Object> mv = new ArrayList<Object>();
    for (int mi = 0; mi < metaInfo.getSize(); mi++) {
      // Only fields whose names start with an underscore are carried over from metaInfo. The rest
      // are dropped.
      if (metaInfo.getFieldNames()[mi].fieldName().startsWith("_")) {
        mf.add(metaInfo.getFieldNames()[mi]);
        mv.add(metaInfo.getFieldValues()[mi]);
      }
    }

    if (mf.isEmpty()) {
      return sr;
    }

    // The selected fields become a new SearchResult, which the shared factory merges with sr.
    return SearchResultFactory.getInstance().merge(sr,
        SearchResultFactory.getInstance().createSearchResult(
            mf.toArray(new SearchResult.FieldMeta[mf.size()]),
            mv.toArray(new Object[mv.size()])));
  }

  public static String[] getNonEmpty(String[] parts) {
    List<String> nonEmptyParts = new ArrayList<String>();
    for (String p : parts) {
      // The order of the remaining parts is kept. A null element throws NullPointerException.
      if (!p.isEmpty()) {
        nonEmptyParts.add(p);
      }
    }

    return nonEmptyParts.toArray(new String[nonEmptyParts.size()]);
  }

  public static Double convertToDouble(String val) {

    if (val == null || val.length() == 0) {
      return null;
    }

    String nonDecimalPattern = "^(\\d+\\.){2}";
    Pattern pattern = Pattern.compile(nonDecimalPattern);
    Matcher matcher = pattern.matcher(val);

    if (matcher.find()) {
      return null;
    }

    boolean pointSeen = false;
    boolean eSeen = false;
    boolean numberSeen = false;

    // The loop copies the longest prefix that looks like a number and stops at the first character
    // that breaks that form, so 12.5kg parses as 12.5.
    StringBuilder builder = new StringBuilder();
    char cur = 0;
    for (int i = 0; i < val.length(); i++) {
      cur = val.charAt(i);
      if ('0' <= cur && cur <= '9') {
        numberSeen = true;
        builder.append(cur);
      } else if (cur == '.') {
        // Only one decimal point is allowed, and none after the exponent marker.
        if (eSeen || pointSeen) {
          break;
        }
        pointSeen = true;
        builder.append(cur);
      } else if (cur == 'e' || cur == 'E') {
        // An exponent marker needs a digit before it and may appear only once.
        if (!numberSeen || eSeen) {
          break;
        }
        eSeen = true;
        builder.append(cur);
      } else if (cur == '-' || cur == '+') {
        // A sign is kept only at the start or right after e/E. For example, 1e-3 keeps its minus,
        // but 5-3 stops at 5.
        if (i == 0 || val.charAt(i - 1) == 'e' || val.charAt(i - 1) == 'E') {
          builder.append(cur);
        } else {
          break;
        }
      } else {
        break;
      }
    }

    // A prefix with no digit, such as -, . or abc, gives null.
    if (!numberSeen) {
      return null;
    }

    cur = builder.charAt(builder.length() - 1);
    // A trailing sign is dropped, so 2e+ becomes 2e.
    if (builder.length() > 1 && (cur == '+' || cur == '-')) {
      builder.deleteCharAt(builder.length() - 1);
    }

    cur = builder.charAt(builder.length() - 1);

    // A dangling exponent marker gets a 0 exponent, so 3e becomes 3e0 = 3.0 and 2e+ becomes 2e0 =
    // 2.0.
    if (cur == 'e' || cur == 'E') {
      builder.append(0);
    }
    return new Double(builder.toString());
  }

  public static void mergeMultiMap(HashMap<String, List<String>> to,
      HashMap<String, List<String>> from) {

    if (from.isEmpty()) return;
    for (Map.Entry<String, List<String>> entry : from.entrySet()) {
      // For a key already in to, from's values are appended to the existing list in order. For a
      // new key, from's own list object is stored in to, so later appends through to also change
      // that list.
      if (to.containsKey(entry.getKey())) {
        List<String> toAdd = to.get(entry.getKey());
        for (int i = 0; i < entry.getValue().size(); i++) {
          toAdd.add(entry.getValue().get(i));
        }
      } else {
        to.put(entry.getKey(), entry.getValue());
      }
    }
  }

  public static boolean isDownloadRemoteLogEnabled(ComputeEngineContext ctx) {
    // The context value is cast and unboxed to boolean. A null value throws NullPointerException
    // and a non-Boolean value throws ClassCastException.
    return (boolean) ctx.get(ComputeEngineConstants.FETCH_REMOTE_SEARCH_LOG.toString());
  }
  
  
  //Returns true if the keys are changed
  public static boolean updateHeaderFields(
      HashSet<SearchResult.FieldMeta> keys, SearchResult sr) {
    
    HashMap<SearchResult.FieldMeta, Object> srdata = sr.getDataMap();
    
    // A result with an empty data map leaves keys untouched and reports no change, even if it
    // declares field names.
    if(srdata.isEmpty())
      return false;
    
    int count = keys.size();
    SearchResult.FieldMeta[] fieldArray = sr.getFieldNames();
    for (int i = 0; i < fieldArray.length; i++) {
      keys.add(fieldArray[i]);
    }
    
    boolean keysChanged = false;
    // Growth in set size shows at least one field name was new. For example, keys {a,b} plus
    // fields b and c gives 3 > 2, so the result is true.
    if(keys.size() > count){
      keysChanged = true;
    }
    
    return keysChanged;
  }
  
  // Replaces the search strings in order; nothing is replaced unless the
  // first one starts the text and the last one ends it.
  public static String replaceEach(String text, String[] searchList,
      String[] replacementList) {

    // Return the text unchanged if there is nothing to do
    if ((text == null) || (text.isEmpty()) || (searchList == null)
        || (searchList.length == 0) || (replacementList == null)
        || (replacementList.length == 0)) {
      return text;
    }

    int searchLength = searchList.length;
    int replacementLength = replacementList.length;

    // make sure lengths are ok, these need to be equal
    if (searchLength != replacementLength) {
      throw new IllegalArgumentException(
          "Search and Replace array " + "lengths don't match: " + searchLength
              + " vs " + replacementLength);
    }

    // keep track of which still have matches
    boolean[] noMoreMatchesForReplIndex = new boolean[searchLength];

    // index on index that the match was found
    int textIndex = -1;
    int replaceIndex = -1;
    int tempIndex = -1;

    // index of replace array that will replace the search string found
    for (int i = 0; i < searchLength; i++) {
      // Null or empty search strings and null replacements are skipped, and the start and end
      // checks below do not apply to skipped positions.
      if (noMoreMatchesForReplIndex[i] || searchList[i] == null
          || searchList[i].isEmpty() || replacementList[i] == null) {
        continue;
      }
      // The last search string is located with lastIndexOf so it can be matched at the end of the
      // text. Every other string uses its first occurrence.
      if (i > 0 && (i == searchLength - 1)) {
        tempIndex = text.lastIndexOf(searchList[i]);
      } else {
        tempIndex = text.indexOf(searchList[i]);
      }

      // The first search string must occur at index 0, otherwise the text is returned unchanged.
      if ((i == 0) && (tempIndex != 0)) {
        return text;
      }

      // The last search string must end exactly at the end of the text. With a single search
      // string both checks apply, so it is replaced only when it equals the whole text.
      if ((i == searchLength - 1) && ((tempIndex == -1)
          || ((tempIndex + searchList[i].length()) < text.length()))) {
        return text;
      }

      // see if we need to keep searching for this
      if (tempIndex == -1) {
        noMoreMatchesForReplIndex[i] = true;
      } else {
        if (textIndex == -1) {
          textIndex = tempIndex;
          replaceIndex = i;
        }
      }
    }

    // no search strings found, we are done
    if (textIndex == -1) {
      return text;
    }

    int start = 0;

    // get a good guess on the size of the result buffer so it doesn't have to
    // double if it goes over a bit
    int increase = 0;

    // count the replacement text elements that are larger than their
    // corresponding text being replaced
    for (int i = 0; i < searchList.length; i++) {
      if (searchList[i] == null || replacementList[i] == null) {
        continue;
      }
      // Extra capacity is estimated from replacements longer than their search strings, assuming
      // three matches each, then capped at a fifth of the text. For example, a 100-character text
      // with one replacement 2 characters longer gets 6 extra, min(6, 20) = 6.
      int greater = replacementList[i].length() - searchList[i].length();
      if (greater > 0) {
        increase += 3 * greater; // assume 3 matches
      }
    }
    // have upper-bound at 20% increase, then let Java take over
    increase = Math.min(increase, text.length() / 5);

    StringBuilder buf = new StringBuilder(text.length() + increase);

    // Each pass copies the text up to the match, appends the replacement and resumes after the
    // match. For example, text [a] with searches [ and ] replaced by ( and ) gives (a).
    while (textIndex != -1) {

      for (int i = start; i < textIndex; i++) {
        buf.append(text.charAt(i));
      }
      buf.append(replacementList[replaceIndex]);

      start = textIndex + searchList[replaceIndex].length();

      // Only search strings after the one just replaced are tried next, so each is replaced at
      // most once and in array order.
      int replacedIndex = replaceIndex + 1;

      textIndex = -1;
      replaceIndex = -1;
      tempIndex = -1;
      // find the next match among the remaining search strings
      for (int i = replacedIndex; i < searchLength; i++) {
        if (noMoreMatchesForReplIndex[i] || searchList[i] == null
            || searchList[i].isEmpty() || replacementList[i] == null) {
          continue;
        }
        if (i > 0 && (i == searchLength - 1)) {
          tempIndex = text.lastIndexOf(searchList[i]);
        } else {
          // Middle search strings are looked for from start, after the last replaced text.
          tempIndex = text.indexOf(searchList[i], start);
        }

        if (tempIndex == -1) {
          noMoreMatchesForReplIndex[i] = true;
        } else {
          if (textIndex == -1) {
            textIndex = tempIndex;
            replaceIndex = i;
            break;
          }
        }
      }

    }
    int textLength = text.length();
    for (int i = start; i < textLength; i++) {
      buf.append(text.charAt(i));
    }
    return buf.toString();
  }
  // Stream helpers: an int is 4 bytes big-endian; a string is its UTF-8 byte count then the bytes.
  public static void write(OutputStream os, int v) throws IOException {
    // DataOutputStream adds no buffering, so the four bytes go straight to os and the wrapper need
    // not be kept or closed.
    new DataOutputStream(os).writeInt(v);
  }

  public static void write(OutputStream os, String s) throws IOException {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    // The prefix is the UTF-8 byte count, not the character count, so readString can size its
    // buffer exactly.
    write(os, b.length);
    os.write(b);
  }

  public static int readInt(InputStream is) throws IOException {
    return new DataInputStream(is).readInt();
  }

  public static String readString(InputStream is) throws IOException {
    // The count must come from write(OutputStream, String). A negative count throws
    // NegativeArraySizeException.
    byte[] b = new byte[readInt(is)];
    // readFully waits for every byte and throws EOFException if the stream ends first.
    new DataInputStream(is).readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }
}
