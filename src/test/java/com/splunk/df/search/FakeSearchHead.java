/*
 * Serves every path under /services/ from an HttpServer on a loopback ephemeral port. Answers come
 * from fields the test sets: version for server/info, ast for search/ast and counts for job
 * results. The server records each posted job's form and counts logouts. Tests set ast and counts
 * before running the code under test, then read jobs and logouts. dataset() wraps a plain row list
 * in a DistributedDataset proxy so the phase code can take rows without a real dataset.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Test search head on loopback: answers the REST calls of the SDK stand-in. Every job is done at
 * once and returns one row with count=c for each c in counts.
 */
class FakeSearchHead implements AutoCloseable {
  final HttpServer server;
  /**
   * Jobs are added on the server's thread and read by the test thread, so the list is
   * synchronized.
   */
  final List<Map<String, String>> jobs = Collections.synchronizedList(new ArrayList<>());
  final String version;
  String ast = "{}";
  int[] counts = {};
  /**
   * Declared volatile so that awaitLogouts, polling on the test thread, sees increments made on
   * the server's thread.
   */
  volatile int logouts;

  FakeSearchHead(String version) throws IOException {
    this.version = version;
    // Port 0 lets the system choose a free port, which port() reads back. A backlog of 0 selects
    // the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/services/", this::handle);
    server.start();
  }

  int port() {
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange ex) throws IOException {
    // Stripping the prefix leaves paths such as search/jobs for the comparisons below.
    String path = ex.getRequestURI().getPath().substring("/services/".length());
    // Every request body is decoded as a URL-encoded form; an empty body gives an empty map.
    Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String out = "{}";
    // Branch order matters: a results path also starts with search/jobs/, so the /results check
    // has to come before the job-status branch.
    if (path.equals("auth/login")) {
      out = "{\"sessionKey\":\"k\"}";
    } else if (path.equals("auth/logout")) {
      logouts++;
    } else if (path.equals("server/info")) {
      out = new JSONObject().put("version", version).toString();
    } else if (path.equals("search/ast")) {
      out = ast;
    } else if (path.equals("search/jobs")) {
      jobs.add(form);
      // The sid echoes the posted id. Without one it is job<N>, where N is the job count including
      // this job.
      out = new JSONObject().put("sid", form.getOrDefault("id", "job" + jobs.size())).toString();
    } else if (path.endsWith("/results")) {
      // Writes one result row per value in counts, each with a single count field.
      StringBuilder x = new StringBuilder("<results>");
      for (int c : counts) {
        x.append("<result><field k=\"count\"><value><text>").append(c).append("</text></value></field></result>");
      }
      out = x.append("</results>").toString();
    } else if (path.startsWith("search/jobs/")) {
      // Any other job path reports a finished, successful job with scan 5, events 4, results 3 and
      // run duration 0.5.
      out = "{\"isReady\":true,\"isDone\":true,\"isFailed\":false,\"scanCount\":5,\"eventCount\":4,\"resultCount\":3,\"runDuration\":0.5}";
    }
    // Logout and any unknown path get status 200 with the body {}.
    byte[] b = out.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(200, b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  private static Map<String, String> form(String body) {
    Map<String, String> m = new HashMap<>();
    for (String kv : body.split("&")) {
      // Splitting stops at the first '=', so values may contain '='. Pieces without an '=' are
      // dropped.
      String[] p = kv.split("=", 2);
      if (p.length == 2) {
        m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
      }
    }
    return m;
  }

  void awaitLogouts(int n) throws InterruptedException {
    // Polls every 10 ms for at most 500 rounds, about 5 seconds, and returns quietly even if fewer
    // than n logouts arrived.
    for (int i = 0; i < 500 && logouts < n; i++) {
      Thread.sleep(10);
    }
  }

  @Override
  public void close() {
    // A delay of 0 stops the server at once, without waiting for exchanges in progress.
    server.stop(0);
  }

  /**
   * In-memory dataset with the calls the federated phases make: resetSearchResults, transform
   * with a Mapper, cacheMem, repartition, count and retrieve.
   */
  static DistributedDataset dataset(List<SearchResult> rows) {
    // transform maps every row eagerly into a new proxy. cacheMem and repartition return the same
    // proxy, so calls can chain. retrieve iterates a copy of the list. Any method not listed
    // throws UnsupportedOperationException naming it.
    return (DistributedDataset) Proxy.newProxyInstance(DistributedDataset.class.getClassLoader(),
        new Class<?>[] {DistributedDataset.class}, (proxy, m, args) -> {
          switch (m.getName()) {
            case "resetSearchResults": return dataset((List<SearchResult>) args[0]);
            case "transform": return dataset(rows.stream().map(((Mapper) args[0])::map).collect(Collectors.toList()));
            case "cacheMem": case "repartition": return proxy;
            case "count": return (long) rows.size();
            case "retrieve": return new ArrayList<>(rows).iterator();
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }
}
