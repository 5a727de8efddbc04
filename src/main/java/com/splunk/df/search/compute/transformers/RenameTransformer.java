/*
 * Applies a rename command's field renames to every search result of the input dataset. The input
 * is built either by the base factory or by the source's registered transformer. Each rename is a
 * TermMatcher pattern checked against the row's current field names; a matching field gets a new
 * name made by swapping the pattern's parts for the new name's parts. Renames run in list order on
 * each row, so a later rename sees names produced by an earlier one. With no renames the input is
 * returned unchanged.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.util.Utils;

import org.apache.log4j.Logger;

public class RenameTransformer implements Transformer {

	static final Logger logger = Logger.getLogger(RenameTransformer.class);
	
	@Override
	public DistributedDataset transform(DistributedDataset dd, CommandNode node, boolean streaming, ComputeEngineContext ctx) {
		return _transform(ctx, dd, node, streaming);
	}
	
	
	private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd, CommandNode cmd, boolean streaming) {
		DistributedDataset outputdd = dd;
		CommandNode srcCmd = cmd.getSource();
		boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, srcCmd);
		if (executeExternal == true) {
			logger.debug("Will execute base transformer to input create dataset");
			outputdd = BaseTransformerFactory.getInstance().transform(outputdd, cmd, ctx);
		} else {
			String cmdName = srcCmd.getCommandName();
			Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
			outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
			logger.debug("Will apply rename processing on output of transformer " + cmdName);
		}
		
		RenameCommand rcmd = (RenameCommand)cmd;
		RenameNode[] renames = rcmd.getRenames();
		if (renames == null || renames.length == 0) {
			return outputdd;
		}
		
		// The mapper changes each SearchResult in place, returns the same object and does not
		// repartition.
		outputdd = outputdd.transform(new Mapper() {


			private static final long serialVersionUID = 1L;

			@Override
			public SearchResult map(SearchResult sr) {
				
				for (int i = 0, len = renames.length; i < len; i++) {
					if (renames[i] == null)  {
						logger.warn("Nothing to rename, skipping.");
						continue;
					}
					// A fresh matcher is built for each rename on each row, since match fills the
					// parts used below.
					TermMatcher fromName = new TermMatcher(renames[i].getField().getFieldName());
					
					// because we have to rename certain fields, so get the cached
					// field names, and then apply these
					SearchResult.FieldMeta[] originalFields = sr.getFieldNames();
					
					for (SearchResult.FieldMeta field : originalFields) {
						// Skips entries that are null or no longer present in the row.
						if (field == null || field.fieldName() == null || sr.containsField(field) == false) {
							continue;
						}
						boolean matchFound;
						// Multivalue fields carry a "__mv_" prefix. The pattern is matched and
						// replaced on the name without it, and the prefix is put back afterwards.
						String mvPrefix = "";
						if (field.fieldName().startsWith("__mv_")) {
							mvPrefix = "__mv_";
							matchFound = fromName.match(field.fieldName().substring("__mv_".length()));
						} else {
							matchFound = fromName.match(field.fieldName());
						}
						if (matchFound) {
							TermMatcher toName = new TermMatcher(renames[i].getNewField().getFieldName());
							String[] fromParts = fromName.parts();
							String[] toParts = toName.parts();

							// The old and new patterns must split into the same number of parts so
							// that replaceEach can pair them one to one; otherwise the row fails
							// with both names in the message.
							if (fromParts.length != toParts.length) {
								throw new IllegalArgumentException ("Wildcard mismatch '"
										+ renames[i].getField() + "' as '"
										+ renames[i].getNewField() + "'.");
							}


							// Replacement runs on the name without the multivalue prefix, so
							// patterns never need to include it.
							String toField =  Utils.replaceEach(field.fieldName().substring(mvPrefix.length()), fromParts, toParts);

							// If the old pattern's first part is empty but the new one's is not,
							// the new first part is prepended. Likewise, the new last part is
							// appended when the old last part is empty.
							if ( (fromParts.length > 0
									&& toParts.length > 0) == true )
							{
								if ( (fromParts[0].isEmpty() && !toParts[0].isEmpty()) == true )
									toField =  toParts[0] + toField;

								if (  (fromParts[fromParts.length-1].isEmpty() && !toParts[fromParts.length-1].isEmpty()) == true)
									toField +=  toParts[fromParts.length-1];
							}

							// Putting the prefix back keeps a renamed multivalue field multivalue.
							sr.renameField(field,SearchResult.FieldMeta.newFieldMeta(mvPrefix + toField));
						}
					}
				}

				return sr;
			}

			@Override
			public boolean repartition() {
				return false;
			}

			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.UNKNOWN;
			}
		});
		
		return outputdd;
	}

	@Override
	public String name() {
		return "RenameTransformer";
	}

}
