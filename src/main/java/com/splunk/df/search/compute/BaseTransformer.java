package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.CommandNode;

import java.util.List;

/**
 * A transformer that reads the search input from an outside source (remote searches, the search
 * head); for custom unions it first lists the sub-searches (getMetaInfo) and then reads them
 * (explode).
 */
public abstract class BaseTransformer implements Transformer, ComputeEngineConstants {

  /**
   * Runs before explode. The list it returns is what explode gets as metaInfo.
   */
  public abstract List<SearchResult> getMetaInfo(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx);

  /**
   * Returns the dataset that reads the sub-searches listed in metaInfo.
   */
  public abstract DistributedDataset explode(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx,
      List<SearchResult> metaInfo);
}
