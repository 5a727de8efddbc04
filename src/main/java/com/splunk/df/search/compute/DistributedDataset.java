package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.df.search.compute.transformers.FieldExtractor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This represents a distributed data set. It defines APIs to load and transform distributed data set. Each underlying
 * distributed framework implements these APIs by implementing this interface.
 */
public interface DistributedDataset extends ComputeEngineConstants{

  // Gathers all partitions back to master and returns an iterator over them.
  Iterator<SearchResult> retrieve();

  /**
   * Returns at most limit rows gathered back to master, unlike the unbounded iterator form above.
   */
  List<SearchResult> retrieve(int limit);

  // Transforms the data set using given mapper.
  DistributedDataset transform(Mapper mapper);

  // Transforms the data set using given map partitioner.
  DistributedDataset transform(MapPartitioner mapPartitioner);

  // Transforms the data set using given map partitioner.
  DistributedDataset transform(MapPartitioner mapPartitioner, int includeParId);

  // Transforms the data set using given exploder.
  DistributedDataset transform(Exploder exploder);

  // Transforms the data set using given reducer.
  DistributedDataset transform(Reducer reducer);

  // Transforms the data set using given filter.
  DistributedDataset transform(Filter filter);

  // Sorts the dataset
  DistributedDataset sort(SortCommand cmd, int headImposedLimit);

  // Sorts the dataset by the given orderings
  DistributedDataset sort(IOrdering[] orderings);

  // Count the number of rows in DataSet.
  long count();

  // Cache the dataset in memory local to each node
  DistributedDataset cacheMem();
  
  // Repartitions the dataset into given number of partitions.
  DistributedDataset repartition(int partitions);
  
  // Reverses the dataset
  DistributedDataset reverse();

  // returns last 'N' rows of the dataset
  DistributedDataset last(long N);
  /**
   * Keeps at most N rows of the dataset; compare last, which keeps the final N.
   */
  DistributedDataset limit(long N);

  // Joins with another data set.
  DistributedDataset join(DistributedDataset rightDD, JoinCommand joinOp, boolean lhsRepartition, boolean rhsRepartition);

  // Returns the number of partitions in this Dataframe.
  int partitions();

  // Returns which projection is to extract from input search results
  FieldExtractor.ExtractionHint fieldExtractionHint();

  /**
   * Reports extracted fields for downstream DDs. Some DDs can update these fields values. For example, JoinDD,
   * UnionDD.
   *
   * @param reporter
   * @return
   */
  DistributedDataset transform(Reporter reporter);

  /**
   * Create a new DistributedDataset from the given search results
   *
   * @param searchResults
   * @param numPartitions
   * @return
   */
  DistributedDataset resetSearchResults(List<SearchResult> searchResults, int numPartitions);

  /**
   * Returns the group by fields of the dataset if present or else NULL
   * @return
   */
  HashSet<SearchResult.FieldMeta> getReducedByFields();

  /**
   * Unions the passed-in DistributedDatasets with this.
   *
   * @param otherDDs
   * @param unionOp
   * @param isFirstCommand
   * @return
   */
  DistributedDataset union(List<DistributedDataset> otherDDs, UnionCommand unionOp, boolean isFirstCommand);

  /**
   * Harness for implementing a custom union operation
   *
   * @param unionOp
   * @return
   */
  DistributedDataset customUnion(UnionCommand unionOp);

  /**
   * DD of empty dataset
   *
   * @return
   */
  DistributedDataset empty(FieldExtractor.ExtractionHint hint);
  
  /**
   * Iterates over all the rows in the DD and performs actions.
   * @param actor
   */
  void foreach(Actor actor);
  
  /**
   * Attaches another dataset to this one and returns a dataset that carries it; read it back with
   * getsriDD.
   */
  DistributedDataset setSriDD(DistributedDataset sriDD);
  
  /**
   * Returns the dataset set through setSriDD.
   */
  DistributedDataset getsriDD();
  
  /**
   * Supplies the engine context this dataset runs under.
   */
  void setContext(ComputeEngineContext computeEngineCtx);

  // removes duplicates from the dataset
  DistributedDataset dedup(DedupCommand deDupCommand, boolean boostPartitions);

  // return true if dataset is sorted
  boolean ordered();

  /**
   * Caches the dataset on disk local to each node, the disk counterpart of cacheMem.
   */
  DistributedDataset cacheDisk();

  // Sets the hint for field extraction on this dataset
  DistributedDataset setExtractionHint(FieldExtractor.ExtractionHint hint);

  // Reduces the number of partitions
  DistributedDataset coalesce(int partitions);
}
