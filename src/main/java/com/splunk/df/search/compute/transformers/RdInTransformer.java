/*
 * Turns an rdin command into a dataset by selecting one remote search's records out of a shared
 * base dataset, kept in the context under "baseInputDD". The sid comes from the rdin command,
 * found by walking first sources. Sids starting with "fsh" are mapped to a physical sid through
 * "fshRemoteSidMap", their field count is published as "numfields" from "fshRemoteFieldNumMap"
 * (default 6), and the base dataset's extraction hint becomes NOT_PRECOMPUTED. With fewer than two
 * remote searches the base dataset is returned whole; otherwise only rows whose sid equals the
 * target are kept.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.df.search.compute.BaseTransformer;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Filter;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.sdk.Pair;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class RdInTransformer extends BaseTransformer {

	static final Logger logger = Logger.getLogger(RdInTransformer.class);
	
	RdInTransformer() {		
	}
	
	/**
	 * Not used by transform; with JVM assertions disabled the assert is skipped and this returns
	 * null.
	 */
	@Override
	public List<SearchResult> getMetaInfo(DistributedDataset dd,
			CommandNode qcmd, ComputeEngineContext ctx) {
		assert(false);// shouldn't be called.
		return null;
	}

	/**
	 * Same as getMetaInfo: transform never calls this, and with assertions off it returns null.
	 */
	@Override
	public DistributedDataset explode(DistributedDataset dd, CommandNode qcmd,
			ComputeEngineContext ctx, List<SearchResult> metadata) {
		assert(false);// shouldn't be called.
		return null;
	}

	@Override
	public DistributedDataset transform(DistributedDataset dd,
			CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {		
		return _transform(ctx, dd, qcmd);
	}

	private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd,
			CommandNode qcmd) {
		RdInCommand rdInCommand = getRdInCommand(qcmd);		
		String tempSid = rdInCommand.getRemoteSid();
		boolean fshRdin = false;
		if (tempSid.startsWith("fsh")) {
			// add the mapping for fieldnumbers
			HashMap<String, Integer> logicalToFieldNum = (HashMap<String, Integer>)ctx.get("fshRemoteFieldNumMap");
			int numFields = 6;
			if (logicalToFieldNum != null) {
				numFields = logicalToFieldNum.getOrDefault(tempSid, numFields);
			}
			ctx.addContext("numfields", numFields);
			
			HashMap<String, String> logicalToPhysicalSid = (HashMap<String, String>)ctx.get("fshRemoteSidMap");
			// The filter below matches on this physical sid, not on the logical fsh name.
			tempSid = logicalToPhysicalSid.get(tempSid);// replace the fsh with physical rdin sid
			fshRdin = true;
		}
		
		final String sid = tempSid;
		Pair<DistributedDataset, Long> baseDDInfo = 
				(Pair<DistributedDataset, Long>)ctx.get("baseInputDD");
		// if it's a fsh rdin then use the correct hint:
		DistributedDataset baseDD = baseDDInfo.first();
		if (fshRdin) {
			baseDD = baseDD.setExtractionHint(FieldExtractor.ExtractionHint.NOT_PRECOMPUTED);
			logger.debug(String.format("changing the extraction hint to pre-computed but not pre-staged since fsh execution: %s", tempSid));
		}
		
		// With one source the base dataset holds only this search's rows, so no sid filter is
		// needed.
		int numRemoteSearches = (Integer) ctx.get("numRemoteSearches");
		if (numRemoteSearches < 2) {
			// no need to do filter on the sid field, just return the base dd
			baseDD.setContext(ctx);
			logger.debug(String.format("using based dd since this is a single sourced search: %s", sid));
			return baseDD;
		}
		
		// The hash is computed once outside the filter, so accept compares ints first and calls
		// equals only when the hashes agree.
		final int sidHC = sid.hashCode();
		
		logger.debug(String.format("sid to be used to filter out the rdin records: %s, by fields: %s", sid, rdInCommand.getAvailableFields().toString()));
		DistributedDataset srDD = baseDD.transform(new Filter() {

			private static final long serialVersionUID = 1L;

			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.UNKNOWN;
			}

			@Override
			public boolean accept(SearchResult sr) {
				String lsid = sr.sid();
				if (lsid == null) {
					// Once filtering is needed, every row must carry a sid; a row without one
					// aborts the job.
					throw new RuntimeException(String.format("sid has to be set on all search results"));
				}				
				int lhc = lsid.hashCode();
				if (sidHC != lhc) {
					return false;
				}
				return lsid.equals(sid);
			}			
		});
		
		srDD.setContext(ctx);
		
		logger.info(String.format("number of partitions of rdin dataset: %d", srDD.partitions()));
		
		return srDD;
	}

	@Override
	public String name() {
		return "RdinTransformer";
	}

	/**
	 * Follows each command's first source recursively until it reaches an RdInCommand. A null
	 * command or a null first source throws.
	 */
	private static RdInCommand getRdInCommand(CommandNode cmd) {
		if (cmd == null)
			throw new IllegalArgumentException("Command is null");
		if (cmd instanceof RdInCommand)
			return (RdInCommand) cmd;

		CommandNode parent = cmd.getSources()[0];
		if (parent == null)
			throw new IllegalStateException("Search command not found for "	+ cmd);

		return getRdInCommand(parent);
	}
}
