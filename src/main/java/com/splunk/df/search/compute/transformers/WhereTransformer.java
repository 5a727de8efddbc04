package com.splunk.df.search.compute.transformers;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Filter;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

/**
 * Represents an implementation of the {@link Transformer} for
 * the "where" command.
 * This class defines the {@link #name} method, which returns
 * the name "WhereTransformer", and the {@link #transform} method, 
 * which transform the incoming @{@link DistributedDataset} into a new one by 
 * applying the given "where" command.
 * The {@link #transform} method is implemented by dropping
 * the rows from the given dataset {@code dd} that returns false for the given 
 * {@link WhereCommand} using {@link ExpressionEvaluator}.
 */
public class WhereTransformer implements Transformer {

  static final Logger logger = Logger.getLogger(WhereTransformer.class);
  
  /* (non-Javadoc)
   * @see com.splunk.df.search.compute.Transformer#transform(com.splunk.df.search.compute.DistributedDataset, com.splunk.commons.ast.nodes.CommandNode, boolean, com.splunk.df.search.compute.ComputeEngineContext)
   */
  @Override
  public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
                  ComputeEngineContext ctx) {

    return _transform(ctx, dd, (WhereCommand) qcmd, streaming);
  }

  /**
   * Transforms the given {@link DistributedDataset} and returns
   * a new one with rows dropped according to the given
   * {@link WhereCommand}.
   * @param ctx compute engine context environment containing various contexts in the system
   * @param dd input DistributedDataset
   * @param whereCmd input where command 
   * @param streaming boolean indicating execution requires streaming context 
   * @return new @{@link DistributedDataset} with rows dropped according to the given
   *  {@link WhereCommand}.
   */
  private static DistributedDataset _transform(
                  final ComputeEngineContext ctx,
                  DistributedDataset dd, final WhereCommand whereCmd,
                  final boolean streaming) {

    DistributedDataset outputdd = dd;
    CommandNode srcCmd = whereCmd.getSource();
    boolean executeExternal = !BaseTransformerFactory
                    .getInstance().canExecuteExternal(whereCmd, srcCmd);

    if (executeExternal) {
      logger.debug("Will use base transformer to create input dataset");
      outputdd = BaseTransformerFactory.getInstance().transform(
                      outputdd, whereCmd, ctx);
    } else {
      Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(
                      srcCmd);
      outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
    }

    final Node predNode = whereCmd.getPredicate().getNode();

    // An empty string form of the predicate means it could not be translated, so no filtering is
    // done and every row passes.
    if (predNode.toString().isEmpty())
      return outputdd; // Wasn't able to translate predicate;

    // filter rdd
    final ExpressionEvaluator ee = new ExpressionEvaluator();
    outputdd = outputdd.transform(new Filter() {

      private static final long serialVersionUID = 1L;

      @Override
      public boolean accept(SearchResult sr) {
        boolean result = false;

        // A new Row is built for every record before the predicate is evaluated against it.
        Row row = new Row(SearchResultFactory.convert(sr.getDataMap()));

        Object eval = ee.evaluate(predNode, row);
        // The cast requires the predicate to evaluate to a Boolean; a null or non-Boolean result
        // throws here instead of dropping the row.
        result = ((Boolean) eval).booleanValue();

        return result;
      }

      @Override
      public FieldExtractor.ExtractionHint fieldExtractionHint() {
        // NOT_PRECOMPUTED is the extraction hint this filter reports to the dataset.
        return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
      }

    });

    return outputdd;
  }

  /* (non-Javadoc)
   * @see com.splunk.df.search.compute.Transformer#name()
   */
  @Override
  public String name() {
    return "WhereTransformer";
  }
}
