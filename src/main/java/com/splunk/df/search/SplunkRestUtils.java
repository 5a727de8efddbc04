/*
 * Runs a search on a Splunk search head through the Splunk Java SDK and streams its results as
 * SearchResult objects. Every public overload ends in the seven-argument
 * getSplunkSearchResultIterator. That method connects over TLSv1.2, creates a search job, polls
 * until the job is ready, reads the server's chunk size, and returns the search id paired with a
 * lazy SplunkResultIterator. The iterator pages through the job's results by offset, polling while
 * the job is still running. It turns each event into a SearchResult through toSearchResult, merged
 * with the caller's metaInfo. The static block configures log4j once, at class load, before any
 * logger call.
 */
package com.splunk.df.search;

import com.splunk.CollectionArgs;
import com.splunk.Entity;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobCollection;
import com.splunk.ResultsReaderXml;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.splunk.ServiceArgs;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Implementing ComputeEngineConstants is what lets SPLUNK_SEARCH_HEAD and SPL be used unqualified
 * below.
 */
public class SplunkRestUtils implements ComputeEngineConstants {

  static Logger logger = null;
  static{
      String sparkHome = System.getenv("SPARK_HOME");
      PropertyConfigurator.configure(sparkHome + "/conf/log4j.properties");
      logger = Logger.getLogger(SplunkRestUtils.class);
  }
  
    /**
     * Lazy iterator over a job's results: it holds one chunk of at most chunkSize events and
     * fetches the next chunk from the server only when the current one runs out.
     */
    private static class SplunkResultIterator implements Iterator<SearchResult> {

        private int eventsOffset;
        private Job job;
        Iterator<Event> currentChunk;
        CollectionArgs collectArgs;
        private long numRecs;
        private String sid;
        private SearchResult metaInfo;
        private ResultsReaderXml currentReader;

        /**
         * The first chunk is fetched here at offset 0, so the constructor already performs a
         * request against the job.
         */
        SplunkResultIterator(Job job, int chunkSize, long numRecs, SearchResult metaInfo) {
            this.numRecs = numRecs;
            this.job = job;
            this.sid = job.getSid();
            this.eventsOffset = 0;
            this.collectArgs = new CollectionArgs();
            this.collectArgs.setCount(chunkSize);
            currentChunk = getNextChunk(job, collectArgs);
            this.metaInfo = metaInfo;
        }

        public boolean hasNext() {
            // The offset counts every result handed out by next(), so reading stops once numRecs
            // results have been returned; with numRecs 10 hasNext() turns false after the tenth.
            if (eventsOffset >= numRecs) {
                logger.info(String.format("Stopping reading search results since num recs: %d is reached: %d", numRecs, eventsOffset));
                closeCurrentReader();
                return false;
            }
            if (currentChunk.hasNext()) {
                return true;
            }

            long waitMillis = 100L;
            boolean jobFinished = false;
            // Each pass re-requests results from the current offset; with chunkSize 500, after 500
            // next() calls the request asks for results 500 to 999.
            while (true) {
                collectArgs.setOffset(eventsOffset);
                currentChunk = getNextChunk(job, collectArgs);
                if (currentChunk.hasNext()) {
                    return true;
                }

                if (jobFinished) {
                    logger.info("Job is finished, tried to fetch another chunk but did not get any results");
                    closeCurrentReader();
                    break;
                }

                // The continue skips the sleep, so one more fetch is tried right after the job
                // reports done, picking up results written just before completion; only an empty
                // fetch after that ends the iteration.
                if (job.isDone()) {
                    jobFinished = true;
                    logger.info("Job is finished, will keep reading the chunks till the end");
                    continue;
                }

                // An interrupt stops the reading: the interrupt status is kept and the wait fails.
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    closeCurrentReader();
                    throw new RuntimeException(String.format("Interrupted while waiting for search results: sid: %s", sid), e);
                }
            }
            // Reached only through the break, when a finished job yields an empty chunk.
            return false;
        }

        /**
         * next() does not call hasNext() itself; it reads from currentChunk directly, so callers
         * must call hasNext() first so that a chunk with items is loaded.
         */
        public SearchResult next() {
            // Counting before the read keeps eventsOffset equal to the number of results returned,
            // which is both the next server offset and the value compared with numRecs.
            eventsOffset++;
            return toSearchResult(currentChunk.next(), metaInfo);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        private Iterator<Event> getNextChunk(Job job, CollectionArgs collectArgs) {

            // The reader of the previous chunk, read to its end by now, is closed with its stream
            // before the next chunk is fetched.
            closeCurrentReader();
            try {
                currentReader = new ResultsReaderXml(job.getResults(collectArgs));
                return currentReader.iterator();
            } catch (IOException e) {
                // Wrapped unchecked because Iterator methods cannot throw IOException.
                throw new RuntimeException(String.format("Error while reading from splunk rest endpoint: sid: %s", sid), e);
            }
        }

        private void closeCurrentReader() {
            if (currentReader == null) {
                return;
            }
            try {
                currentReader.close();
            } catch (IOException e) {
                throw new RuntimeException(String.format("Error while closing splunk rest results: sid: %s", sid), e);
            }
        }
    }

    /**
     * Copies every key and value of the event into a map and into two parallel arrays in the same
     * keySet order; values stay strings, and an event with no keys gives empty arrays.
     */
    private static SearchResult toSearchResult(Event event, SearchResult metaInfo) {
        int size = event.size();
        SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(size+1, 1.0f);
        SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[size];
        Object[] values = new Object[size];
        Set keys = event.keySet();
        Iterator<String> ki = keys.iterator();
        int i=0;
        while(ki.hasNext()){
            String key = ki.next();
            String value = event.get(key);
            fields[i] = SearchResult.FieldMeta.newFieldMeta(key);
            values[i] = value;
            data.put(fields[i], value);
            i++;
        }

        SearchResult nextResult = SearchResultFactory.getInstance().createSearchResult(data, fields, values);
        nextResult = Utils.mergeMetaInfo(nextResult, metaInfo);
        return nextResult;
    }

    /**
     * Returns a Pair of two nulls when metaInfo is empty or names no search head, so callers must
     * null-check before iterating. Credentials come from the endpoint, but the query comes from
     * metaInfo's SPL field.
     */
    public static Pair<String, Iterator<SearchResult>> getSplunkSearchResultIterator(SearchResult metaInfo, long numRecs) {
      
      if(metaInfo.isEmpty()) {
        return new Pair(null, null);
      }
      
      logger.debug(String.format("metaInfo = %s, numRecs = %d", metaInfo.toString(), numRecs));
      
      SplunkSearchEndpoint sh = (SplunkSearchEndpoint)(metaInfo.getFieldValue(SPLUNK_SEARCH_HEAD));
      
      if(sh==null) {
        return new Pair(null, null);
      }
      
      String spl = (String)(metaInfo.getFieldValue(SPL));
      
        String host = sh.getHost();
        int port = sh.getPort();
        String usr = sh.getUser();
        String passwd = sh.getPassword();

        return getSplunkSearchResultIterator(host, port, usr, passwd, spl, numRecs, metaInfo);
    }
  
	/**
	 * Same search without metaInfo: null is passed through to each result's merge.
	 */
	public static Pair<String, Iterator<SearchResult>> getSplunkSearchResultIterator(String host, int port, String user, String password, String spl, long numRecs) {
	  
	  return getSplunkSearchResultIterator(host, port, user, password, spl, numRecs, null);
	}
  
	/**
	 * Unlike the metaInfo overload, this one uses the endpoint's own SPL.
	 */
	public static Pair<String, Iterator<SearchResult>> getSplunkSearchResultIterator(SplunkSearchEndpoint ssh, long numRecs) {
	  	
	  return getSplunkSearchResultIterator(ssh.getHost(), ssh.getPort(), ssh.getUser(), ssh.getPassword(), ssh.getSPL(), numRecs);
	}
  	
	 
    public static Pair<String, Iterator<SearchResult>> getSplunkSearchResultIterator(String host, int port, String user, String password, String spl, long numRecs, SearchResult metaInfo) {
    	logger.info("Host ->"+host + " port-->"+port + " user-->"+user+ " spl==>"+spl);
        ServiceArgs loginArgs = new ServiceArgs();
        loginArgs.setUsername(user);
        loginArgs.setPassword(password);
        loginArgs.setHost(host);
        loginArgs.setPort(port);
        loginArgs.setSSLSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
        Service service = Service.connect(loginArgs);
        
        JobCollection jobs = service.getJobs();
         
        JobArgs jobArgs = new JobArgs();
        jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
        // Integer.MAX_VALUE keeps the job from capping how many results it keeps, so numRecs alone
        // bounds the reading.
        jobArgs.setMaximumCount(Integer.MAX_VALUE);
        // Zero turns off auto-cancel, so the job survives long gaps while a consumer reads slowly.
        jobArgs.setAutoCancel(0);
        Job job  = jobs.create(spl, jobArgs);
        String sid = job.getSid();
        logger.info(String.format("Running search on splunk search head: %s:%d, spl: %s, sid: %s", host, port, spl, sid));
        
        // The flag tells the catch block that the throwable is the job failure; any other
        // throwable, including an interrupted sleep, is swallowed and polling goes on.
        final boolean[] abort = new boolean[1]; 
        long start = System.currentTimeMillis();
        while(!job.isReady()){
            try{
                if(job.isFailed()){
                    abort[0] = true;
                    throw new RuntimeException(String.format("Search job failed for sid: %s", sid));
                }
                Thread.sleep(10L);
            }catch(Throwable t){
                if(abort[0]){
                    throw new RuntimeException(String.format("Aborting search since search failed: %s", sid));
                }
            }
            // Measured from before the loop, so a job still not ready after 60000 ms, say at 60010
            // ms, ends with an exception.
            long elapsed = (System.currentTimeMillis()-start);
            if(elapsed>60*1000L){
                throw new RuntimeException(String.format("Search job did not report as ready within timeout limits: sid: %s, elapsed: %d millis", sid, elapsed));
            }
         }

        logger.info(String.format("Splunk search: %s, ready to return results", sid));

        // The chunk size follows the server's restapi maxresultrows limit
        Entity restApi = service.getConfs().get("limits").get("restapi");
        // The setting arrives as a string and is parsed here; using it as the page size keeps each
        // results request within the server's row limit.
        int chunkSize = Integer.parseInt((String)(restApi.get("maxresultrows")));

        Iterator<SearchResult> srs = new SplunkResultIterator(job, chunkSize, numRecs, metaInfo);
        // The sid goes back with the iterator so the caller can identify the job the results come
        // from.
        return new Pair(sid, srs);
    }
  
  /**
   * Sample run: with numRecs Long.MAX_VALUE the offset check never stops reading, so the loop ends
   * only when the finished job returns an empty chunk.
   */
  public static void main(String[] args) {

    String host = setting("splunk.rest.host", "203.0.113.10");
    int port = Integer.parseInt(setting("splunk.rest.port", "36584"));
    String user = setting("splunk.rest.user", "demo_user");
    String password = setting("splunk.rest.password", "<password>");
    String spl = "search index=airlinedata| stats count by ArrDelay";
    
    Pair<String, Iterator<SearchResult>> myresult = getSplunkSearchResultIterator(host, port, user, password, spl, Long.MAX_VALUE, null);
    Iterator<SearchResult> srItr = myresult.second();
    while(srItr.hasNext()) {
      SearchResult sr = srItr.next();
      logger.debug("SR --> " + sr.toString());
    }
  }

  // A system property, else the environment variable of the same name in upper case with "_".
  private static String setting(String name, String dflt) {
    // For "splunk.rest.port" the environment name is SPLUNK_REST_PORT; the system property wins
    // over it, and the default applies only when neither is set.
    return System.getProperty(name, System.getenv().getOrDefault(name.toUpperCase().replace('.', '_'), dflt));
  }
}
