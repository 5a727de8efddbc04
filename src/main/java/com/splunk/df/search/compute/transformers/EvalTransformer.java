/*
 * Runs an eval command: it obtains input rows either from the external source or from the source
 * command's transformer, then maps every row to add or overwrite the assigned fields. Assignments
 * are evaluated in order against a Row that is updated after each one, so a later expression can
 * read a field set by an earlier one in the same command. When a result is a string array, the
 * field holds the comma-joined text and an extra "__mv_" field carries an escaped encoding of the
 * separate values.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Evaluates an expression, writes the result to a specified target field
 * Note that the target field can be one of the existing fields in the dataset
 * 
 */
public class EvalTransformer implements Transformer {
    
    static final Logger logger = Logger.getLogger(EvalTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
            ComputeEngineContext ctx) {
        
        return _transform(ctx, dd, (EvalCommand)qcmd, streaming );
    }
    
    private static DistributedDataset _transform(ComputeEngineContext ctx,
    		DistributedDataset dd, 
    		EvalCommand evalCmd,
            final boolean streaming) {
    	
    	DistributedDataset outputdd = dd;
    	final CommandNode srcCmd = evalCmd.getSource();
    	// Same source decision as the other transformers: false from canExecuteExternal sends the
    	// eval itself to the external source, otherwise the upstream command runs first in the
    	// engine.
    	final boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(evalCmd, srcCmd);
    	if (executeExternal) {
    		logger.debug("Will execute base transformer to input create dataset");
    		outputdd = BaseTransformerFactory.getInstance().transform(outputdd, evalCmd, ctx);
    	} else {
    		String cmdName = srcCmd.getCommandName();
    		Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
    		outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
    		logger.debug(String.format("Will apply eval expression processing on output of %s transformer", cmdName));
    	}
    	
    	// Field metadata for the assigned names is built once, outside the mapper, with position i
    	// and UNKNOWN type, and is shared by every row that is mapped.
    	final AssignmentNode[] assigns = evalCmd.getAssignments();
    	final SearchResult.FieldMeta[] assignFields = new SearchResult.FieldMeta[assigns.length];
    	
    	final int assignsLen = assigns.length;
    	for (int i=0; i<assignsLen; ++i) {
    		AssignmentNode an = assigns[i];
    		assignFields[i] = new SearchResult.FieldMeta(an.getFieldName(), i, SearchResult.FieldType.UNKNOWN);
    	}
    	
    	final ExpressionEvaluator ee = new ExpressionEvaluator();
    	outputdd = outputdd.transform(new Mapper() {
    		
    		private static final long serialVersionUID = 1L;

			@Override
			public SearchResult map(SearchResult sr) {
				// Row is the mutable evaluation scope; each assignment below writes its result
				// into it, and it also supplies the data map of the result that is returned.
				Row row = new Row( SearchResultFactory.convert(sr.getDataMap()) );
				// Sized for the worst case of no overlap between existing and assigned fields;
				// slots left unused by skipped fields are trimmed off after the assignment loop.
				SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[ sr.getFieldNames().length + assignsLen ];
				Object[] vals = new Object[ sr.getFieldNames().length + assignsLen ];
				int fldsIndex = 0;
				for (SearchResult.FieldMeta fieldName: sr.getFieldNames()) {
					// a field assigned below takes its new value in the assignment's slot only
					if (Arrays.asList(assignFields).contains(fieldName)) {
						continue;
					}
					fields[fldsIndex] = fieldName;
					vals[fldsIndex] = sr.getFieldValue(fieldName);
					++fldsIndex;
				}
				List<SearchResult.FieldMeta> mvFieldsList = new ArrayList<SearchResult.FieldMeta>();
				List<Object> mvValuesList  = new ArrayList<Object>();
				
				// Example: a row with fields a, b, c and "eval b=..., d=..." copies a and c
				// (fldsIndex 2), skips b, then places b and d in slots 2 and 3; the arrays of
				// length 5 are trimmed to 4.
				for (int i=0; i<assignsLen; ++i) {
					AssignmentNode assign = assigns[i];
					Object value = null;
					try {
						// A failing expression is logged and stored as null, so one bad row does
						// not stop the whole dataset.
						value = ee.evaluate(assign.getExpression(), row);	
					} catch (Exception e) {
						logger.error("Exception caught while evaluating expression", e);
						value = null;
					}
					
					SearchResult.FieldMeta fieldName = assignFields[i];
					fields[i + fldsIndex] = fieldName;
					// A string array result is stored as comma-joined text in the main slot and
					// remembered for the extra "__mv_" field built after the loop.
					if (value instanceof String[]){
						mvFieldsList.add(fieldName);
						mvValuesList.add(value);
						value = StringUtils.join((String[])value, ",");
					}
					
					vals[i + fldsIndex] = value;
					// Writing back the original value, array or not, lets later assignments in
					// this command see it.
					row.put(assign.getFieldName(), value);
				}
				fields = Arrays.copyOf(fields, fldsIndex + assignsLen);
				vals = Arrays.copyOf(vals, fldsIndex + assignsLen);
				// handle tracking of multi value data fields 
				// TODO : hack warning : need to ensure that the separator is used to represent multivalue fields everywhere
				// in the program
				if(mvFieldsList.size() > 0) {
					// Each multi-value field gets one extra slot after the regular fields.
					SearchResult.FieldMeta[] retFields = new SearchResult.FieldMeta[fields.length + mvFieldsList.size()];
					Object[] retVals = new Object[vals.length + mvFieldsList.size()];
					System.arraycopy(fields, 0, retFields, 0 , fields.length);
					System.arraycopy(vals, 0, retVals, 0, fields.length);
					for (int j=0; j < mvFieldsList.size(); j++){
						SearchResult.FieldMeta mvFieldName = mvFieldsList.get(j);
						String[] aggrValueStrArray = (String[])mvValuesList.get(j);
						StringBuilder sb = new StringBuilder();
						// Each element is wrapped as "$" + element + "$;" with "$" doubled inside
						// it; for example ["x", "y$"] becomes "$x$;$y$$$;".
						for(String s: aggrValueStrArray)
							sb.append("$").append(s.replace("$", "$$")).append("$;");
						// An empty array produces no encoding, so no "__mv_" entry is written for
						// it.
						if(sb.length() > 0){
							retFields[fields.length + j] = mvFieldName.prepend("__mv_");
							retVals[fields.length + j] = sb.toString();
							row.put("__mv_"+mvFieldName, sb.toString());
						}
					}
					fields = retFields;
					vals = retVals;
				}
				// The data map comes from the updated Row, while the field order and values come
				// from the arrays built above.
				return SearchResultFactory.getInstance().createSearchResult(SearchResultFactory.convert(row.getDataMap(), fields), fields, vals);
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

    	return outputdd;
    }

    @Override
    public String name() {
        return "com.splunk.df.search.compute.transformers.EvalTransformer";
    }
    
}
