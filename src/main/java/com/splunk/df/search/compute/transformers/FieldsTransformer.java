/*
 * Runs a fields command: it obtains input rows from the external source or from the source
 * command's transformer. It then keeps only the fields matched by the command's patterns, or drops
 * them when the command is in remove mode. Matchers are built once per call and shared by the
 * mapper for every row. The number of fields named in the command is recorded in the context under
 * "numfields".
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Processes fields command and returns resultant data in an internal SearchResults objects.
 *
 */
public class FieldsTransformer implements Transformer {

    static final Logger logger = Logger.getLogger(FieldsTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode cmd, boolean streaming,
            ComputeEngineContext ctx) {
        return _transform(ctx, dd, cmd, streaming);
    }

    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd, CommandNode cmd,
            final boolean streaming) {
        DistributedDataset outputdd = dd;

        final CommandNode srcCmd = cmd.getSource();

        // Negated as in the other transformers: true means no listed command was found upstream,
        // so the fields command is sent to the external source as is.
        final boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, srcCmd);
        if (executeExternal) {
            logger.debug("Will execute base transformer to input create dataset");
            outputdd = BaseTransformerFactory.getInstance().transform(outputdd, cmd, ctx);
        } else {
            String cmdName = srcCmd.getCommandName();
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
            outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
            logger.debug("Will apply fields processing on output of transformer " + cmdName);
        }

        // do the actual fields processing here
        FieldsCommand fcmd = (FieldsCommand) cmd;
        FieldNode[] fields = fcmd.getFields();
        // One TermMatcher per field named in the command, compared against each row's field names
        // inside the mapper.
        TermMatcher[] fldMatchers = new TermMatcher[fields.length];

        for (int i = 0; i < fields.length; i++) {
            FieldNode field = fields[i];
            fldMatchers[i] = new TermMatcher(field.getFieldName());
        }
        final int fldLen = fields.length;
        final boolean remove = fcmd.isRemoveFields();
        outputdd = outputdd.transform(new Mapper() {
            private static final long serialVersionUID = 1L;

            @Override
            public SearchResult map(SearchResult sr) {
                int len = fldLen;
                // A set, so a field matched by several patterns is counted and emitted only once.
                HashSet<SearchResult.FieldMeta> matchedFields = new HashSet<>(len);
                SearchResult.FieldMeta[] srFlds = sr.getFieldNames();
                int srLen = srFlds.length;
                for (int i = 0; i < srLen; i++) {
                    final SearchResult.FieldMeta srFld = srFlds[i];
                    for (int j = 0; j < fldMatchers.length; j++) {
                        TermMatcher tm = fldMatchers[j];
                        if (tm.match(srFld.fieldName())) {
                            matchedFields.add(srFld);
                        }
                    }
                }
                // Example: a row with a, b, c and "fields a" keeps one field, a; in remove mode
                // the same match gives 3 - 1 = 2 fields, b and c.
                len = matchedFields.size();
                if (remove) {
                    len = srFlds.length - len;
                }
                // Capacity len+1 with load factor 1 leaves room for every output field without a
                // resize.
                SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(len+1, 1f);
                SearchResult.FieldMeta[] retFlds = new SearchResult.FieldMeta[len];
                Object[] retVals = new Object[len];
                int ri = 0;
                for (int i=0; i<srFlds.length; ++i) {
                	SearchResult.FieldMeta fieldName = srFlds[i];
                    boolean matchFound = matchedFields.contains(fieldName);
                    // Keep mode skips unmatched fields and remove mode skips matched ones, so
                    // exactly len slots are filled, in the row's original field order.
                    if ((remove && matchFound) || (!remove && !matchFound))
                        continue;
                    Object fieldVal = sr.getFieldValue(fieldName);
                    data.put(fieldName, fieldVal);
                    retFlds[ri] = fieldName;
                    retVals[ri] = fieldVal;
                    ri++;
                }
                return SearchResultFactory.getInstance().createSearchResult(data, retFlds, retVals);
            }

			@Override
			public boolean repartition() {
				// In non-streaming execution the mapper asks the dataset to repartition.
				return !streaming;
			}

			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.UNKNOWN;
			}
        });

        // Records how many fields the command names, not how many fields any row ends up with.
        ctx.addContext("numfields", fields.length);
        return outputdd;
    }

    @Override
    public String name() {
        return "FieldsTransformer";
    }

}
