/*
 * Builds a disposable SPLUNK_HOME in a temporary directory with the two log configs, a dispatch
 * directory, a package list and a spark-submit script that only records its arguments. It then
 * runs bin/dfs-master.sh on a free port and waits until dfs.log shows the master started on that
 * port. Tests talk to the master with one request line per socket through open, reply, replies and
 * send, and read submitArgs. close stops the process before deleting the directory.
 */
package com.splunk.df.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: a DFS master started as a user starts it (bin/dfs-master.sh) on a free loopback port,
 * in a temporary SPLUNK_HOME whose SPARK_HOME has a spark-submit that only records its arguments.
 */
class MasterProcess implements AutoCloseable {
  final Path home;
  final int port;
  final Process process;

  MasterProcess() throws Exception {
    home = Files.createTempDirectory("dfs-home");
    // etc/ and bin/dfs-master.sh are resolved against the working directory, so the tests must run
    // from the project root.
    for (String cfg : new String[] {"log-dfs.cfg", "log-dfs-search.cfg"}) {
      Files.createDirectories(home.resolve("etc"));
      Files.copy(Paths.get("etc", cfg), home.resolve("etc").resolve(cfg));
    }
    Files.createDirectories(home.resolve("var/run/splunk/dispatch"));
    Files.createDirectories(home.resolve("bin/jars"));
    // Creates an empty jar at the one path that dfs_packages.list names.
    Files.createFile(home.resolve("bin/jars/dfs-0.0.1.jar"));
    Files.write(home.resolve("bin/jars/dfs_packages.list"), List.of("bin/jars/dfs-0.0.1.jar"));
    Path submit = Files.createDirectories(home.resolve("spark/bin")).resolve("spark-submit");
    // printf '%s\n' writes each argument on its own line, and >> keeps lines from earlier calls.
    // submitArgs therefore returns every call's arguments in call order.
    Files.write(submit, List.of("#!/bin/sh", "printf '%s\\n' \"$@\" >> \"$SPARK_HOME/submit.args\""));
    submit.toFile().setExecutable(true);
    // The port comes from binding port 0 and releasing it. The master is then started with that
    // port as its argument.
    port = freePort();
    process = start(String.valueOf(port));
    // Waits up to 30 s, polling every 50 ms, for the startup line naming this port. It stops early
    // if the process exits and puts the log so far in the exception.
    long end = System.currentTimeMillis() + 30000;
    while (!log().contains("Started DFS master on: localhost/127.0.0.1:" + port)) {
      if (!process.isAlive() || System.currentTimeMillis() > end) {
        throw new IllegalStateException("master did not start: " + log());
      }
      Thread.sleep(50);
    }
  }

  /**
   * Tests can call this again with other arguments in the same home. Each call truncates
   * master.out and master.err, because redirecting to a File overwrites it.
   */
  Process start(String... args) throws IOException {
    String[] cmd = Stream.concat(Stream.of("bin/dfs-master.sh"), Stream.of(args)).toArray(String[]::new);
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(home.resolve("master.out").toFile())
        .redirectError(home.resolve("master.err").toFile());
    Map<String, String> env = pb.environment();
    // Removed so that a value set in the test JVM's own environment is not passed on to the
    // master.
    env.remove("DFS_SEARCH_LOG_CONFIG_ENABLED");
    env.put("SPLUNK_HOME", home.toString());
    env.put("SPARK_HOME", home.resolve("spark").toString());
    // The master runs with the test JVM's own classpath.
    env.put("DFS_CLASSPATH", System.getProperty("java.class.path"));
    return pb.start();
  }

  static int freePort() throws IOException {
    // Binding port 0 gets a free port from the system, and the socket is closed again when this
    // returns.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  String log() throws IOException {
    Path log = home.resolve("var/log/splunk/dfs.log");
    // Returns an empty string until the master has created the log.
    return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
  }

  /** Lines spark-submit was called with so far. */
  List<String> submitArgs() throws IOException {
    Path args = home.resolve("spark/submit.args");
    // Returns an empty list until spark-submit has run at least once.
    return Files.exists(args) ? Files.readAllLines(args) : List.of();
  }

  /** Opens a connection and sends one request line. */
  Socket open(String line) throws IOException {
    Socket s = new Socket("127.0.0.1", port);
    // The flush sends the line at once. The socket is left open so the reply can be read on it.
    Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
    w.write(line + "\n");
    w.flush();
    return s;
  }

  /** The reply line, up to a newline or the end of the stream; null if none comes in time. */
  static String reply(Socket s, int timeoutMs) throws IOException {
    List<String> lines = replies(s, 1, timeoutMs);
    return lines.isEmpty() ? null : lines.get(0);
  }

  /** The reply lines that come, each within timeoutMs, up to max of them or the end of the stream. */
  static List<String> replies(Socket s, int max, int timeoutMs) throws IOException {
    // The timeout applies to each blocking read, so collecting max lines can take up to about max
    // times timeoutMs.
    s.setSoTimeout(timeoutMs);
    // A new reader is made on every call, so any bytes it buffered beyond the lines returned are
    // not seen by a later call on the same socket.
    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    List<String> lines = new ArrayList<>();
    try {
      // Stops at max lines or at the end of the stream. A timeout ends it through the catch below,
      // keeping the lines read so far.
      for (String line; lines.size() < max && (line = r.readLine()) != null; ) {
        lines.add(line);
      }
    } catch (SocketTimeoutException e) {
      // no more in time
    }
    return lines;
  }

  String send(String line, int timeoutMs) throws IOException {
    // One request per connection: the socket closes after the first reply line or the timeout.
    try (Socket s = open(line)) {
      return reply(s, timeoutMs);
    }
  }

  @Override
  public void close() throws Exception {
    // Asks the process to stop and kills it if it has not exited within 20 s. The home is deleted
    // only after the process is gone.
    process.destroy();
    if (!process.waitFor(20, TimeUnit.SECONDS)) {
      process.destroyForcibly().waitFor();
    }
    delete(home);
  }

  static void delete(Path dir) throws IOException {
    try (Stream<Path> files = Files.walk(dir)) {
      // Reverse order deletes children before their directories, so each directory is empty when
      // its turn comes. A failed File.delete is ignored.
      files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }
}
