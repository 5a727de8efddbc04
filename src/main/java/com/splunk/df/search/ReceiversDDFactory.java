/*
 * Starts network receivers inside a distributed dataset and reports the host and port pairs where
 * they listen. createReceiversDD builds numCores × boost placeholder records that carry the start
 * port and loads them into the root dataset. It raises the partition count to numPars if that is
 * higher, then cuts each partition down to one record. getReceiversDD then maps each remaining
 * record to whatever NIOSearchResultsReceiverManager returns for it, and getHostPorts reads the
 * distinct host and port pairs back on the driver. Tuning values come from environment variables,
 * read on the driver and carried to the workers in the mapper's params map.
 */
package com.splunk.df.search;

import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.security.SSLConfig;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds only static helpers; it implements the two constants interfaces so that names such as
 * DFS_PORT and DFC_RECEIVER_HOST can be used unqualified.
 */
public class ReceiversDDFactory  implements DFSSearchConstants, ComputeEngineConstants {
	static final Logger logger = Logger.getLogger(ReceiversDDFactory.class);
	
	/**
	 * Returns the receiver dataset together with the distinct host ports of its records. For
	 * example, numCores=8 with a boost of 2 gives 16 placeholders, and numPars=32 repartitions
	 * them to 32 partitions; after trimming, each partition holds one record, so 32 receivers are
	 * requested. With numPars=10, fewer than 16, no repartition happens and the partition count
	 * stays whatever resetSearchResults produced.
	 */
	public static Pair<DistributedDataset, List<HostPort>> createReceiversDD(DistributedDataset root, final int startPort, final int portCount, int numPars, 
			final int keyStoreProviderPort, final String host, int numCores, final boolean isFSHExecution, final int numCoresPerExecutor) {
		// Start time used only by the timing figure in the final log line.
		long start = System.currentTimeMillis();
		List<SearchResult> placeholders = getReceiverPlaceholders(startPort, numPars, numCores);
		DistributedDataset placeholdersdd = root.resetSearchResults(placeholders, placeholders.size());
		
		// Only ever raises the partition count; when numPars is at most the placeholder count, the
		// layout from resetSearchResults is kept.
		if(numPars > placeholders.size()) {
			placeholdersdd = placeholdersdd.repartition(numPars);
		  logger.info(String.format("repartitioning the placeholders dd: %d to the required partitions: %d", placeholders.size(), numPars));
		}
		
		//we now need to create the receivers at random/arbitrary locations

    placeholdersdd = placeholdersdd.transform(new MapPartitioner() {
			private static final long serialVersionUID = 1L;
			public boolean repartition() {
			  return false;
			}
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
	      return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
	    }		
			// Keeps the first record of the partition and drops the rest, so each partition yields
			// exactly one record and later gets one receiver.
			@Override
			public Iterator<SearchResult> mapPartitions(int parid,
					Iterator<SearchResult> srs) {
			  ArrayList<SearchResult> ret = new ArrayList<SearchResult>(1);
			  int counter = 0;
			  while(srs.hasNext()) {
			    SearchResult sr = srs.next();
			    //first one is returned and the rest are rejected
			    if(counter == 0) {
			      ret.add(sr);
			    }
			    counter++;
			  }
			  
			  // An empty partition, which can happen after repartitioning, gets a fresh record
			  // carrying the start port so that it still produces a receiver.
			  if(ret.isEmpty()){
			    //if there are no place holders at this location
          SearchResult portSr = SearchResultFactory.getInstance().createSearchResult(DFS_PORT, startPort);
          ret.add(portSr);
			  }
        return ret.iterator();
			}
    });
		// The TLS protocol is read from the SSLConfig singleton here on the driver and captured by
		// the mapper, rather than being looked up per record.
		DistributedDataset receiversdd = getReceiversDD(placeholdersdd, startPort, portCount, keyStoreProviderPort, host, SSLConfig.getInstance().getTlsProtocol(), isFSHExecution, numCoresPerExecutor);

    // The disk cache is applied before both the debug count and getHostPorts read receiversdd.
    receiversdd = receiversdd.cacheDisk();
		
		// The count is an extra pass over the dataset, so it runs only when debug logging is on.
		if(logger.isDebugEnabled()) {
			long numReceivers = receiversdd.count();
			logger.debug(String.format("Number of rdin receivers: %d, number of partitions: %d", numReceivers, receiversdd.partitions()));
		}
		
		List<HostPort> hostPorts = getHostPorts(receiversdd);
		logger.info(String.format("Time taken to read the host ports {%s}, is %d millis; total host ports: %d", hostPorts.toString(), (System.currentTimeMillis() - start), hostPorts.size()));
		return new Pair<DistributedDataset, List<HostPort>>(receiversdd, hostPorts);
	}


	/**
	 * Collapses the dataset to a single partition, retrieves every record and skips empty ones.
	 * Duplicate host ports, as judged by HostPort equality, are merged through the HashSet, so the
	 * returned list has no set order. Any failure, including a missing field, is logged and
	 * rethrown as a RuntimeException.
	 */
	private static List<HostPort> getHostPorts(DistributedDataset receiversdd) {
		try{
			
			receiversdd = receiversdd.repartition(1);
			
			Iterator<SearchResult> srs = receiversdd.retrieve();
			HashSet<HostPort> hostPorts = new HashSet<HostPort>();
			
			while(srs.hasNext()) {
				SearchResult sr = srs.next();
				if(sr.isEmpty()) continue;
				
				// Each non-empty receiver record must carry both the host and port fields; the
				// port is parsed from the field's string form.
				String host = sr.getDataMap().get(DFC_RECEIVER_HOST).toString();
				int port = Integer.valueOf(sr.getDataMap().get(DFC_RECEIVER_PORT).toString());
				
				HostPort hp  = new HostPort(host, port);
				
				hostPorts.add(hp);
			}
			
			return new ArrayList<HostPort>(hostPorts);
		}catch(Throwable t) {
			logger.error(String.format("Error creating receivers for rdins: %s", t.getMessage()), t);
			throw new RuntimeException(String.format("error creating receivers for rdin: %s", t.getMessage()), t);
		}
	}

  /**
   * Uses PLACEHOLDERS_CORE_BOOST by default; an environment variable of the same name overrides
   * it. A value that does not parse as an int only logs a warning, and the default stays in force.
   */
  private static int getPlaceholdersCoreBoost() {
	 final int defaultBoost = PLACEHOLDERS_CORE_BOOST;
   int boost = defaultBoost;
   String boostStr = System.getenv("PLACEHOLDERS_CORE_BOOST");
    if(boostStr != null) {
      try {
        boost = Integer.parseInt(boostStr);
        logger.info(String.format("receiver placeholders core boost set to: %d based on envvar, will determine the partition count if > num pars", boost));  
      }catch(Throwable t) {
        logger.warn(String.format("%s not set properly, should be int, but is: %s", "PLACEHOLDERS_CORE_BOOST", boostStr));
      }
    } 
    logger.info(String.format("receiver placeholders core boost set to: %d", boost));
    return boost;
  }
	
	/**
	 * Creates numCores × boost identical records, each holding the given port under DFS_PORT;
	 * numPars is only logged here. A product of zero gives an empty list, and the empty-partition
	 * branch in createReceiversDD then supplies the records.
	 */
	private static List<SearchResult> getReceiverPlaceholders(int port, int numPars, int numCores) {
	  final int boost = getPlaceholdersCoreBoost();
    
    int numHolders = numCores * boost;
    List<SearchResult> placeholders = new ArrayList<SearchResult>(numHolders);
    for(int i=0; i < numHolders; i++) {
      SearchResult portSr = SearchResultFactory.getInstance().createSearchResult(DFS_PORT, port);
      placeholders.add(portSr);
    }
    logger.info(String.format("number of placeholders created: %d, number of partitons: %d", placeholders.size(), numPars));
    return placeholders;
	}
	
	
	
	/**
	 * Same override pattern: defaults to NUM_CHUNKS_PER_CONNECTION_12G, and the
	 * NUM_CHUNKS_PER_CONN_12G_EXEC environment variable replaces it only if it parses as an int.
	 */
	private static int getNumChunksPerConn12gExecutor() {
	  final int defaultNumChunks = NUM_CHUNKS_PER_CONNECTION_12G; //use three chunks simultaneously per connection
    int numChunks = defaultNumChunks;
    String numChunksStr = System.getenv("NUM_CHUNKS_PER_CONN_12G_EXEC");
    if(numChunksStr != null) {
      try {
        numChunks = Integer.parseInt(numChunksStr);
        logger.info(String.format("number of simultaneously processed remote connection chunks for 12g dfs worker set through envvar: %d", numChunks));  
      }catch(Throwable t) {
        logger.warn(String.format("%s envvar not set properly, it should be an int, but the value is: %s", "NUM_CHUNKS_PER_CONN_12G_EXEC", numChunksStr));
      }
    } 
    logger.info(String.format("number of rdin chunks per remote connections processed simultaneously: %d", numChunks));
    return numChunks;
  }

  /**
   * Defaults to MAX_NUM_CHUNKS_PER_CONN, with an environment variable of the same name as
   * override; unlike the other getters it logs nothing when the default is kept.
   */
  private static int getMaxNumChunksPerConn() {
    final int defaultMaxChunks = MAX_NUM_CHUNKS_PER_CONN; //process at most 3 chunks simultaneously from a connection
    int maxChunks = defaultMaxChunks;
    String maxChunksStr = System.getenv("MAX_NUM_CHUNKS_PER_CONN");
    if(maxChunksStr != null) {
      try {
        maxChunks = Integer.parseInt(maxChunksStr);
        logger.info(String.format("max chunks per remote connections set to: %d through envar", maxChunks));  
      }catch(Throwable t) {
        logger.warn(String.format("%s envvar not set properly, needs to be an int - but the value is: %s", "MAX_NUM_CHUNKS_PER_CONN", maxChunksStr));
      }
    } 
    return maxChunks;
  }

  /**
   * Defaults to SEARCH_RESULT_QUEUE_SIZE_12G; the SEARCH_RESULT_QUEUE_SIZE_12G_EXEC environment
   * variable overrides it if it parses as an int.
   */
  private static int getSearchResultQSize12gExecutor() {
    final int defaultQSize = SEARCH_RESULT_QUEUE_SIZE_12G;
    int qSize = defaultQSize;
    String qSizeStr = System.getenv("SEARCH_RESULT_QUEUE_SIZE_12G_EXEC");
    if(qSizeStr != null) {
      try {
        qSize = Integer.parseInt(qSizeStr);
        logger.info(String.format("rdin search result queue size for 12g worker set through envvar: %d", qSize));  
      }catch(Throwable t) {
        logger.warn(String.format("%s envvar not set properly, should be an int but is set to: %s", "SEARCH_RESULT_QUEUE_SIZE_12G_EXEC", qSizeStr));
      }
    } 
    logger.info(String.format("rdin search result queue size set to: %d", qSize));
    return qSize;
  }
	
  /**
   * Defaults to DFS_CORE_BOOST_FOR_CHUNK_PARSING, with an environment variable of the same name as
   * override; an unparsable value keeps the default.
   */
  private static int getCoreBoostForChunkParsing() {
    final int defaultCoreBoost = DFS_CORE_BOOST_FOR_CHUNK_PARSING;
    int coreBoost = defaultCoreBoost;
    String coreBoostStr = System.getenv("DFS_CORE_BOOST_FOR_CHUNK_PARSING");
    if(coreBoostStr != null) {
      try {
        coreBoost = Integer.parseInt(coreBoostStr);
        logger.info(String.format("core boost to increase chunk parsing speed on the dfs workers but would also lead to increased gc pressures: %d", coreBoost));  
      }catch(Throwable t) {
        logger.warn(String.format("%s envvar incorrectly set, it needs to be an int but the value is: %s", "DFS_CORE_BOOST_FOR_CHUNK_PARSING", coreBoostStr));
      }
    } 
    logger.info(String.format("core boost set to: %d, which increases the size of the thread pool to proces the rdin chunks from remote connections", coreBoost));
    return coreBoost;
  }

  /**
   * Defaults to MAX_SEARCH_RESULT_QUEUE_SIZE, with an environment variable of the same name as
   * override; it logs only when the override succeeds or fails to parse.
   */
  private static int getMaxSearchQueueSize() {
    final int defaultMaxSize = MAX_SEARCH_RESULT_QUEUE_SIZE;
    int maxSize = defaultMaxSize;
    String maxSizeStr = System.getenv("MAX_SEARCH_RESULT_QUEUE_SIZE");
    if(maxSizeStr != null) {
      try {
        maxSize = Integer.parseInt(maxSizeStr);
        logger.info(String.format("max size of search results queue on the dfs workers set to: %d through envvar", maxSize));  
      }catch(Throwable t) {
        logger.warn(String.format("%s envvar not set properly, it needs to be an int but set to: %s", "MAX_SEARCH_RESULT_QUEUE_SIZE", maxSizeStr));
      }
    } 
    return maxSize;
  }
 

	
	private static DistributedDataset getReceiversDD(
			DistributedDataset placeholdersdd, 
			final int receiverPort, 
			final int receiverPortCount,
			final int keyStoreProviderPort, 
			final String keyStoreHost, 
			final String tlsProtocol, 
			final boolean isFSHExecution,
			final int numCoresPerExecutor) {

	  // All five tuning values are resolved once on the driver, so workers get the driver's
	  // environment settings through params rather than reading their own.
	  int numChunksPerConn12gExec = getNumChunksPerConn12gExecutor();
	  int maxNumChunks = getMaxNumChunksPerConn();
	  int searchResultQSize12gExec = getSearchResultQSize12gExecutor();
	  int maxSrQSize = getMaxSearchQueueSize();
	  int coreBoost = getCoreBoostForChunkParsing();
	  
	  // The keys repeat the environment variable names; the map is captured by the anonymous
	  // Mapper and travels with it to the workers.
	  HashMap<String, Integer> params = new HashMap<String, Integer>();
	  params.put("NUM_CHUNKS_PER_CONN_12G_EXEC", numChunksPerConn12gExec);
	  params.put("MAX_NUM_CHUNKS_PER_CONN", maxNumChunks);
	  params.put("SEARCH_RESULT_QUEUE_SIZE_12G_EXEC", searchResultQSize12gExec);
	  params.put("MAX_SEARCH_RESULT_QUEUE_SIZE", maxSrQSize);
	  params.put("DFS_CORE_BOOST_FOR_CHUNK_PARSING", coreBoost);

    logger.info(String.format("number of cores per executor: %d", numCoresPerExecutor));
    
		DistributedDataset receiversDD = placeholdersdd.transform(new Mapper(){
			private static final long serialVersionUID = 1L;
			// Ignores the incoming placeholder entirely; each record is replaced by whatever
			// getReceiverPort returns, so the number of calls equals the number of records left
			// after trimming.
			public SearchResult map(SearchResult sr) {	
			  return NIOSearchResultsReceiverManager.getInstance().getReceiverPort(receiverPort, receiverPortCount, keyStoreProviderPort, keyStoreHost, tlsProtocol, isFSHExecution, numCoresPerExecutor, params);
			}
			public boolean repartition() {
				return false;
			}
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
			}			
		});	
		return receiversDD;
	}
}
