package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.CommandNode;

import java.io.Closeable;

/**
 * This is the interface for a compute engine.
 * Every compute engine should provide two specific implementations.
 * 1. Distributed Dataset
 * 2. Compute Engine that can run commands/tasks on a distributed dataset and return a distributed dataset
 *
 */
public interface ComputeEngine extends Closeable {
	
	/**
	 * Runs a command on an existing distributed dataset and returns the resulting dataset.
	 */
	DistributedDataset executeBatchSearch(DistributedDataset input, CommandNode task);
	/**
	 * Runs a command that produces its own input.
	 */
	DistributedDataset executeBatchSearch(CommandNode task);
	void setContext(ComputeEngineContext cxt);
	/**
	 * Gives a dataset with no records for this engine.
	 */
	DistributedDataset emptyDataset();

	//Once an engine has been closed, new tasks can not be submitted
	boolean isClosed();

}
