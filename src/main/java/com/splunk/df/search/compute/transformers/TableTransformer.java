/*
 * Projects each search result onto the fields listed in a table command, keeping them in the
 * command's order. The input dataset is first built in one of two ways: the base transformer
 * factory runs the whole command, or the transformer registered for the source command runs and
 * its output is used. A mapper is then applied to every result. The field names are turned into
 * field metadata once, before the mapper is built. The mapper captures those objects and reuses
 * them for every result.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

public class TableTransformer implements Transformer {

	static final Logger logger = Logger.getLogger(TableTransformer.class);

	/* (non-Javadoc)
	 * @see com.splunk.df.search.compute.Transformer#transform(com.splunk.df.search.compute.DistributedDataset, com.splunk.commons.ast.nodes.CommandNode, boolean, com.splunk.df.search.compute.ComputeEngineContext)
	 */
	@Override
	public DistributedDataset transform(DistributedDataset dd, CommandNode cmd,
			boolean streaming, ComputeEngineContext ctx) {
		// Delegates to the static helper. That helper keeps no per-instance state, so instances of
		// this class are interchangeable.
		return _transform(ctx, dd, cmd, streaming);
	}
	
	// Keeps only the fields listed in the table command, in the listed order.
	private static DistributedDataset _transform(
			final ComputeEngineContext ctx, DistributedDataset dd,
			CommandNode cmd, final boolean streaming) {

		DistributedDataset outputdd = dd;
		CommandNode srcCmd = cmd.getSource();
		// When canExecuteExternal returns false, the base transformer factory builds the dataset
		// from the whole table command. When it returns true, the source command's own transformer
		// is run instead.
		boolean executeExternal = !BaseTransformerFactory
				.getInstance().canExecuteExternal(cmd, srcCmd);

		if (executeExternal) {
			outputdd = BaseTransformerFactory.getInstance().transform(
					outputdd, cmd, ctx);
		} else {
			// The registry is looked up in the context under a fixed key and must be present
			// there. The source transformer receives the same streaming flag this call received.
			Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(
					srcCmd);
			outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
		}

		// The command must be a TableCommand, or this cast throws ClassCastException.
		final TableCommand tcmd = (TableCommand) cmd;
		final FieldNode[] fields = tcmd.getFields();
		
		// convert all fields to FieldMeta obj, as this prevents converting for
		// each system / event 
		final SearchResult.FieldMeta[] fieldsMeta = new SearchResult.FieldMeta[fields.length];
		
		// The array index matches the command's field order, and the mapper depends on that
		// alignment.
		for (int i = 0; i < fieldsMeta.length; i++) {
			fieldsMeta[i] = SearchResult.FieldMeta.newFieldMeta(fields[i]
					.getFieldName());
		}

		outputdd = outputdd.transform(new Mapper() {

			private static final long serialVersionUID = 1L;

			@Override
			public SearchResult map(SearchResult sr) {

				int len = fields.length;
				// The map has an initial capacity of len + 1 and a load factor of 1.0, so it is
				// sized for exactly the projected fields. For example, three fields give a
				// capacity of 4.
				SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(
						(len + 1), 1.0f);

                SearchResult.FieldMeta[] retFlds = new SearchResult.FieldMeta[len];
                Object[] retVals = new Object[len];

				for (int i = 0; i < len; i++) {
					SearchResult.FieldMeta fieldName = fieldsMeta[i];
					
					// reuse field names, not object. no need to repeatedly convert 
					// string into FieldName , as that creates more objectes and more GC. 
					Object fieldVal = sr.getFieldValue(fieldName);
					// If the command repeats a field name, the map keeps one entry for it, but
					// retFlds and retVals keep both positions.
					data.put(fieldName, fieldVal);

                    // fields order is already correct, hence we skip the sorting.
                    retFlds[i] = fieldName;
                    retVals[i] = fieldVal;
				}
				// The result gets three things: the map for lookup, plus two parallel arrays
				// holding the names and values in command order.
				return SearchResultFactory.getInstance()
						.createSearchResult(data, retFlds, retVals);
			}

			@Override
			public boolean repartition() {
				// Asks for repartitioning only when the transform is not running in streaming
				// mode.
				return !streaming;
			}

			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.UNKNOWN;
			}
		});

		return outputdd;
	}

	/* (non-Javadoc)
	 * @see com.splunk.df.search.compute.Transformer#name()
	 */
	@Override
	public String name() {
		return "TableTransformer";
	}

}
