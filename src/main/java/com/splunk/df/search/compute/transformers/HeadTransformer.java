/*
 * Implements a head step over a distributed dataset. It first builds the input, either by handing
 * the head command to the base transformer factory or by running the source command's registered
 * transformer. It then optionally trims rows with a where predicate and finally caps the row
 * count. When the source transformer is a SortTransformer, the limit is passed to it through the
 * shared context key "headImposedLimit", which is removed once that call returns. The requested
 * limit must not exceed a ceiling taken from the MAX_HEAD_LIMIT environment variable or a constant
 * default, and a limit of 0 means no cap.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class HeadTransformer implements Transformer {

	static final Logger logger = Logger.getLogger(HeadTransformer.class);
	
	@Override
	public DistributedDataset transform(DistributedDataset dd,
			CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
		return _transform(ctx, dd, (HeadCommand)qcmd, streaming);
	}
	
	/**
	 * Uses the environment value only when it parses as a long; a value that fails to parse is
	 * logged and the default is kept, so a bad setting does not fail the search.
	 */
	private static long getMaxLimit() {
		long limit = ComputeEngineConstants.DEFAULT_MAX_HEAD_LIMIT;
		String limitStr = System.getenv("MAX_HEAD_LIMIT");
		if (limitStr != null) {
			try {
				limit = Long.parseLong(limitStr);
				logger.info(String.format("setting head limit to: %d based envvar", limit));
			} catch (Throwable t) {
				logger.warn(String.format("error parsing limit: %s", limitStr));
			}
		}
		
		return limit;
	}
	
	private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd,
			HeadCommand headCmd, boolean streaming) {
		
		// The limit is parsed from the string form of the command's limit, so a non-numeric value
		// throws here. For example, with MAX_HEAD_LIMIT=1000 a head of 5000 is rejected before any
		// dataset work starts.
		long limit = Long.parseLong(headCmd.getLimit().toString());
		long maxLimit = getMaxLimit();
		if (limit > maxLimit) {
			throw new RuntimeException(String.format("max head limit set to: %d, can be increased through envvar", maxLimit));
		}

		DistributedDataset outputdd = dd;
		// get the source command
		CommandNode source = headCmd.getSource();
		// executeExternal is the negation of canExecuteExternal. When it is true, the whole head
		// command goes to the base transformer factory; otherwise the source's own transformer
		// builds the input.
		boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(headCmd, source);
		if (executeExternal == true) {
			outputdd = BaseTransformerFactory.getInstance().transform(outputdd, headCmd, ctx);
			logger.debug(" will execute base transformer to input create dataset");
		} else {
			// lets get the transformer for the src
			Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(source);
			
			// lets check if its a sort, we need to short circuit here!
			if (t instanceof SortTransformer) {
				// Stored as an int because SortTransformer reads it back as an Integer. It is set
				// only around the source transform below and removed straight after, so later
				// sorts in the plan do not see it.
				ctx.addContext("headImposedLimit", (int)limit);
				logger.info(String.format("since the source is a sort transformer setting the head imposed limit to: %d", limit));
			}
			logger.debug(String.format("Using source transformer - %s", source.getCommandName()));
			outputdd = t.transform(outputdd, source, streaming, ctx);
			ctx.removeContext("headImposedLimit");
		}
		
		// get where clause
		IWherePredicate wherePredicate = headCmd.getPredicate();
		if (wherePredicate != null) {
			Node predicateNode = wherePredicate.getNode();
			boolean fillNull = headCmd.getNullIsMatch().getValue();
			final ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
			// First pass, per partition: rows are kept while the predicate is true, and the first
			// false row is kept too before the partition stops. Rows whose result is not a Boolean
			// are dropped. For example, T,T,F,T keeps T,T,F, so the second pass can still see the
			// boundary row.
			outputdd = outputdd.transform(new MapPartitioner() {				
				private boolean stop = false;
		        private static final long serialVersionUID = 1L;
		        @Override
				public Iterator<SearchResult> mapPartitions(int partitionId,
						Iterator<SearchResult> iterator) {

					LinkedList<SearchResult> fifo = new LinkedList<SearchResult>();
					Object eval = null;
					while (iterator.hasNext()) {
						SearchResult searchResult = iterator.next();
						
						// Skipped rows are still drained from the iterator. With limit 3, at most
						// 3 rows are collected per partition.
						if (stop == true || (limit != 0 && fifo.size() >= limit)) {
							continue;
						}
						
						Row row = new Row(SearchResultFactory.convert(searchResult.getDataMap()));
						eval = expressionEvaluator.evaluate(predicateNode , row, fillNull);
						if (eval instanceof Boolean) {
							if ((boolean)eval) {
								fifo.add(searchResult);
							} else {
								stop = true;
								fifo.add(searchResult);
							}
						}						
					}					
					return fifo.iterator();
				}

				@Override
				public boolean repartition() {
					return false;
				}

				@Override
				public FieldExtractor.ExtractionHint fieldExtractionHint() {
					return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
				}
			});

			// Merging into a single partition lets the second pass apply the stop rule across all
			// partial results at once, rather than once per partition.
			outputdd = outputdd.coalesce(1);
			// now filter the items
			Boolean keeplast = headCmd.getKeeplast().getValue();
			// Second pass over the merged rows: it uses the same rule, but the first false row is
			// kept only when keeplast is true. For example, T,T,F,T yields T,T when keeplast is
			// false and T,T,F when it is true.
			outputdd = outputdd.transform(new MapPartitioner() {				
				private boolean stop = false;
		        private static final long serialVersionUID = 1L;
		        @Override
				public Iterator<SearchResult> mapPartitions(int partitionId,
						Iterator<SearchResult> iterator) {

					LinkedList<SearchResult> fifo = new LinkedList<SearchResult>();
					Object eval = null;
					while (iterator.hasNext()) {
						SearchResult searchResult = iterator.next();
						
						if (stop == true || (limit != 0 && fifo.size() >= limit)) {
							continue;
						}
						
						Row row = new Row(SearchResultFactory.convert(searchResult.getDataMap()));
						eval = expressionEvaluator.evaluate(predicateNode , row, fillNull);
						if (eval instanceof Boolean) {
							if ((boolean)eval) {
								fifo.add(searchResult);
							} else {
								stop = true;
								if (keeplast == true) {
									fifo.add(searchResult);
								}
							}
						}						
					}					
					return fifo.iterator();
				}

				@Override
				public boolean repartition() {
					return false;
				}

				@Override
				public FieldExtractor.ExtractionHint fieldExtractionHint() {
					return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
				}
			});
		}


		// The final cap applies whether or not a predicate ran; a limit of 0 or below leaves the
		// dataset uncapped.
		if (limit > 0) {
			outputdd = outputdd.limit(limit);
			logger.debug(String.format("Limit set on dataset: %d", limit));
		}

		return outputdd;
	}

	@Override
	public String name() {
		return "HeadTransformer";
	}

}
