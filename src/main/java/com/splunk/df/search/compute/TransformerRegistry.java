package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.CommandNode;

import java.util.HashMap;

/**
 * Transformers by command name; a command without its own entry gets the "unknown" one.
 */
public class TransformerRegistry implements ComputeEngineConstants {

  private final HashMap<String, Transformer> transformers = new HashMap<String, Transformer>();

  public void registerTransformer(String commandName, Transformer transformer) {
    // A later registration under the same name replaces the earlier one.
    transformers.put(commandName, transformer);
  }

  public Transformer getTransformer(CommandNode cmd) {
    Transformer t = transformers.get(cmd.getCommandName());
    // Null when neither the command nor the unknown entry is registered.
    return t != null ? t : transformers.get(SPLUNK_UNKNOWN_CMD);
  }
}
