package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.SplunkRestUtils;
import com.splunk.df.search.compute.BaseTransformer;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the command's SPL on every configured search head and streams the results back as a
 * dataset.
 */
public class SplunkRestSearcher extends BaseTransformer {

	static final Logger logger = Logger.getLogger(SplunkRestSearcher.class);
	
	SplunkRestSearcher() {
	}
	
	@Override
	public DistributedDataset transform(DistributedDataset dd,
			CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
		// build one search result per search head, carrying the spl
		List<SearchResult> shsSrs = getMetaInfo(dd, qcmd, ctx);
		
		// now lets repartition based on the number of search heads and launch
		// explode on these search heads, such that the search can be run and 
		// the output received
		return explode(dd, qcmd, ctx, shsSrs);
	}

	@Override
	public List<SearchResult> getMetaInfo(DistributedDataset dd,
			CommandNode qcmd, ComputeEngineContext ctx) {
		return _getMetaInfo(dd, qcmd, ctx);
	}

	
	private static List<SearchResult> _getMetaInfo(DistributedDataset dd,
			CommandNode qcmd, ComputeEngineContext ctx) {
		// now get the actual node:
		String spl = BaseTransformerFactory.getActualSpl(qcmd);
		logger.debug("Splunk search head spl: " + spl);
		// get the list of search heads
		@SuppressWarnings("unchecked")
		ArrayList<SplunkSearchEndpoint> shs = (ArrayList<SplunkSearchEndpoint>)ctx.get("splunkSearchHeads");		
		// Builds one seed record per search head, holding the endpoint and the SPL. An empty list
		// of heads gives no records.
		SearchResult.FieldMeta[] fields = {SPLUNK_SEARCH_HEAD, SPL};
		List<SearchResult> shsSrs = new ArrayList<SearchResult>();
		Iterator<SplunkSearchEndpoint> shsi = shs.iterator();
		while (shsi.hasNext()) {
			// get the search head
			SplunkSearchEndpoint sh = shsi.next();
			Object[] vals = {sh, spl};
			shsSrs.add(SearchResultFactory.getInstance().createSearchResult(fields, vals));
			logger.debug("Will trigger search on search head: " + sh.toString());
		}
		
		return shsSrs;
	}

	private static DistributedDataset _explode(DistributedDataset dd,
			CommandNode qcmd, ComputeEngineContext ctx, List<SearchResult> shsSrs) { 
		
		// now create a dataset on the input, with one partition per core
		// for each search head
		int numCores = (Integer) ctx.get("numCores");
		// Each seed is spread over numCores partitions. For example, 3 heads and 4 cores give 12
		// partitions.
		DistributedDataset shsdd = dd.resetSearchResults(shsSrs, (shsSrs.size() * numCores));
		// Long.MAX_VALUE lets each head return an unbounded number of records.
		final long numRecs = Long.MAX_VALUE;
		return shsdd.transform(new Exploder() {
			private static final long serialVersionUID = 1L;

			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.PRECOMPUTED_NO_PRE_STAGING;
			}

			@Override
			public Iterator<SearchResult> explode(SearchResult sr) {				
				// Each seed record becomes the stream of results from its head. The second part of
				// the returned pair is the iterator.
				return SplunkRestUtils.getSplunkSearchResultIterator(sr, numRecs).second();
			}
		});
	}
	
	@Override
	public DistributedDataset explode(DistributedDataset dd, CommandNode qcmd,
			ComputeEngineContext ctx, List<SearchResult> shsSrs) {
		return _explode(dd, qcmd, ctx, shsSrs);
	}

	@Override
	public String name() {
		return "SplunkRestTransformer";
	}
}
