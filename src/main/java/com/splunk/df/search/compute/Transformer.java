package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.CommandNode;

/**
 * Runs one command (after the commands it reads from) on a dataset. Made by reflection, so each
 * implementation has a public no-argument constructor.
 */
public interface Transformer {
  /**
   * Returns the dataset after cmd has run. Transformers pass streaming on to their source
   * commands.
   */
  DistributedDataset transform(DistributedDataset dd, CommandNode cmd, boolean streaming, ComputeEngineContext ctx);

  String name();
}
