/*
 * Builds the base input dataset of a distributed search. Each record of the receivers dataset is
 * exploded into search results that are pulled chunk by chunk from
 * NIOSearchResultsReceiverManager, and a one-partition dataset of the latest SRI records is
 * attached to it. Both explode steps share the read timeout and abort flag, which are set once at
 * class load from environment variables. The dataset is cached on disk when several remote
 * searches feed it, or when DFC_CACHE_BASE_DD asks for read statistics.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.transformers.FieldExtractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A factory for the base input dataset that reads search results from the receivers.
 */
public class BaseInputDDFactory implements DFSSearchConstants, ComputeEngineConstants {
	final static Logger logger = Logger.getLogger(BaseInputDDFactory.class);

	/**
	 * These defaults come from ComputeEngineConstants, and the static block below may replace them
	 * once, before any dataset is built.
	 */
	private static long rdoutTimeoutMillis = DEFAULT_NEXT_RDOUT_SR_TIMEOUT_MILLIS;
	private static boolean abortOnRdoutTimeout = false;

	static {
		String timeoutEnv = null;
		if ((timeoutEnv = System.getenv("NEXT_RDOUT_SR_TIMEOUT_MILLIS")) != null) {
			// A non-numeric value makes parseLong throw, which fails class initialisation, so no
			// factory call can run.
			rdoutTimeoutMillis = Long.parseLong(timeoutEnv);
			logger.info(
					String.format("rdout timeout millis set to: %d based on envvar", rdoutTimeoutMillis));
		} else {
			logger.info(String.format("rdout timeout millis set to: %d", rdoutTimeoutMillis));
		}

		String abortEnv = null;
		if ((abortEnv = System.getenv("ABORT_ON_RDOUT_TIMEOUT")) != null) {
			// parseBoolean gives true only for "true" in any letter case, so any other value, such
			// as "yes", leaves aborting off.
			abortOnRdoutTimeout = Boolean.parseBoolean(abortEnv);
			logger.info(String.format("abort search on rdout timeout set to: %b based on envvar",
					abortOnRdoutTimeout));
		} else {
			logger.info(String.format("abort search on rdout timeout: %b", abortOnRdoutTimeout));
		}
	}

	public static DistributedDataset createInputDD(final DistributedDataset receiversDD,
			final RemoteSearchInfo[] remoteSearchInfos, long parSize, ComputeEngineContext ctx) {
		logger.info(String.format("Base rdin dd partition size: %d", parSize));
		
		final ArrayList<SearchResult> emptyRes = new ArrayList<SearchResult>();
		
		DistributedDataset srDD = receiversDD.transform(new Exploder() {
			private static final long serialVersionUID = 1L;
			@Override
			public Iterator<SearchResult> explode(SearchResult metaSr) {
				// Records with an empty data map yield no results.
				if (metaSr.getDataMap().isEmpty()) {
					return emptyRes.iterator();
				}
				
				return new Iterator<SearchResult>() {
					NIOSearchResultsReceiverManager.SearchResultChunk chunk = null;
					long srReturnedSoFar = 0;
					@Override
					public boolean hasNext() {
						if (chunk!= null && chunk.hasNext()) return true;
						// The cap is checked only between chunks and with a strict comparison, so
						// a partition can pass parSize. With parSize 100 and chunks of 50, 100 >
						// 100 is false, so a third chunk is fetched and reading stops at 150.
						if (srReturnedSoFar > parSize) return false;
						
						chunk = NIOSearchResultsReceiverManager.getInstance().getNextSearchResultChunk(
								remoteSearchInfos, true, rdoutTimeoutMillis, abortOnRdoutTimeout);
						if (chunk != null && chunk.hasNext()) return true;
						return false;
					}

					@Override
					public SearchResult next() {
						// chunk is set only in hasNext, so next must follow a hasNext that
						// returned true.
						SearchResult ret = chunk.next();
						srReturnedSoFar += 1;
						return ret;
					}
					
					@Override
					public void remove() {
					}
				};
			}
			
			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.UNKNOWN;
			}
		});
		
		// With several remote searches the dataset is cached on disk, so each filtering by remote
		// search id reuses the stored records instead of recomputing them.
		if (remoteSearchInfos.length > 1) {
			srDD = srDD.cacheDisk();
			logger.info(String.format("Since number of remote searches > 1: %d - the dd is cached (disk) for per remote sid filtration", remoteSearchInfos.length));
		} else {
			logger.info(String.format("Since number of remote searches < 2: %d the dd is NOT cached for per remote sid filtration", remoteSearchInfos.length));
		}
		
		String cacheBaseDDStr = System.getenv("DFC_CACHE_BASE_DD");
		// Boolean.valueOf is true only for "true", ignoring case. The count below forces a full
		// read of the dataset up front.
		if (cacheBaseDDStr != null && Boolean.valueOf(cacheBaseDDStr)) {
			long start = System.currentTimeMillis();
			if (remoteSearchInfos.length == 1) {
				// Caching first lets the count and the sample read stored records instead of
				// fetching chunks again for each action.
				srDD = srDD.cacheDisk();
				logger.info(String.format("as instructed by envvar - caching the base dd for read stats even though it is a single sourced dag"));
			}
			long count = srDD.count();
			long elapsed = System.currentTimeMillis() - start;
			// A count done within one millisecond is rated as taking one.
			logger.info(String.format("number of records read by base dd: %d, total time: %d millis, recs read per millis: %d", 
					count, elapsed, count / Math.max(elapsed, 1)));
			
			logger.info(String.format("sample records received by base dd: "));
			List<SearchResult> sample = srDD.retrieve(10);
			for (Iterator<SearchResult> si = sample.iterator(); si.hasNext(); ) {
				SearchResult sr = si.next();
				logger.info(String.format("sample based dd record: %s", sr.toString()));
			}
		}
		
		logger.info(String.format("Number of partitions of rdin dataset: %d", srDD.partitions()));	
		
		// Asks the manager for the latest SRI of each non-empty receivers record and drops null
		// answers, so receivers that have none add nothing.
		DistributedDataset sriDD = receiversDD.transform(new Exploder() {
			private static final long serialVersionUID = 1L;
			@Override
			public Iterator<SearchResult> explode(SearchResult sr) {
				if (sr.getDataMap().isEmpty()) {
					return (new ArrayList<SearchResult>()).iterator();
				}
				ArrayList<SearchResult> sris = new ArrayList<SearchResult>();
				SearchResult sri = NIOSearchResultsReceiverManager.getInstance().getLatestSRI(
						remoteSearchInfos, sr, rdoutTimeoutMillis, abortOnRdoutTimeout);
				if (sri != null) sris.add(sri);
				return sris.iterator();
			}
			
			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
			}
		});
		
		// Collapsed to one partition and attached to srDD, and setSriDD returns the dataset that
		// is handed back to the caller.
		sriDD = sriDD.repartition(1);
		srDD = srDD.setSriDD(sriDD);
		logger.info(String.format("Number of partitions in sriDD: %d, and number of pars in receivers dd: %d", sriDD.partitions(), 
				receiversDD.partitions()));
		
		return srDD;
	}
}
