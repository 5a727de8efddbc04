/*
 * Runs search command trees through a Spark compute engine on a two-thread local context and
 * compares each result with an expected string. rows turns CSV text into SearchResults tagged with
 * a sid, the builders rdin, stats, cmd, sorted and join assemble single-quoted JSON trees, and run
 * parses a tree, builds an engine whose base input dataset holds the rows, executes the batch
 * search and flattens every result row to "field=value" text. start creates the one
 * JavaSparkContext before any test and stop closes it after all of them, so every test shares it.
 * assertFails runs a tree that must throw, searching the cause chain for the expected type and
 * message.
 */
package com.splunk.df.search.compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.splunk.commons.ast.JsonParser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.spark.KryoRegisteredClassHolder;
import com.splunk.df.search.compute.transformers.FieldExtractor.ExtractionHint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each command through SparkComputeEngine.executeBatchSearch on a local Spark context, with the
 * search input as the base input dataset (what RdInTransformer reads) and trees read by JsonParser.
 */
public class ComputeEngineTest {

  /**
   * Shared by every test: set in start, stopped in stop, and put into each engine's context by
   * run.
   */
  static JavaSparkContext jsc;

  // _time,host,bytes,user; an empty cell is an absent field; sid s1
  static final String EVENTS = "_time,host,bytes,user\n100,a,10,u1\n200,b,20,u2\n300,a,30,u1\n400,b,,u3\n500,a,50,u2";
  /**
   * Second input, read with sid s2 by the join and union tests: host a matches EVENTS rows, host c
   * matches none, and host b has no owner.
   */
  static final String OWNERS = "host,owner\na,ann\nc,cid";

  @BeforeClass
  public static void start() {
    // With registrationRequired set, serializing any class that is not registered fails the job,
    // which is why the classes from KryoRegisteredClassHolder are registered below; the driver is
    // bound to the loopback address and the UI is off.
    SparkConf conf = new SparkConf().setMaster("local[2]").setAppName("compute-test")
        .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
        .set("spark.kryo.registrationRequired", "true").set("spark.kryo.referenceTracking", "false")
        .set("spark.ui.enabled", "false").set("spark.driver.host", "127.0.0.1").set("spark.driver.bindAddress", "127.0.0.1");
    conf.registerKryoClasses(KryoRegisteredClassHolder.getClasses(null));
    jsc = new JavaSparkContext(conf);
  }

  @AfterClass
  public static void stop() {
    jsc.stop();
  }

  /**
   * The first line is the header; each later line becomes one result whose fields follow header
   * order, skipping empty cells.
   */
  static List<SearchResult> rows(String sid, String csv) {
    String[] lines = csv.split("\n");
    String[] head = lines[0].split(",");
    List<SearchResult> ret = new ArrayList<SearchResult>();
    for (int i = 1; i < lines.length; i++) {
      // The -1 limit keeps trailing empty strings, so "a,," gives three cells and indexing by
      // header position stays within the array.
      String[] cells = lines[i].split(",", -1);
      List<FieldMeta> f = new ArrayList<FieldMeta>();
      List<Object> v = new ArrayList<Object>();
      for (int c = 0; c < head.length; c++) {
        // An empty cell leaves the field out entirely, which is how B4 ends up with no bytes and
        // is counted as missing by aggregates.
        if (!cells[c].isEmpty()) {
          f.add(FieldMeta.newFieldMeta(head[c]));
          // Only _time is wrapped as a TimeField; every other value becomes a string field even
          // when it looks numeric.
          v.add(head[c].equals("_time") ? new SearchResultFactory.TimeField(cells[c]) : SearchResultFactory.createStringField(cells[c]));
        }
      }
      // The field and value lists grow together, so the two arrays always have the same length.
      SearchResult sr = SearchResultFactory.getInstance().createSearchResult(f.toArray(new FieldMeta[0]), v.toArray());
      sr.setSid(sid);
      ret.add(sr);
    }
    return ret;
  }

  /**
   * A source node that reads the base input rows carrying the given sid.
   */
  static String rdin(String sid) {
    return "{'command':'rdin','sid':'" + sid + "'}";
  }

  /** Runs the tree (single-quoted JSON) on the rows; gives the rows as "f=v f=v" in field order, joined by " | ". */
  static String run(String tree, List<SearchResult> input, ExtractionHint hint, int remoteSearches) {
    // Settings the engine reads; list_maxsize of 3 in splunkConf is what caps the list aggregate
    // in statsDistinctValuesListModeExactperc.
    ComputeEngineContext ctx = new ComputeEngineContext();
    ctx.addContext("java.spark.context", jsc);
    ctx.addContext("numCores", 2);
    ctx.addContext("sid", "t1");
    ctx.addContext("executor.memory.mbs", 1024);
    ctx.addContext("driver.memory.mbs", 1024);
    ctx.addContext("cores.per.executor", 2);
    ctx.addContext("dfc.concurrent.searches", 1);
    ctx.addContext("MAX_REDUCE_PARTITION_SIZE", 500000L);
    ctx.addContext("splunkConf", "{\"limits\":{\"stats\":{\"list_maxsize\":3}}}");
    ctx.addContext("externalSource", "RdinTransformer");
    // This first engine is used only to make the empty datasets from which the base input is
    // built.
    ComputeEngine engine = ComputeEngineFactory.getInstance().newInstance(ComputeEngineConstants.EngineType.SPARK, ctx);
    DistributedDataset base = engine.emptyDataset().resetSearchResults(input, 2).setExtractionHint(hint)
        .setSriDD(engine.emptyDataset());
    // The base input is stored in the context before the second engine is created below, and that
    // second engine is the one that runs the tree.
    ctx.addContext("baseInputDD", new Pair<DistributedDataset, Long>(base, 1000L));
    ctx.addContext("numSplunkIndexers", 1);
    // Join and union tests pass 2 here because their trees read two sids.
    ctx.addContext("numRemoteSearches", remoteSearches);
    engine = ComputeEngineFactory.getInstance().newInstance(ComputeEngineConstants.EngineType.SPARK, ctx);
    // Every single quote becomes a double quote so trees can be written without escapes; any value
    // containing an apostrophe would be changed as well.
    CommandNode root = (CommandNode) new JsonParser(false, false).parse(new JSONObject(tree.replace('\'', '"')));
    StringBuilder sb = new StringBuilder();
    // Rows are read in retrieve order and each row's fields in its linked map order; values are
    // appended with their string form, so a missing value prints as null and a multi-value as
    // "[u1, u2]".
    for (Iterator<SearchResult> it = engine.executeBatchSearch(root).retrieve(); it.hasNext(); ) {
      StringBuilder row = new StringBuilder();
      it.next().getLinkedDataMap().forEach((k, v) -> {
        // Entries with a null key are left out of the row text.
        if (k != null) {
          row.append(row.length() > 0 ? " " : "").append(k).append('=').append(v);
        }
      });
      // Rows are joined with " | ", the same form rs produces, so expected strings can be built
      // from A1..A5.
      sb.append(sb.length() > 0 ? " | " : "").append(row);
    }
    return sb.toString();
  }

  /**
   * Default input: EVENTS under sid s1, not precomputed, one remote search.
   */
  static String run(String tree) {
    return run(tree, rows("s1", EVENTS), ExtractionHint.NOT_PRECOMPUTED, 1);
  }

  /**
   * Passing "" for by gives 'by':[], so stats returns a single row over all of the input.
   */
  static String stats(String aggregates, String by) {
    return "{'command':'stats','aggregates':[" + aggregates + "],'by':[" + by + "],'sources':[" + rdin("s1") + "]}";
  }

  /**
   * An empty args adds no comma, so cmd("noop", "", x) gives {'command':'noop','sources':[x]}.
   */
  static String cmd(String name, String args, String source) {
    return "{'command':'" + name + "'" + (args.isEmpty() ? "" : "," + args) + ",'sources':[" + source + "]}";
  }

  /**
   * Grouped stats output has no fixed order, so it is sorted on the group field before comparison.
   */
  static String sorted(String tree, String by) {
    return run(cmd("sort", "'by':['" + by + "']", tree));
  }

  /**
   * fields is pasted directly before 'jointype', so it must end with a comma, as in
   * "'fields':['host'],", or be empty.
   */
  static String join(String type, String lhs, String rhs, String fields) {
    return "{'command':'join'," + fields + "'jointype':'" + type + "','sources':[" + lhs + "," + rhs + "]}";
  }

  /**
   * If run returns normally, fail throws an AssertionError, which is an Error and so escapes the
   * catch below instead of being checked.
   */
  static void assertFails(String tree, Class<?> cause, String message) {
    try {
      run(tree);
      fail("expected " + cause.getSimpleName());
    } catch (Exception e) {
      Throwable c = e;
      // Walks down the causes until one matches the expected type or the chain ends; the assertion
      // then requires both the type and the message substring.
      while (!cause.isInstance(c) && c.getCause() != null) {
        c = c.getCause();
      }
      assertTrue(e.toString(), cause.isInstance(c) && c.getMessage().contains(message));
    }
  }

  /**
   * The EVENTS rows as run prints them; B4 has no bytes because its cell is empty.
   */
  static final String A1 = "_time=100 host=a bytes=10 user=u1";
  static final String B2 = "_time=200 host=b bytes=20 user=u2";
  static final String A3 = "_time=300 host=a bytes=30 user=u1";
  static final String B4 = "_time=400 host=b user=u3";
  static final String A5 = "_time=500 host=a bytes=50 user=u2";

  static String rs(String... rows) {
    return String.join(" | ", rows);
  }

  /**
   * Worked: count=5 rows but c(bytes)=4 since B4 lacks bytes; sum 10+20+30+50=110, avg 110/4=27.5,
   * sumsq 100+400+900+2500=3900; for host a, 10, 30 and 50 give sum 90, avg 30 and sumsq 3500.
   */
  @Test
  public void statsCountSumAvg() {
    String aggs = "{'function':'count'},{'function':'c','field':'bytes'},{'function':'sum','field':'bytes'},"
        + "{'function':'avg','field':'bytes'},{'function':'mean','field':'bytes','as':'m'},{'function':'sumsq','field':'bytes'}";
    assertEquals("count=5 c(bytes)=4 sum(bytes)=110 avg(bytes)=27.5 m=27.5 sumsq(bytes)=3900", run(stats(aggs, "")));
    assertEquals("host=a count=3 c(bytes)=3 sum(bytes)=90 avg(bytes)=30 m=30 sumsq(bytes)=3500"
        + " | host=b count=2 c(bytes)=1 sum(bytes)=20 avg(bytes)=20 m=20 sumsq(bytes)=400",
        sorted(stats(aggs, "'host'"), "host"));
  }

  /**
   * Worked for host a: values 10, 30 and 50 have mean 30 and squared deviations 400+0+400=800, so
   * var=800/2=400, stdev=20, varp=800/3≈266.67, stdevp≈16.33 and range=50-10=40.
   */
  @Test
  public void statsSpreadAndRange() {
    String aggs = "{'function':'stdev','field':'bytes'},{'function':'var','field':'bytes'},{'function':'stdevp','field':'bytes'},"
        + "{'function':'varp','field':'bytes'},{'function':'range','field':'bytes'},{'function':'min','field':'bytes'},{'function':'max','field':'bytes'}";
    // host b has one bytes value and one row without it (range used to fail on the missing side)
    assertEquals("host=a stdev(bytes)=20 var(bytes)=400 stdevp(bytes)=16.32993161855452 varp(bytes)=266.6666666666667 range(bytes)=40"
        + " min(bytes)=10 max(bytes)=50 | host=b stdev(bytes)=0 var(bytes)=0 stdevp(bytes)=0 varp(bytes)=0 range(bytes)=0 min(bytes)=20 max(bytes)=20",
        sorted(stats(aggs, "'host'"), "host"));
    // Over all rows, bytes 10, 20, 30 and 50 have mean 27.5 and squared deviations summing to 875,
    // so stdev=sqrt(875/3)≈17.08; min and max on user compare as text, giving u1 and u3.
    assertEquals("stdev(bytes)=17.07825127659933 range(bytes)=40 min(user)=u1 max(user)=u3", run(stats(
        "{'function':'stdev','field':'bytes'},{'function':'range','field':'bytes'},{'function':'min','field':'user'},{'function':'max','field':'user'}", "")));
  }

  @Test
  public void statsDistinctValuesListModeExactperc() {
    String aggs = "{'function':'dc','field':'user'},{'function':'distinct_count','field':'host'},{'function':'values','field':'user'},"
        + "{'function':'list','field':'bytes'},{'function':'mode','field':'user'},{'function':'exactperc50','field':'bytes'}";
    // list stops at list_maxsize (3 in the test conf); multi-valued results also give a __mv_ field
    assertEquals("dc(user)=3 distinct_count(host)=2 values(user)=[u1, u2, u3] list(bytes)=[10, 20, 30] mode(user)=u1 exactperc50(bytes)=25"
        + " __mv_values(user)=$u1$;$u2$;$u3$ __mv_list(bytes)=$10$;$20$;$30$", run(stats(aggs, "")));
    // The exact percentiles interpolate at rank p*(n-1): for host a, 0.9*2=1.8 gives 30+0.8*20=46
    // and 0.625*2=1.25 gives 30+0.25*20=35, while over all four values 0.5*3=1.5 gives
    // 20+0.5*10=25.
    assertEquals("host=a dc(user)=2 values(user)=[u1, u2] mode(user)=u1 exactperc90(bytes)=46 __mv_values(user)=$u1$;$u2$"
        + " | host=b dc(user)=2 values(user)=[u2, u3] mode(user)=u2 exactperc90(bytes)=20 __mv_values(user)=$u2$;$u3$",
        sorted(stats("{'function':'dc','field':'user'},{'function':'values','field':'user'},{'function':'mode','field':'user'},"
            + "{'function':'exactperc90','field':'bytes'}", "'host'"), "host"));
    // a fractional percentage is kept
    assertEquals("host=a exactperc62.5(bytes)=35 | host=b exactperc62.5(bytes)=20",
        sorted(stats("{'function':'exactperc62.5','field':'bytes'}", "'host'"), "host"));
  }

  @Test
  public void statsEstimates() {
    // The estimating perc50 gives 30 here, unlike exactperc50's 25 on the same values.
    assertEquals("perc50(bytes)=30 median(bytes)=30 upperperc90(bytes)=50 estdc(user)=3 estdc_error(user)=0", run(stats(
        "{'function':'perc50','field':'bytes'},{'function':'median','field':'bytes'},{'function':'upperperc90','field':'bytes'},"
        + "{'function':'estdc','field':'user'},{'function':'estdc_error','field':'user'}", "")));
    assertEquals("host=a median(bytes)=30 estdc(user)=2 | host=b median(bytes)=20 estdc(user)=2",
        sorted(stats("{'function':'median','field':'bytes'},{'function':'estdc','field':'user'}", "'host'"), "host"));
    // every value of a multi-valued field reaches the sketch; a value that is not a number is skipped by perc
    assertEquals("estdc(user)=3 estdc_error(user)=0 perc50(n)=30", run(stats("{'function':'estdc','field':'user'},"
        + "{'function':'estdc_error','field':'user'},{'function':'perc50','field':'n'}", ""),
        rows("s1", "user,__mv_user,n\na b,$a$;$b$,10\nc,,x\nc,,30"), ExtractionHint.NOT_PRECOMPUTED, 1));
  }

  @Test
  public void statsTimeAndOrder() {
    // earliest and latest follow _time, giving u1 at 100 and u2 at 500; first and last give the
    // first and last bytes values in input order, 10 and 50.
    assertEquals("earliest(user)=u1 latest(user)=u2 first(bytes)=10 last(bytes)=50", run(stats("{'function':'earliest','field':'user'},"
        + "{'function':'latest','field':'user'},{'function':'first','field':'bytes'},{'function':'last','field':'bytes'}", "")));
    assertEquals("host=a earliest(bytes)=10 latest(bytes)=50 | host=b earliest(bytes)=20 latest(bytes)=20",
        sorted(stats("{'function':'earliest','field':'bytes'},{'function':'latest','field':'bytes'}", "'host'"), "host"));
  }

  @Test
  public void statsPrestatsSparkline() {
    // prestats input (hint UNKNOWN, as the base input gives it): global counts and sparkline buckets
    List<SearchResult> in = rows("s1", "host,psrsvd_gc,psrsvd_sl_bytes\na,2,3600;0:1;3600:1\nb,1,3600;7200:1\na,1,3600;3600:2");
    // Worked: host a's global counts 2+1 give count=3, and its one-hour buckets are 1 at 0 and
    // 1+2=3 at 3600, none at 7200; host b has only one at 7200, hence 0,0,1.
    assertEquals("host=a count=3 sparkline(count(bytes),1h)=##__SPARKLINE__##,count,1,3,0"
        + " | host=b count=1 sparkline(count(bytes),1h)=##__SPARKLINE__##,count,0,0,1",
        run(cmd("sort", "'by':['host']", stats("{'function':'count'},{'function':'sparkline','sparklineFunction':'count','field':'bytes','span':'1h'}",
            "'host'")), in, ExtractionHint.UNKNOWN, 1));
  }

  @Test
  public void statsEmptyInputAndMissingValues() {
    // No bytes value exceeds 1000, so stats receives no rows and still returns one row with zeros.
    String none = cmd("where", "'expr':{'compare':'>','lhs':{'field':'bytes'},'rhs':1000}", rdin("s1"));
    assertEquals("count=0 sum(bytes)=0", run(cmd("stats", "'aggregates':[{'function':'count'},{'function':'sum','field':'bytes'}],'by':[]", none)));
    // u3 has no bytes: its row has no max column, and fields can read every row
    assertEquals("user=u1 max(bytes)=30 | user=u2 max(bytes)=50 | user=u3",
        run(cmd("fields", "'fields':['user','max*']", cmd("sort", "'by':['user']", stats("{'function':'max','field':'bytes'}", "'user'")))));
  }

  @Test
  public void eval() {
    // kb is bytes*2; B4 has no bytes, so its kb prints as null.
    assertEquals(rs(A1 + " kb=20 h=A", B2 + " kb=40 h=B", A3 + " kb=60 h=A", B4 + " kb=null h=B", A5 + " kb=100 h=A"),
        run(cmd("eval", "'assignments':[{'field':'kb','expr':{'call':'*','args':[{'field':'bytes'},2]}},"
            + "{'field':'h','expr':{'call':'upper','args':[{'field':'host'}]}}]", rdin("s1"))));
    // an eval right above the search input is computed when another command follows it
    assertEquals(rs(A3 + " kb=60", A5 + " kb=100"), run(cmd("where", "'expr':{'compare':'>','lhs':{'field':'kb'},'rhs':50}",
        cmd("eval", "'assignments':[{'field':'kb','expr':{'call':'*','args':[{'field':'bytes'},2]}}]", rdin("s1")))));
    // assigning an existing field replaces it (one count column, which fields can pick)
    assertEquals("count=6 | count=4", run(cmd("fields", "'fields':['count']", cmd("eval",
        "'assignments':[{'field':'count','expr':{'call':'*','args':[{'field':'count'},2]}}]",
        cmd("sort", "'by':['host']", stats("{'function':'count'}", "'host'"))))));
  }

  @Test
  public void where() {
    // B4 has no bytes and is dropped along with A1 at 10.
    assertEquals(rs(B2, A3, A5), run(cmd("where", "'expr':{'compare':'>','lhs':{'field':'bytes'},'rhs':15}", rdin("s1"))));
  }

  @Test
  public void sort() {
    // A leading minus sorts descending, and count keeps only the first two rows.
    assertEquals(rs(A5, A3), run(cmd("sort", "'by':['-bytes'],'count':2", rdin("s1"))));
    // Ascending host, then descending _time within each host: a gives 500, 300, 100 and b gives
    // 400, 200.
    assertEquals(rs(A5, A3, A1, B4, B2), run(cmd("sort", "'by':['host','-_time']", rdin("s1"))));
    // a head over a sort limits the sort
    assertEquals(rs(A5, A3), run(cmd("head", "'limit':2", cmd("sort", "'by':['-bytes']", rdin("s1")))));
    List<SearchResult> nums = rows("s1", "n\n9\n100\n10");
    assertEquals("n=9 | n=10 | n=100", run(cmd("sort", "'by':['n']", rdin("s1")), nums, ExtractionHint.NOT_PRECOMPUTED, 1));
    assertEquals("n=10 | n=100 | n=9", run(cmd("sort", "'by':['str(n)']", rdin("s1")), nums, ExtractionHint.NOT_PRECOMPUTED, 1));
    List<SearchResult> ips = rows("s1", "n\n10.0.0.10\n9.1.1.1\n10.0.0.9");
    assertEquals("n=9.1.1.1 | n=10.0.0.9 | n=10.0.0.10", run(cmd("sort", "'by':['ip(n)']", rdin("s1")), ips, ExtractionHint.NOT_PRECOMPUTED, 1));
  }

  @Test
  public void head() {
    assertEquals(rs(A1, B2), run(cmd("head", "'limit':2", rdin("s1"))));
    String expr = "'expr':{'compare':'<','lhs':{'field':'_time'},'rhs':300}";
    // The expression stops head at the first row failing _time<300, which is A3; keeplast also
    // keeps that row.
    assertEquals(rs(A1, B2), run(cmd("head", "'limit':10," + expr, rdin("s1"))));
    assertEquals(rs(A1, B2, A3), run(cmd("head", "'limit':10,'keeplast':true," + expr, rdin("s1"))));
    // A limit one above 100000 is refused with a message containing "max head limit".
    assertFails(cmd("head", "'limit':100001", rdin("s1")), RuntimeException.class, "max head limit");
  }

  @Test
  public void tailAndReverse() {
    assertEquals(rs(A5, B4), run(cmd("tail", "'limit':2", rdin("s1"))));
    assertEquals(rs(A5, B4, A3, B2, A1), run(cmd("reverse", "", rdin("s1"))));
  }

  @Test
  public void dedup() {
    // groups keep their latest rows; the result is ordered latest first
    assertEquals(rs(A5, B4), run(cmd("dedup", "'fields':['host']", rdin("s1"))));
    // The limit keeps up to two rows per host instead of one.
    assertEquals(rs(A5, B4, A3, B2), run(cmd("dedup", "'fields':['host'],'limit':2", rdin("s1"))));
    // bytes has four distinct values, so the only thing keepempty adds is B4, which has no bytes;
    // without it B4 is dropped.
    assertEquals(rs(A5, B4, A3, B2, A1), run(cmd("dedup", "'fields':['bytes'],'keepempty':true", rdin("s1"))));
    assertEquals(rs(A5, A3, B2, A1), run(cmd("dedup", "'fields':['bytes']", rdin("s1"))));
    // keepevents keeps the duplicates with the dedup fields emptied, and no counter field
    assertEquals(rs(A5, B4, "bytes=30 host= _time=300 user=u1", "bytes=20 host= _time=200 user=u2", "bytes=10 host= _time=100 user=u1"),
        run(cmd("dedup", "'fields':['host'],'keepevents':true", rdin("s1"))));
    assertEquals(rs(B4, A1), run(cmd("dedup", "'fields':['host'],'sortby':['+bytes']", rdin("s1"))));
  }

  @Test
  public void join() {
    List<SearchResult> in = rows("s1", EVENTS);
    in.addAll(rows("s2", OWNERS));
    String on = "'fields':['host'],";
    // Only host a has an owner, so an inner join keeps A1, A3 and A5; left adds B2 and B4
    // unchanged, and outer or full also add the unmatched s2 row for host c.
    assertEquals(rs(A1 + " owner=ann", A3 + " owner=ann", A5 + " owner=ann"),
        run(join("inner", rdin("s1"), rdin("s2"), on), in, ExtractionHint.NOT_PRECOMPUTED, 2));
    assertEquals(rs(A1 + " owner=ann", A3 + " owner=ann", A5 + " owner=ann", B2, B4),
        run(join("left", rdin("s1"), rdin("s2"), on), in, ExtractionHint.NOT_PRECOMPUTED, 2));
    for (String full : new String[]{"outer", "full"}) {
      assertEquals(rs("host=c owner=cid", A1 + " owner=ann", A3 + " owner=ann", A5 + " owner=ann", B2, B4),
          run(join(full, rdin("s1"), rdin("s2"), on), in, ExtractionHint.NOT_PRECOMPUTED, 2));
    }
    // a right row without a left match keeps the left source's declared fields
    assertEquals(rs("user= host=c owner=cid", A1 + " owner=ann", A3 + " owner=ann", A5 + " owner=ann"),
        run(join("right", rdin("s1").replace("}", ",'fieldProperties':[{'name':'user'}]}"), rdin("s2"), on), in, ExtractionHint.NOT_PRECOMPUTED, 2));
    // fields on both sides leave no empty or repeated slots that fields would trip on
    List<SearchResult> timed = rows("s1", EVENTS);
    // The right side also carries _time, so the field shows up on both sides of the join.
    timed.addAll(rows("s2", "host,owner,_time\na,ann,1"));
    assertEquals("host=a owner=ann | host=a owner=ann | host=a owner=ann",
        run(cmd("fields", "'fields':['host','owner']", join("inner", rdin("s1"), rdin("s2"), on)), timed, ExtractionHint.NOT_PRECOMPUTED, 2));
    // without join fields the shared fields are used, but not the reserved prestats ones
    List<SearchResult> ps = rows("s1", "host,psrsvd_gc,x\na,1,l1");
    ps.addAll(rows("s2", "host,psrsvd_gc,y\na,5,r1"));
    String fp = ",'fieldProperties':[{'name':'host'},{'name':'psrsvd_gc'}]}";
    // host and psrsvd_gc are shared, but only host is joined on; the left side's psrsvd_gc=1 is
    // the one kept.
    assertEquals("host=a psrsvd_gc=1 x=l1 y=r1",
        run(join("inner", rdin("s1").replace("}", fp), rdin("s2").replace("}", fp), ""), ps, ExtractionHint.NOT_PRECOMPUTED, 2));
  }

  @Test
  public void union() {
    List<SearchResult> in = rows("s1", EVENTS);
    in.addAll(rows("s2", OWNERS));
    // Output is the s1 rows followed by the s2 rows.
    assertEquals(rs(A1, B2, A3, B4, A5, "host=a owner=ann", "host=c owner=cid"),
        run("{'command':'union','sources':[" + rdin("s1") + "," + rdin("s2") + "]}", in, ExtractionHint.NOT_PRECOMPUTED, 2));
    // a single streaming source is not lost
    assertEquals(rs(B2, A3, A5), run("{'command':'union','sources':[" + cmd("where", "'expr':{'compare':'>','lhs':{'field':'bytes'},'rhs':15}", rdin("s1")) + "]}"));
  }

  @Test
  public void renameFieldsTable() {
    // The wildcard part of b* is "ytes", which replaces the * in x*, so bytes becomes xytes.
    assertEquals("xytes=10 h=a _time=100 user=u1", run(cmd("head", "'limit':1",
        cmd("rename", "'renames':[{'field':'b*','as':'x*'},{'field':'host','as':'h'}]", rdin("s1")))));
    assertFails(cmd("rename", "'renames':[{'field':'b*','as':'x'}]", rdin("s1")), IllegalArgumentException.class, "Wildcard mismatch");
    assertEquals("host=a bytes=10 | host=b bytes=20", run(cmd("head", "'limit':2", cmd("fields", "'fields':['host','b*']", rdin("s1")))));
    // Removing _* and u* leaves host and bytes.
    assertEquals("host=a bytes=10 | host=b bytes=20", run(cmd("head", "'limit':2", cmd("fields", "'fields':['_*','u*'],'remove':true", rdin("s1")))));
    // table prints a listed field that no row has as null.
    assertEquals("user=u1 host=a nope=null", run(cmd("table", "'fields':['user','host','nope']", cmd("head", "'limit':1", rdin("s1")))));
    // a multi-valued field's twin is renamed with it
    assertEquals("xytes=1 2 __mv_xytes=$1$;$2$", run(cmd("rename", "'renames':[{'field':'b*','as':'x*'}]", rdin("s1")),
        rows("s1", "bytes,__mv_bytes\n1 2,$1$;$2$"), ExtractionHint.NOT_PRECOMPUTED, 1));
    // renaming onto an existing field leaves no empty slot that fields would trip on
    assertEquals("user=a", run(cmd("fields", "'fields':['user']", cmd("head", "'limit':1",
        cmd("rename", "'renames':[{'field':'host','as':'user'}]", rdin("s1"))))));
  }

  /**
   * Drops every reported row and reports an UNKNOWN hint; used only to check that a reporter
   * transform keeps the rows.
   */
  static class QuietReporter implements Reporter {
    public void report(int partitionId, SearchResult sr) { }
    public ExtractionHint fieldExtractionHint() { return ExtractionHint.UNKNOWN; }
  }

  @Test
  public void reporterResultsAndExport() throws Exception {
    // a reporter sees each row and the rows stay in the dataset
    List<SearchResult> got = new ArrayList<SearchResult>();
    new com.splunk.df.search.compute.spark.SparkDistributedDataset(new ComputeEngineContext(), jsc)
        .resetSearchResults(rows("s1", EVENTS), 2).transform(new QuietReporter()).retrieve().forEachRemaining(got::add);
    assertEquals(5, got.size());
    // a row that gained a field equals its copy
    SearchResult r = rows("s1", "a\n1").get(0);
    r.updateField(FieldMeta.newFieldMeta("b"), "2");
    assertEquals(r, SearchResultFactory.getInstance().cloneSearchResult(r));
    // the export header is the first result's fields, without duplicates
    List<SearchResult> out = rows("s1", "a\n1");
    // The second row carries field a twice with the same value.
    out.add(SearchResultFactory.getInstance().createSearchResult(new FieldMeta[]{FieldMeta.newFieldMeta("a"), FieldMeta.newFieldMeta("a")}, new Object[]{"2", "2"}));
    // nanoTime keeps the file name unique; the file is deleted only if the assertion before it
    // passes.
    java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"), "export-" + System.nanoTime() + ".csv");
    new DatasetExport(out.iterator()).exportToFile(f.getPath());
    assertEquals("[a, 1, 2]", java.nio.file.Files.readAllLines(f.toPath()).toString());
    f.delete();
  }

  @Test
  public void noopAndUnknownCommands() {
    // noop passes the input through unchanged.
    assertEquals(rs(A1, B2, A3, B4, A5), run(cmd("noop", "", rdin("s1"))));
    // a command without a transformer runs with the search input, not after a local command
    assertEquals(rs(A1, B2, A3, B4, A5), run(cmd("transaction", "'args':'host'", rdin("s1"))));
    // Over a stats command, the same transaction is refused with a message containing "cannot
    // run".
    assertFails(cmd("transaction", "'args':'host'", stats("{'function':'count'}", "'host'")), UnsupportedOperationException.class, "cannot run");
  }
}
