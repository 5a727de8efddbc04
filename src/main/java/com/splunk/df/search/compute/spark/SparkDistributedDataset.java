/*
 * Runs the search engine's dataset operations on Spark by wrapping a JavaRDD of SearchResult
 * records; each operation returns a new wrapper around a derived RDD and leaves the current one
 * untouched. Map, explode, filter and report stay lazy. Sort with a count, limit, last, join
 * statistics, reduce metadata and some repartitioning run Spark jobs on the driver when they are
 * called. Each wrapper carries along a record limit n, the reduced-by fields, a companion dataset
 * (sridd), a field-extraction hint and an ordered flag; the sort sets that flag, and limit reads
 * it to choose one partition or several. Joins count keys and salt heavy ones, and dedup uses a
 * custom partitioner with sorting inside partitions.
 */
package com.splunk.df.search.compute.spark;

import static com.splunk.df.search.compute.SearchResult.FieldMeta.newFieldMeta;
import static com.splunk.df.search.compute.SearchResultFactory.createStringField;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.df.search.compute.Actor;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.ExecutionHints;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.Filter;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.Reducer;
import com.splunk.df.search.compute.Reporter;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultFactory.NullField;
import com.splunk.df.search.compute.SearchResultFactory.TimeField;
import com.splunk.df.search.compute.SplunkConfExtractor;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.objects._Long;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor.ExtractionHint;
import com.splunk.df.util.PrimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.Partitioner;
import org.apache.spark.api.java.JavaFutureAction;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.Optional;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.storage.StorageLevel;

import scala.Tuple2;
import scala.Tuple4;

/**
 * The constants used unqualified below, such as MAP_PARTITION_SIZE, SEED_VALUE_KEY and
 * LIST_MAX_SIZE, come from the implemented interfaces, and their values are not set in this class.
 */
public class SparkDistributedDataset implements DistributedDataset, ComputeEngineConstants {
	
	/**
	 * Static, so the static helpers and the anonymous Spark functions created inside them can log
	 * without holding a reference to any wrapper instance.
	 */
	static final Logger logger = Logger.getLogger(SparkDistributedDataset.class);
	
	/**
	 * Every operation derives its result from this RDD and never replaces it, so a wrapper keeps
	 * describing the same lineage for its whole life.
	 */
	private final JavaRDD<SearchResult> srRdd;
	private final JavaSparkContext jsc;
	/**
	 * Passed along to the next stage. Map, explode and mapPartitions take the hint from their
	 * transformer, while reduce, join, union and dedup reset it to NOT_PRECOMPUTED.
	 */
	private final ExtractionHint fieldExtractionHint;
	/**
	 * Fields the last grouping used. Reduce replaces it with the reducer's fields, dedup with its
	 * dedup fields, and join and empty with a fresh empty set; other operations hand the same set
	 * on.
	 */
	private final HashSet<FieldMeta> reducedByFields;
	/**
	 * Record limit carried with the dataset, with -1 meaning none, as set by the second
	 * constructor, union and empty. Limit, last and dedup store their bound here; within this
	 * class the value is only handed to the next wrapper.
	 */
	private long n;
	/**
	 * Companion dataset passed through unchanged by most operations. Join rebuilds it from the
	 * left side's companion, union takes the first right-hand dataset's companion, and setSriDD
	 * replaces it.
	 */
	private final DistributedDataset sridd;	
	/**
	 * The only field setContext changes in place. New wrappers copy the current value, so wrappers
	 * built earlier keep their own context. Operations read "sid", "execution.hints", "numfields",
	 * "retain.multi.value.fields" and "externalSource" from it.
	 */
	private ComputeEngineContext ctx;
	/**
	 * True on the wrapper _sort returns and on wrappers derived from it by steps that pass the
	 * flag on; limit uses it to decide whether the taken records go back as a single partition.
	 */
	private final boolean ordered;
	
	/**
	 * Wraps an existing RDD. Every argument except srRdd is stored as given, so a null sridd or
	 * null reducedByFields is accepted here and only fails where a later step uses it.
	 */
	public SparkDistributedDataset(ComputeEngineContext ctx,
	                               JavaSparkContext jsc,
	                               JavaRDD<SearchResult> srRdd,
	                               DistributedDataset sridd,
	                               ExtractionHint fieldExtractionHint,
	                               long n,
	                               HashSet<FieldMeta> reducedByFields,
	                               boolean ordered){
		this.n = -1L;
    	this.ctx = ctx;
    	// A null RDD is logged and rejected with IllegalArgumentException; all other methods use
    	// srRdd without checking it.
    	if ( srRdd == null ){
    		logger.error("srRdd cannot be null");
    		throw new IllegalArgumentException("sr rdd cannot be null");
    	}
    	this.srRdd = srRdd;
    	this.sridd = sridd;
    	this.jsc = jsc;
    	this.fieldExtractionHint = fieldExtractionHint;
    	this.n = n;
    	this.reducedByFields = reducedByFields;
    	this.ordered = ordered;
    }

	/**
	 * Private accessor used when one wrapper reaches into another's RDD. Reduce, join and union
	 * cast the other dataset to this class first, so both sides must be Spark datasets.
	 */
	private JavaRDD<SearchResult> getSrRdd(){
	    return this.srRdd;
    }
    
    /**
     * Starts an empty dataset: Spark's empty RDD with no partitions, no companion dataset, an
     * empty reduced-by set, limit -1, NOT_PRECOMPUTED extraction and the unordered flag.
     */
    public SparkDistributedDataset(ComputeEngineContext ctx,
                                   JavaSparkContext jsc){
	    this.n = -1L;
        this.srRdd = jsc.emptyRDD();
        this.jsc = jsc;
        this.sridd = null;
        this.reducedByFields = new HashSet<FieldMeta>();
        this.fieldExtractionHint = ExtractionHint.NOT_PRECOMPUTED;
        this.ctx = ctx;
        this.ordered = false;
    }
    
    @Override
    public String toString(){
	    // Returns Spark's lineage description of the RDD rather than its records, so printing a
	    // wrapper runs no job.
	    return this.srRdd.toDebugString();
    }
    
    public Iterator<SearchResult> retrieve(){
    	// collect() pulls every record into driver memory before iteration starts; retrieve(int)
    	// fetches only the first few.
    	return this.srRdd.collect().iterator();
    }
    
    public DistributedDataset transform(Mapper mapper){
    	return _map(this.ctx, this.jsc, this.srRdd, this.sridd, mapper, this.n, this.reducedByFields, this.ordered);
    }
	
	/**
	 * Applies the mapper record by record with Spark map, which keeps partitioning and order
	 * inside partitions. The ordered flag is passed on and the result takes the mapper's
	 * extraction hint.
	 */
	private static DistributedDataset _map(ComputeEngineContext ctx, JavaSparkContext jsc, JavaRDD<SearchResult> srRdd, DistributedDataset sridd,
			                               final Mapper mapper, long n, HashSet<FieldMeta> reducedByFields,
			                               boolean ordered){
		
		// When the mapper asks for it, the data is spread over ten times the current partitions,
		// counted, then resized to about MAP_PARTITION_SIZE records per partition, with at least
		// one. Example: a count of 3.5 times MAP_PARTITION_SIZE gives (int)3.5 = 3 partitions. The
		// count is an eager Spark job and both repartitions are full shuffles.
		if ( mapper.repartition() ){
			
			srRdd = srRdd.repartition(srRdd.getNumPartitions() * 10);
			long count = srRdd.count();
			int numPars = Math.max(1, (int)(count / MAP_PARTITION_SIZE));
			srRdd = srRdd.repartition(numPars);
		}
		
		// Because it is created in a static method, the anonymous function holds no reference to
		// the wrapper, only to mapper, which Spark has to serialize and ship to the executors.
		JavaRDD<SearchResult> ret = srRdd.map(new Function<SearchResult, SearchResult>(){

			private static final long serialVersionUID = 1L;

			public SearchResult call(SearchResult sr) throws Exception {
				return mapper.map(sr);
			}
		});
		
		return new SparkDistributedDataset(ctx, jsc, ret, sridd, mapper.fieldExtractionHint(),
				                           n, reducedByFields, ordered);
	}
	
	/**
	 * Serializable comparator that Spark ships with sortByKey and
	 * repartitionAndSortWithinPartitions. It compares key records field by field, each with its
	 * own direction, and falls back to their seeds.
	 */
	static class SearchResultComparator implements Comparator<SearchResult>, Serializable {

		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unused")
		public SearchResultComparator(SearchResult.FieldMeta[] sFields, SortOrder sortOrder){
			IOrdering[] fields = new IOrdering[sFields.length];
			for ( int i=0; i<sFields.length; i++ ){
				fields[i] = new SortNode(sFields[i].fieldName(), sortOrder);
			}
			init(fields);
		}
		
		public SearchResultComparator(IOrdering[] fields){
			init(fields);
		}
		
		/**
		 * Turns each ordering into a FieldMeta plus a direction multiplier: +1 for ASC and -1 for
		 * any other order. The two arrays stay index-aligned.
		 */
		private void init(IOrdering[] fields){
			int len = fields.length;
			this.sortFields = new FieldMeta[len];
			this.sortOrders = new int[len];
			
			for ( int i=0; i<len; i++ ){
				IOrdering field = fields[i];
				String fieldName = field.getField().getFieldName();
				SortOrder sortOrder = field.getSortOrder();
				int ordering = sortOrder ==  SortOrder.ASC ? 1 : -1;
				this.sortFields[i] = FieldMeta.newFieldMeta(fieldName);
				this.sortOrders[i] = ordering;
			}
		}

		private FieldMeta[] sortFields;
		private int[] sortOrders;
		
		/**
		 * Walks the sort fields in order and returns at the first difference, scaled by that
		 * field's multiplier. Before scaling, a null value ranks below any present value, so nulls
		 * come first under ASC and last under DESC. Example: DESC with lhs null and rhs 5 gives
		 * (-1)*(-1) = 1, so lhs sorts after rhs. Present values are compared by
		 * SearchResultFactory.compareTo.
		 */
		public int compare(SearchResult lhs, SearchResult rhs) {
			int len = this.sortFields.length;
			for ( int i=0; i<len; i++ ){
				FieldMeta fieldName = this.sortFields[i];
				int ordering = this.sortOrders[i];
				Object lhsVal = lhs.getFieldValue(fieldName);
				Object rhsVal = rhs.getFieldValue(fieldName);
				if ( lhsVal == null && rhsVal == null ) {
					continue;
				} else if ( lhsVal != null && rhsVal == null ){
					return 1 * ordering;
				} else if ( lhsVal == null && rhsVal != null ){
					return (-1) * ordering;
				} else if ( null != lhsVal && null != rhsVal ){
				    int ret = SearchResultFactory.getInstance().compareTo(lhsVal, rhsVal);
				    if ( ret != 0 ){
				        return ret * ordering;
				    }
				}
			}
			// When every field ties, seeds decide in ascending order whatever the field directions
			// are; if either seed is missing the records count as equal. _sort puts random seeds
			// on its keys, so records with equal sort values end up in random relative order.
			Long lhsSeed = lhs.seed();
			Long rhsSeed = rhs.seed();
			if ( lhsSeed != null && rhsSeed != null ){
				return lhsSeed.compareTo(rhsSeed);
			}
			return 0;
		}
		
	}
	
	/**
	 * Formats orderings as "name (ORDER)" joined by commas for the sort log line. Example: a
	 * ascending and b descending give "a (ASC),b (DESC)".
	 */
	private static String printByFields(IOrdering[] fields){
	    
	    StringBuilder sb = new StringBuilder();
	    for ( int i=0; i<fields.length; i++ ){
	        IOrdering field = fields[i];
	        String fieldName = field.getField().getFieldName();
	        SortOrder sortOrder = field.getSortOrder();
	        String fieldTxt = String.format("%s (%s)", fieldName, sortOrder.toString());
	        sb.append(fieldTxt);
	        if ( i < fields.length-1 ){
	            sb.append(",");
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Reads the bound for random sort seeds from DFS_MAX_SORT_SEED and falls back to
	 * DEFAULT_MAX_SORT_SEED when the variable is unset or is not a long; a parse failure is logged
	 * and swallowed. A bound of zero or less turns seeding off in _sort.
	 */
	private static long getMaxSortSeed(){
		long maxSeed = DEFAULT_MAX_SORT_SEED;
		String maxSeedStr = System.getenv("DFS_MAX_SORT_SEED");
		if ( null != maxSeedStr ){
			try {
			    maxSeed = Long.valueOf(maxSeedStr);
		    } catch ( Throwable t ){
		    	logger.warn(String.format("could not parse max seed envvar: %s, reason: %s", maxSeedStr, t.getMessage()));
		    }
		}
		return maxSeed;
	}
	
	/**
	 * Reads the partition multiplier for work that follows a join from PAR_BOOST_POST_JOIN, with
	 * DEFAULT_PAR_BOOST_POST_JOIN when absent or unparsable. Callers clamp it to at least 1.0, so
	 * it can only raise a partition count. Example: 8 partitions with boost 2.5 become (int)20.0 =
	 * 20.
	 */
	private static double getPartitionBoostPostJoin(){
	
	    double boost = DEFAULT_PAR_BOOST_POST_JOIN;
	    String boostStr = System.getenv("PAR_BOOST_POST_JOIN");
	    if ( null != boostStr ){
	        try {
	            boost = Double.valueOf(boostStr);
	            logger.info(String.format("partition boost post join overridden by envvar: %.2f", boost));
	        } catch ( Throwable t ){
	            logger.warn(String.format("partition boost post join could not be parsed as double: %s", boostStr));
	        }
	    }
	    logger.info(String.format("partition boost post join set at: %.2f", boost));
	    return boost;
	}
	
	/**
	 * Sorts globally by building a key record for each row and calling sortByKey with
	 * SearchResultComparator. With a positive count it first keeps the top count rows of each hash
	 * partition, sorts only those survivors, then takes count rows to the driver and sends them
	 * back as one partition. The result is always marked ordered.
	 */
	private static DistributedDataset _sort(ComputeEngineContext ctx, JavaSparkContext jsc, JavaRDD<SearchResult> srRdd, DistributedDataset sridd, SortCommand sortCmd,
			                                IOrdering[] orderingFields, ExtractionHint fieldExtractionHint, long n,
			                                HashSet<FieldMeta> reducedByFields, int headImposedLimit){

		// fields starts as the given orderings and is replaced by sortCmd.getBy() when a command
		// is passed. Keys take names from fieldsMeta, built from orderingFields, and types from
		// the same index of fields, so the two arrays must line up, as they do in
		// sort(SortCommand, int), which passes getBy() for both.
		IOrdering[] fields = orderingFields;

		final FieldMeta[] fieldsMeta = new FieldMeta[fields.length];
		int len = fieldsMeta.length;
		for ( int i=0; i<len; i++ ){
			fieldsMeta[i] = SearchResult.FieldMeta.newFieldMeta(fields[i].getField().getFieldName());
		}
		// A count of 0 means no record limit, so the whole dataset is sorted and left distributed.
		int count = 0;
		if ( null != sortCmd ){
		    fields = sortCmd.getBy();
		    count = sortCmd.getCount();
		}
		
		// A head limit only ever tightens the count. Example: count 0 with head limit 100 becomes
		// 100; count 50 with head limit 100 stays 50.
		if ( headImposedLimit > 0 ){
		    int tempCount = count;
		    if ( count == 0 ){
		        count = headImposedLimit;
		    } else {
		        count = Math.min(count, headImposedLimit);
		    }
		    logger.info(String.format("sdd sort: count updated from: %d to head imposed limit: %d", tempCount, count));
		}

		logger.info(String.format("Sort by fields: %s", printByFields(orderingFields)));
		
		// The long bound is narrowed to int because Random.nextInt takes an int bound.
		final int maxSeed = (int)getMaxSortSeed();
		logger.info(String.format("will use max sort seed: %d", maxSeed));
		final IOrdering[] tempFields = fields;
		// Each key holds every sort field: a missing value becomes NullField(false), and each
		// value is converted to the ordering's declared type, so the comparator sees typed values.
		// With seeding on, each key gets a random seed in [0, maxSeed) from a new Random, which
		// the comparator uses only as a final tie-breaker.
		JavaPairRDD<SearchResult, SearchResult> srPairRdd = srRdd.mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>(){

			private static final long serialVersionUID = 1L;

			public Tuple2<SearchResult, SearchResult> call(SearchResult sr)
					throws Exception {
				int len = tempFields.length;
				FieldMeta[] fieldNames = new FieldMeta[len];
				Object[] fieldValues = new Object[len];
				SearchResult.SRHashMap<FieldMeta, Object> key = new SearchResult.SRHashMap<FieldMeta, Object>(len * 2);
				for ( int i=0; i<len; i++ ){
					IOrdering field = tempFields[i];
					FieldMeta fieldName = fieldsMeta[i];
					Object val = sr.getFieldValue(fieldName);
					if ( val == null ){
						val = new NullField(false);
					}
					FieldType fieldType = field.getFieldType();
					val = SearchResultFactory.getInstance().convertValue(val, fieldType);
					key.put(fieldName, val);
					fieldNames[i] = fieldName;
					fieldValues[i] = val;
				}
				SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(key, fieldNames, fieldValues);
				if ( maxSeed > 0 ){
					keySr.setSeed(new Random().nextInt(maxSeed));
				}
				return new Tuple2<SearchResult, SearchResult>(keySr, sr);
			}
			
		});
		
		JavaPairRDD<SearchResult, SearchResult> sortedSrPairRdd;
		
		final int finalCount = count;
		SearchResultComparator comp = new SearchResultComparator(fields);
		// Top-k path. Any row in the overall top count must also be in the top count of its own
		// partition, so trimming each partition first gives the same answer while shrinking the
		// global sort. Example: count 10 over 4 partitions sends at most 40 rows to the global
		// sortByKey.
		if ( finalCount > 0 ){
		    
		    logger.info(String.format("sdd sort: will sort within all partitions first and remove records which are below %d and different", finalCount));
		    
		    int numPars = srPairRdd.getNumPartitions();
		    
		    // sortCmd is read here without a null check. sort(IOrdering[]), union and dedup pass
		    // null with a head limit of -1, so count stays 0 for them and they never reach this
		    // branch.
		    if ( sortCmd.getSource() != null && sortCmd.getSource() instanceof JoinCommand ){
		        
		        // Input that comes straight from a join gets more partitions for the per-partition
		        // sort, using the clamped boost.
		        double boost = getPartitionBoostPostJoin();
		        boost = Math.max(1.0d, boost);
		        numPars = (int)(numPars * boost);
		        numPars = Math.max(numPars, 1);
		        
		        logger.info(String.format("setting partitions to: %d for per partition sort since post join", numPars));
		    }
		    
		    logger.info(String.format("sdd sort: partitioning input dataset to: %d partitions before per partition sort", numPars));
		    
		    // One shuffle both hash-partitions the pairs and sorts each partition by the
		    // comparator, so every partition arrives already ordered for trimming.
		    sortedSrPairRdd = srPairRdd.repartitionAndSortWithinPartitions(new HashPartitioner(numPars), comp);

		    // Passing true keeps the partitioner because the keys are unchanged. Only the first
		    // finalCount pairs of each sorted partition are kept in the buffer.
		    sortedSrPairRdd = sortedSrPairRdd.mapPartitionsToPair(new PairFlatMapFunction<Iterator<Tuple2<SearchResult,SearchResult>>, SearchResult, SearchResult>(){

		        private static final long serialVersionUID = 1L;

		        public Iterator<Tuple2<SearchResult, SearchResult>> call(Iterator<Tuple2<SearchResult, SearchResult>> srKvs){
		            
		            LinkedList<Tuple2<SearchResult, SearchResult>> filteredRecs = new LinkedList<Tuple2<SearchResult, SearchResult>>();
		            
		            long counter = 0;
		            while ( srKvs.hasNext() ){
		                Tuple2<SearchResult, SearchResult> srKv = srKvs.next();
		                counter++;
		                if ( counter <= finalCount ){
		                    filteredRecs.add(srKv);
		                } else {
		                    break;
		                }
		            }
		            
		            // The rest of the partition's iterator is drained instead of abandoned.
		            while ( srKvs.hasNext() ){
		                srKvs.next();
		            }
		            
		            return filteredRecs.iterator();
		        }
		    }, true);
		    
		    // The survivors are sorted again globally, because per-partition order says nothing
		    // about order across partitions.
		    sortedSrPairRdd = sortedSrPairRdd.sortByKey(comp);
		    
		} else {
		    // Without a count, sortByKey range-partitions the whole dataset so that partitions
		    // themselves follow sort order.
		    sortedSrPairRdd = srPairRdd.sortByKey(comp);
		}
		
		// The key record was only for sorting; the original row is kept and the key is dropped.
		srRdd = sortedSrPairRdd.map(new Function<Tuple2<SearchResult,SearchResult>, SearchResult>(){
			private static final long serialVersionUID = 1L;
			public SearchResult call(Tuple2<SearchResult, SearchResult> pair)
					throws Exception {
				return pair._2();
			}
		});
		
		// take(count) reads the sorted RDD partition by partition, so it returns the first count
		// rows in global order, and parallelizing them into one partition keeps that order for
		// later stages. This runs the whole sort eagerly on the driver's request.
		if ( count > 0 ){
		    
			logger.info(String.format("Sort has been invoked with record limits: %d, hence dag: %s ------> would be executed to retrieve the required records", count, srRdd.toDebugString()));
			
			List<SearchResult> srs = srRdd.take(count);
			srRdd = jsc.parallelize(srs, 1);
			
			logger.info(String.format("Curtailed sort to: %d records and distributed back to workers", count));
		}
		
		return new SparkDistributedDataset(ctx, jsc, srRdd, sridd, fieldExtractionHint, n,
                						   reducedByFields, true);		
	}
	
	
	private JavaSparkContext getJavaSparkContext(){
		return this.jsc;
	}
	
    /**
     * Sorts with no command and no head limit, so the full sorted dataset stays distributed.
     */
    public DistributedDataset sort(IOrdering[] fields){
       return _sort(this.ctx, this.jsc, this.srRdd, this.sridd, null, fields, this.fieldExtractionHint, this.n, this.reducedByFields, -1);
    }

    /**
     * The command's own count is capped by headImposedLimit, and its getBy() serves both as the
     * orderings and as the field list.
     */
    public DistributedDataset sort(SortCommand sortCmd, int headImposedLimit) {
        return _sort(ctx, jsc, srRdd, sridd, sortCmd, sortCmd.getBy(), fieldExtractionHint, n, reducedByFields, headImposedLimit);
    }
    
    public DistributedDataset transform(Exploder exploder){
    	return _explode(this.ctx, this.jsc, this.srRdd, this.sridd, exploder, this.n, this.reducedByFields);
    }
	
	/**
	 * Replaces each record with the records the exploder yields, which may be none or many. The
	 * result takes the exploder's extraction hint and is marked unordered.
	 */
	private static DistributedDataset _explode(ComputeEngineContext ctx,
			                                   JavaSparkContext jsc,
			                                   JavaRDD<SearchResult> srRdd, DistributedDataset sridd,
			                                   final Exploder exploder, long n,
			                                   HashSet<FieldMeta> reducedByFields){
		
		JavaRDD<SearchResult> ret = 
				srRdd.flatMap(new FlatMapFunction<SearchResult, SearchResult>(){

					private static final long serialVersionUID = 1L;

					public Iterator<SearchResult> call(SearchResult event)
							throws Exception {
						return exploder.explode(event);
					}
			
		});
		
		return new SparkDistributedDataset(ctx, jsc, ret, sridd, exploder.fieldExtractionHint(), n, reducedByFields, false);
	}
	
	/**
	 * Runs a Spark job over the whole lineage on every call unless the RDD is cached.
	 */
	public long count(){
		return this.srRdd.count();
	}
	
	/**
	 * cache() only marks the RDD for memory storage; nothing is stored until an action runs. All
	 * other wrapper state is copied unchanged.
	 */
	public DistributedDataset cacheMem(){
		JavaRDD<SearchResult> ret = this.srRdd.cache(); 
		return new SparkDistributedDataset(this.ctx, this.jsc, ret, this.sridd, this.fieldExtractionHint, this.n, this.reducedByFields, this.ordered);
	}
	
	/**
	 * Spark refuses to change an RDD's storage level once it has been set, so an RDD that already
	 * has one is returned as the same wrapper. StorageLevel.apply(true, false, true, 1) means disk
	 * only, deserialized, one replica.
	 */
	public DistributedDataset cacheDisk(){
	    
	    if ( !(this.srRdd.getStorageLevel().equals(StorageLevel.NONE())) ){
	        
	        logger.warn(String.format("storage level set hence not enforcing another storage level"));
	        return this;
	    }
	    JavaRDD<SearchResult> ret = this.srRdd.persist(StorageLevel.apply(true, false, true, 1)); 
		return new SparkDistributedDataset(this.ctx, this.jsc, ret, this.sridd, this.fieldExtractionHint, this.n, this.reducedByFields, this.ordered);
	}

	@SuppressWarnings("rawtypes")
    private static long getHandleException(JavaFutureAction<Long> hdl){
        try {
            return hdl.get();
        } catch (Throwable t){
            throw new RuntimeException(t);
        }
    }
	
	/**
	 * Grouped aggregation in three stages: a map-side combine inside each partition, a shuffle
	 * with reduceByKey across partitions, and a final reducer.merge per key. Optional metadata
	 * gathered from the reduced pairs is collected to the driver in between and passed to merge.
	 */
	private static DistributedDataset _reduce(ComputeEngineContext ctx, DistributedDataset dd, DistributedDataset sridd,
			                                 final Reducer reducer, long n){
		
		SparkDistributedDataset sdd = (SparkDistributedDataset)dd;
		// When the reducer asks for it, the input is first cut to LIST_MAX_SIZE records read from
		// the configuration that SplunkConfExtractor extracts from ctx. The value must parse as an
		// int, and the cut follows limit's ordered and unordered rules.
		if ( reducer.limitResultset() ){
		
		    HashMap<FieldMeta, Object> context = SplunkConfExtractor.extract(ctx);
			int limit = Integer.parseInt(context.get(LIST_MAX_SIZE).toString());
			sdd = (SparkDistributedDataset)sdd.limit(limit);
			logger.debug(String.format("Input dataset has been limited: %d", limit));
		}
		
		JavaSparkContext jsc = sdd.getJavaSparkContext();
		JavaRDD<SearchResult> srRdd = sdd.getSrRdd();
		
		// The search id is read only for the log line after the reduce.
		String sid = (String)ctx.get("sid");
		// Filled on the driver from collected metadata before the final merge closure captures it;
		// it stays empty when the reducer needs no metadata or none is produced.
		Map<FieldMeta, SearchObject> executionContext = new HashMap<FieldMeta, SearchObject>();
		
		JavaPairRDD<SearchResult, SearchResult> srPairRdd = srRdd.mapPartitionsToPair(new PairFlatMapFunction<Iterator<SearchResult>, SearchResult, SearchResult>(){

			private static final long serialVersionUID = 1L;

			public Iterator<Tuple2<SearchResult, SearchResult>> call(
					Iterator<SearchResult> srs) throws Exception {

				// Combines records in each partition before any shuffle. reducer.split yields the
				// key and value, a null key drops the record, and a repeated key is combined with
				// reducer.reduce. Grouping relies on SearchResult equals and hashCode. Example:
				// keys a, b, a give two entries, a holding reduce(v1, v3). All distinct keys of a
				// partition are held in memory at once.
				HashMap<SearchResult, SearchResult> srKvsTbl = new HashMap<SearchResult, SearchResult>(SR_HASH_MAP_SIZE);
				
				while ( srs.hasNext() ){
					
					SearchResult sr = srs.next();
					
					Pair<SearchResult, SearchResult> pair = reducer.split(sr);
					
					SearchResult key = pair.first();
					
					if ( key == null ) {
						continue;
					}
					
					SearchResult val = pair.second();
					
					SearchResult calcVal = srKvsTbl.get(key);
					
					if ( calcVal == null ){
						srKvsTbl.put(key, val);
					} else {
						srKvsTbl.put(key, reducer.reduce(calcVal, val));
					}
				}
				
				ArrayList<Tuple2<SearchResult, SearchResult>> retArr = new ArrayList<Tuple2<SearchResult,SearchResult>>(srKvsTbl.size());
				Iterator<Map.Entry<SearchResult, SearchResult>> entries = srKvsTbl.entrySet().iterator();
				
				while ( entries.hasNext() ){
					
					Map.Entry<SearchResult, SearchResult> kv = entries.next();
					retArr.add(new Tuple2<SearchResult, SearchResult>(kv.getKey(), kv.getValue()));
				}
				
				return retArr.iterator();
			}
			
		}, true);
		
		// With the boost applied, partitions rise only for post-join work. Example: 10 partitions
		// and boost 1.5 give 15.
		int numPars = srPairRdd.getNumPartitions();
		HashSet<FieldMeta> reduceByFields = reducer.reduceByFields();
		logger.info(String.format("sdd stats: reduce by fields: %s", reduceByFields.toString()));
		
		if ( reducer.postJoin() ){
		    double boost = getPartitionBoostPostJoin();
            boost = Math.max(1.0d, boost);
            numPars = (int)(numPars * boost);
            numPars = Math.max(numPars, 1);
            logger.info(String.format("reduce partition boosted to: %d since this is post join processing", numPars));
		}
		// An explicit hash partitioning happens only when there are group-by fields. reduceByKey
		// then reuses that partitioner, and Spark's default partitioner picks an existing one, so
		// no second shuffle is added.
		if ( !reduceByFields.isEmpty() ){ 
			srPairRdd = srPairRdd.partitionBy(new HashPartitioner(numPars));
		}
		
		// Partial values from different partitions are combined with the same reducer.reduce, so
		// reduce must be associative and commutative for the result not to depend on how records
		// were split.
		JavaPairRDD<SearchResult, SearchResult> reducedSrPairRdd =
				srPairRdd.reduceByKey(new Function2<SearchResult, SearchResult, SearchResult>() {
					
					private static final long serialVersionUID = 1L;
					public SearchResult call(SearchResult lhs, SearchResult rhs) throws Exception {
						
						return reducer.reduce(lhs, rhs);
					}
				});
		
		// Each reduced pair may emit (FieldMeta, SearchResult) metadata, which is merged per
		// FieldMeta with finalizeMetadata and collected. The value is read from each result under
		// its own FieldMeta, and only Long values enter the execution context, as _Long; others
		// are logged and dropped. isEmpty and collect each run a job.
		if(reducer.metadataRequired()){
			JavaPairRDD<FieldMeta, SearchResult> metadataRDD = reducedSrPairRdd.flatMapToPair(new PairFlatMapFunction<Tuple2<SearchResult,SearchResult>, FieldMeta, SearchResult>() {

				private static final long serialVersionUID = 1L;
				public Iterator<Tuple2<FieldMeta, SearchResult>> call(Tuple2<SearchResult, SearchResult> record) throws Exception {
					
					return reducer.gatherMetadataOnReducedData(record._1, record._2);
				}
			});
			
			if(!metadataRDD.isEmpty()){
				JavaPairRDD<FieldMeta, SearchResult> finalizedMetadataRDD = metadataRDD.reduceByKey(new Function2<SearchResult, SearchResult, SearchResult>() {

					private static final long serialVersionUID = 1L;

					public SearchResult call(SearchResult v1, SearchResult v2) throws Exception {
						return reducer.finalizeMetadata(v1, v2);
					}
				});

				List<Tuple2<FieldMeta, SearchResult>> metadataList = finalizedMetadataRDD.collect();
				for(Tuple2<FieldMeta, SearchResult> mdTuple : metadataList){

					FieldMeta key = mdTuple._1;
					Object value = mdTuple._2.getFieldValue(mdTuple._1);
					logger.info("Metadata Key="+key+", Value="+value);

					if(value instanceof Long){
						executionContext.put(key, (new _Long((Long) value)));
					}else{
						logger.warn("Entry has not been added into the execution context");
					}
				}
			}
		}
        logger.debug("ExecutionContext:::"+executionContext);
        logger.info(String.format("sdd reduce: applied reduce operation: sid: %s", sid));
		// The final merge gets the key, the reduced value and the execution context. The output is
		// unordered, uses NOT_PRECOMPUTED extraction and records the reducer's fields as its
		// reduced-by fields.
		srRdd = reducedSrPairRdd.map(new Function<Tuple2<SearchResult,SearchResult>, SearchResult>(){
			private static final long serialVersionUID = 1L;
			public SearchResult call(Tuple2<SearchResult, SearchResult> pair)
					throws Exception {
				return reducer.merge(pair._1(), pair._2(), executionContext);
			}
		});
		
		return new SparkDistributedDataset(ctx, jsc, srRdd, sridd, ExtractionHint.NOT_PRECOMPUTED,
				                           n, reduceByFields, false);
	}
	
	public DistributedDataset transform(Reducer reducer){
		return _reduce(this.ctx, this, this.sridd, reducer, this.n);
	}
	
	/**
	 * Asking for the current partition count returns this wrapper, flag included. Any other count
	 * shuffles fully, and the new wrapper is unordered.
	 */
	public DistributedDataset repartition(int pars){
	    
	    int currPars = this.srRdd.getNumPartitions();
	    if ( currPars == pars ){
	        return this;
	    }
	    
	    JavaRDD<SearchResult> retSrRdd = this.srRdd.repartition(pars);
	    return new SparkDistributedDataset(ctx, this.jsc, retSrRdd, sridd,
	                                       this.fieldExtractionHint, this.n,
	                                       this.reducedByFields, false);
	}
	
	/**
	 * srdd is the wrapper whose ordered() is checked, so callers pass this dataset itself along
	 * with its RDD. n must be at least 1. take((int)n) scans partitions in order until it has n
	 * rows or runs out, so fewer than n come back for a smaller dataset.
	 */
	private static DistributedDataset _limit(ComputeEngineContext ctx, JavaSparkContext jsc, DistributedDataset srdd,
	                                         JavaRDD<SearchResult> srRdd, DistributedDataset sridd, long n,
	                                         ExtractionHint fieldExtractionHint, HashSet<FieldMeta> reducedByFields,
	                                         boolean ordered){
		
		if ( n <= 0 ){
			throw new IllegalArgumentException("sdd limit: limit value needs to be 1 or more");
		}
		String sid = (String)ctx.get("sid");

		logger.info(String.format("DAG received by limit:\n %s, sid: %s", srRdd.toDebugString(), sid));

		try {
		    List<SearchResult> srsList = srRdd.take((int)n);
		    logger.info(String.format("sdd limit: fetched %d records from dataset based on limit n (or count of records whichever is lower), number of records in list: %d", n, srsList.size()));

		    if ( srdd.ordered() ){//ordered dataset: keep the taken results together in a single partition
		        
		        logger.info(String.format("sdd limit: since dataset is ordered - taken %d search results before parallelizing back again into a single partition", srsList.size()));
		        srRdd = jsc.parallelize(srsList, 1);
		    
		    } else { //unordered dataset: spread the taken results over several partitions

		        logger.info(String.format("sdd limit: unorderd limit case, hence partitioning as required"));

		        // Unlike join, limit accepts a missing "execution.hints" entry and then uses one
		        // partition. numFields defaults to 6 and is passed with n to
		        // defaultPartitionCount.
		        ExecutionHints hints = null;
		        if ( ctx.hasContext("execution.hints") ){
		            hints = (ExecutionHints)ctx.get("execution.hints");
		        }

		        int numFields = 6;
		        if ( ctx.hasContext("numfields") ){
		            numFields = (Integer)ctx.get("numfields");
		        }
		        int numPars = 1;
		        if ( hints != null ) {
		            numPars = hints.defaultPartitionCount(n, numFields);
		        } else {
		            logger.info(String.format("Execution hints not found hence defaulting to %d", numPars));
		        }
		        srRdd = jsc.parallelize(srsList, numPars);

		        logger.info(String.format("sdd limit: unordered input records parallelized back to the workers into %d partitions, num fields use: %d, number of records shuffled: %d", numPars, numFields, srsList.size()));
		    }
		} catch ( Throwable t ){
			// Any failure while taking or redistributing, including a job failure, is logged and
			// rethrown as a RuntimeException that keeps the cause.
			logger.error(String.format("Error in retrieving srs, reason: %s", t.getMessage()), t);
			throw new RuntimeException(String.format("error retrieving search results: %s", t.getMessage()), t);
		}

		return new SparkDistributedDataset(ctx, jsc, srRdd, sridd, fieldExtractionHint, n,
				                           reducedByFields, ordered);
	}

	public DistributedDataset join(DistributedDataset rhsdd, JoinCommand jcmd, boolean lhsRepartition, boolean rhsRepartition){
		return _join(this.ctx, this.jsc, this, rhsdd, jcmd, this.n, lhsRepartition, rhsRepartition);
	}
	
	/**
	 * Builds the join key for one record in clause order, using left or right field names
	 * depending on the side. A missing value becomes NullField(true), so a record lacking a join
	 * field still gets a complete key instead of a null slot.
	 */
	private static SearchResult createKey(boolean lhs, SearchResult sr, final FieldMeta[] leftFields, final FieldMeta[] rightFields){
		
		int len = leftFields.length;
		SearchResult.SRHashMap<FieldMeta, Object> key = new SearchResult.SRHashMap<FieldMeta, Object>(len * 2);
		FieldMeta[] fieldNames = new FieldMeta[len];
		Object[] fieldValues = new Object[len];
		
		for ( int i=0; i<len; i++ ){
			FieldMeta fieldName = lhs == true ? leftFields[i] : rightFields[i];
			Object fieldValue = sr.getFieldValue(fieldName);
			fieldNames[i] = fieldName;
			fieldValues[i] = fieldValue;
			if ( fieldValue == null ){
				fieldValue = new NullField(true);
				fieldValues[i] = fieldValue;
				key.put(fieldName, fieldValue);
			} else {
				key.put(fieldName, fieldValue);
			}
		}
		return SearchResultFactory.getInstance().createSearchResult(key, fieldNames, fieldValues);
	}
	
	/**
	 * Turns each pair into (key, 1) and sums per key, giving one row per distinct key with its
	 * record count. Example: keys a, a, b become (a, 2) and (b, 1).
	 */
	private static JavaPairRDD<SearchResult, Long> getKeyCounts(JavaPairRDD<SearchResult, SearchResult> srPairRdd){
	
		JavaPairRDD<SearchResult, Long> keyOccurrences =
				srPairRdd.mapToPair(new PairFunction<Tuple2<SearchResult,SearchResult>, SearchResult, Long>(){

					private static final long serialVersionUID = 1L;

					public Tuple2<SearchResult, Long> call(
							Tuple2<SearchResult, SearchResult> sr)
							throws Exception {
						return new Tuple2<SearchResult, Long>(sr._1(), 1L);
					}
		
		});
	
		JavaPairRDD<SearchResult, Long> keyCounts =
				keyOccurrences.reduceByKey(new Function2<Long, Long, Long>(){

					private static final long serialVersionUID = 1L;
					public Long call(Long lhsCount, Long rhsCount)
							throws Exception {
						return lhsCount + rhsCount;
					}
		});
		
		return keyCounts;
	}
	
	/**
	 * Salts heavy join keys so that their work spreads over partitions. For each seeded key, the
	 * side with more records gets one random salt per record, and the other side is copied once
	 * per salt value, so every salted record still meets every matching record on the other side
	 * exactly once.
	 */
	private static JavaPairRDD<SearchResult, SearchResult> applySeed(JavaSparkContext jsc, final JavaPairRDD<SearchResult, SearchResult> pairRdd,
	                                                                 final HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>> seeds,
	                                                                 Partitioner p, final boolean lhs){
	    // Broadcasting ships the seed map to each executor once instead of inside every task
	    // closure.
	    final Broadcast<HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>>> seedsbc = jsc.broadcast(seeds);
		JavaPairRDD<SearchResult, SearchResult> justSeed = pairRdd.mapToPair(new PairFunction<Tuple2<SearchResult,SearchResult>, SearchResult, SearchResult>(){

			private static final long serialVersionUID = 1L;
			HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>> seeds = seedsbc.getValue();

			public Tuple2<SearchResult, SearchResult> call(Tuple2<SearchResult, SearchResult> sr) throws Exception {
				
				SearchResult key = sr._1();
				Tuple4<Long, Long, Long, Integer> seedInfo = this.seeds.get(key);
				if ( seedInfo == null ){
				    return sr;
				}
				
				SearchResult val = sr._2();
				long lhsCount = seedInfo._1();
				long rhsCount = seedInfo._2();
				int seed = seedInfo._4();
				
				// Salt in [0, seed). It is used only on the larger side. Example: seed 4 gives
				// salts 0 to 3.
				int seedVal = new Random().nextInt(seed);
				// The left side wins ties, so for each key exactly one side is salted here and the
				// other is copied below.
				if ( ( lhs && lhsCount >= rhsCount ) ||
				     ( !lhs && rhsCount > lhsCount ) ) {
				    
				    key = addSeed(key, seedVal);
				}
				return new Tuple2<SearchResult, SearchResult>(key, val);
			}

		});
		
		// Partitioning here places salted keys by a hash that includes the salt; it is repeated on
		// the result because flatMapToPair drops the partitioner.
		justSeed = justSeed.partitionBy(p);
		
		JavaPairRDD<SearchResult, SearchResult> repeats = justSeed.flatMapToPair(new PairFlatMapFunction<Tuple2<SearchResult,SearchResult>, SearchResult, SearchResult>(){

			private static final long serialVersionUID = 1L;
			HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>> seeds = seedsbc.getValue();
			public Iterator<Tuple2<SearchResult, SearchResult>> call(Tuple2<SearchResult, SearchResult> sr) throws Exception {
				
			    SearchResult key = sr._1();
			    // Records salted above belong to the larger side and pass through once, as do keys
			    // with no seed entry.
			    if ( key.containsField(SEED_VALUE_KEY) ){//if already seeded
			        ArrayList<Tuple2<SearchResult, SearchResult>> ret = new ArrayList<Tuple2<SearchResult,SearchResult>>();
			        ret.add(sr);
			        return ret.iterator();
			    }
				Tuple4<Long, Long, Long, Integer> seedInfo = this.seeds.get(key);
				if ( seedInfo == null ){
					ArrayList<Tuple2<SearchResult, SearchResult>> ret = new ArrayList<Tuple2<SearchResult,SearchResult>>();
					ret.add(sr);
					return ret.iterator();
				}
				
				long lhsCount = seedInfo._1();
				long rhsCount = seedInfo._2();
				int seed = seedInfo._4();
				if ( ( lhs && lhsCount >= rhsCount ) ||
				     ( !lhs && rhsCount > lhsCount ) ) {
					ArrayList<Tuple2<SearchResult, SearchResult>> ret = new ArrayList<Tuple2<SearchResult,SearchResult>>();
					ret.add(sr);
					return ret.iterator();
				}
				
				// The smaller side is copied once per salt value. Example: seed 4 yields the same
				// record salted 3, 2, 1 and 0, so a larger-side record salted r meets exactly one
				// copy.
				final int repeats = seed;
				
				return new Iterator<Tuple2<SearchResult, SearchResult>>(){

					int _repeats = repeats;
					public boolean hasNext() {
						if ( this._repeats > 0 ){
							return true;
						} else {
							return false;
						}
					}

					// The counter drops before use, so salts run from seed-1 down to 0 and hasNext
					// turns false after seed calls.
					public Tuple2<SearchResult, SearchResult> next() {
						this._repeats--;
						SearchResult newkey = sr._1();
						newkey = addSeed(newkey, this._repeats);
						return new Tuple2<SearchResult, SearchResult>(newkey, sr._2());
					}

					public void remove() {
						throw new RuntimeException("remove not supported");
					}
					
				};
			}
			
		});
		
		return repeats.partitionBy(p);
	}
	
	@SuppressWarnings("unused")
	private static JavaPairRDD<Long, Integer> getPartitionCounts(JavaPairRDD<SearchResult, SearchResult> srPairRdd) {
		
		JavaRDD<Tuple2<Integer, Long>> parCounts = srPairRdd.mapPartitionsWithIndex(new Function2<Integer, Iterator<Tuple2<SearchResult,SearchResult>>, Iterator<Tuple2<Integer, Long>>>(){

			private static final long serialVersionUID = 1L;
			public Iterator<Tuple2<Integer, Long>> call(Integer parId, Iterator<Tuple2<SearchResult, SearchResult>> srs)
					throws Exception {
				long count = 0L;
				while ( srs.hasNext() ){
					srs.next();
					count++;
				}
				Tuple2<Integer, Long> parCount = new Tuple2<Integer, Long>(parId, count);
				List<Tuple2<Integer, Long>> ret = new ArrayList<Tuple2<Integer, Long>>();
				ret.add(parCount);
				return ret.iterator();
			}
		}, true);
		
		JavaPairRDD<Integer, Long> pairParCounts = parCounts.mapToPair(new PairFunction<Tuple2<Integer, Long>, Integer, Long>(){

			private static final long serialVersionUID = 1L;
			public Tuple2<Integer, Long> call(Tuple2<Integer, Long> parCount) throws Exception {
				return parCount;
			}
			
		});
		
		pairParCounts = pairParCounts.reduceByKey(new Function2<Long, Long, Long>(){

			private static final long serialVersionUID = 1L;
			public Long call(Long lhs, Long rhs) throws Exception {
				return lhs+rhs;
			}
			
		});
		
		JavaPairRDD<Long, Integer> countPars = pairParCounts.mapToPair(new PairFunction<Tuple2<Integer, Long>, Long, Integer>(){

			private static final long serialVersionUID = 1L;

			public Tuple2<Long, Integer> call(Tuple2<Integer, Long> parCount) throws Exception {
				return new Tuple2<Long, Integer>(parCount._2(), parCount._1());
			}
		});
		
		return countPars.sortByKey(false);
	}
	
	/**
	 * take(top) runs a job; each entry is logged at debug level as partition id then count.
	 */
	private static void printPartitionCounts(JavaPairRDD<Long, Integer> countPars, int top){
		
		List<Tuple2<Long, Integer>> topCountPars = countPars.take(top);
		Iterator<Tuple2<Long, Integer>> tpci =  topCountPars.iterator();
		while ( tpci.hasNext() ){
			Tuple2<Long, Integer> tpc = tpci.next();
			logger.debug(String.format("sdd: partition id: %d -> count: %d", tpc._2(), tpc._1()));
		}
	}
	
	/**
	 * Per-key cartesian threshold, overridable with MAX_JOIN_CARTESIAN_ALLOWED. A blank value is
	 * ignored, while a non-numeric one throws NumberFormatException from Long.valueOf, uncaught.
	 */
	private static long getMaxJoinCartesianAllowed(){
		
		long maxCart = MAX_JOIN_CARTESIAN_ALLOWED;
		String maxCartStr = System.getenv("MAX_JOIN_CARTESIAN_ALLOWED");
		if ( maxCartStr != null && !maxCartStr.trim().isEmpty() ){
			maxCart = Long.valueOf(maxCartStr);
		}
		logger.info(String.format("Max join cartesian per partition: %d", maxCart));
		return maxCart;
	}
	
	/**
	 * Keys whose cartesian reaches the allowed maximum need to be seeded.
	 * 
	 * @param lhsPairRdd
	 * @param rhsPairRdd
	 * @return the keys needing a seed and the estimated join count
	 */
	private static Pair<List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>>, Long>
	calculateJoinStats(JavaPairRDD<SearchResult, SearchResult> lhsPairRdd, JavaPairRDD<SearchResult, SearchResult> rhsPairRdd){

	    // Joining the per-key counts keeps only keys present on both sides, so keys found on one
	    // side only add nothing to the estimate or the seeds. Each key's cartesian is lhsCount
	    // times rhsCount.
	    JavaPairRDD<SearchResult, Long> lhsKeyCounts = getKeyCounts(lhsPairRdd);
	    JavaPairRDD<SearchResult, Long> rhsKeyCounts = getKeyCounts(rhsPairRdd);
	    JavaPairRDD<SearchResult, Tuple2<Long, Long>> joinedKeyCounts = lhsKeyCounts.join(rhsKeyCounts);
	    final long maxCartAllowed = getMaxJoinCartesianAllowed();
	    
	    JavaPairRDD<SearchResult, Tuple4<Long, Long, Long, Integer>> joinStats =
	            joinedKeyCounts.mapToPair(new PairFunction<Tuple2<SearchResult,Tuple2<Long,Long>>, SearchResult, Tuple4<Long, Long, Long, Integer>>(){

	                private static final long serialVersionUID = 1L;

	                public Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>> call(
	                        Tuple2<SearchResult, Tuple2<Long, Long>> keyCounts)
	                        throws Exception {
	                    
	                    long lhsCount = keyCounts._2()._1();
	                    long rhsCount = keyCounts._2()._2();
	                    long cartesian = lhsCount * rhsCount;
	                    
	                    // Keys below the threshold get seed 1, meaning no salting. Otherwise times
	                    // = cartesian / MAX_JOIN_CARTESIAN_ALLOWED + 1 and seed =
	                    // floor(sqrt(times)) + 1. Without the env override both bounds equal that
	                    // constant C. Example: cartesian 8C gives times 9, sqrt 3 and seed 4, so
	                    // each of the 4 salt groups carries about 2C.
	                    if ( cartesian < maxCartAllowed ){
	                        return new Tuple2<SearchResult, Tuple4<Long,Long,Long,Integer>>(keyCounts._1(), new Tuple4<Long, Long, Long, Integer>(lhsCount, rhsCount, cartesian, 1));
	                    }
	                    
	                    long times = cartesian / MAX_JOIN_CARTESIAN_ALLOWED;
	                    times++;
	                    int seed = (int)Math.sqrt(times);
	                    seed += 1;//extra
	                    return new Tuple2<SearchResult, Tuple4<Long,Long,Long,Integer>>(keyCounts._1(), new Tuple4<Long, Long, Long, Integer>(lhsCount, rhsCount, cartesian, seed));
	                }
	    });
	    
	    // Mapping every key to the same key 1 and summing leaves one pair holding the total
	    // cartesian over matching keys, which is the estimated inner-join output.
	    JavaPairRDD<Integer, Long> cartesians = joinStats.mapToPair(new PairFunction<Tuple2<SearchResult, Tuple4<Long,Long,Long,Integer>>, Integer, Long>(){

            private static final long serialVersionUID = 1L;

            public Tuple2<Integer, Long> call(
                    Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>> seedInfo)
                    throws Exception {
                long cartesian = seedInfo._2()._3();
                return new Tuple2<Integer, Long>(1, cartesian);
            }
	        
	    });
	    
	    cartesians = cartesians.reduceByKey(new Function2<Long, Long, Long>(){

            private static final long serialVersionUID = 1L;

            public Long call(Long lhsCart, Long rhsCart) throws Exception {
                return lhsCart + rhsCart;
            }
	    });
	    
	    // Stays -1 when no key matches on both sides, and that value goes on to the partition
	    // count and the max-count guard.
	    long joinCount = -1L;
	    List<Tuple2<Integer, Long>> cartesianVals = cartesians.collect();
	    if ( !cartesianVals.isEmpty() ){
	        
	        joinCount = cartesians.collect().get(0)._2();
	        logger.info(String.format("Estimated total count of the join: %d", joinCount));
	        
	    } else {
	        logger.info(String.format("Estimated join count is either zero or a very small number"));
	    }
	    
	    // Only keys with seed above 1 are kept; they are collected to the driver, so the broadcast
	    // map grows with the number of heavy keys.
	    JavaPairRDD<SearchResult, Tuple4<Long, Long, Long, Integer>> filteredSeeds =
	            joinStats.filter(new Function<Tuple2<SearchResult,Tuple4<Long,Long,Long,Integer>>, Boolean>(){

                    private static final long serialVersionUID = 1L;

                    public Boolean call(
                            Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>> seedInfo)
                            throws Exception {
                        if ( seedInfo._2()._4() > 1 ){
                            return true;
                        }
                        return false;
                    }
	        
	    });
	    
	    List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>> filteredSeedsLocal = filteredSeeds.collect();
	    return new Pair<List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>>, Long>(filteredSeedsLocal, joinCount);
	}
	
	/**
	 * Output-size cap for joins, overridable with DFS_MAX_JOIN_COUNT; a blank value is ignored and
	 * a non-numeric one throws from Long.parseLong, uncaught.
	 */
	private static long getMaxJoinCountAllowed(){
	    
	    long maxJoinCount = DEFAULT_MAX_JOIN_COUNT;
	    String maxJoinCountStr = System.getenv("DFS_MAX_JOIN_COUNT");
	    if ( maxJoinCountStr != null && !maxJoinCountStr.trim().isEmpty() ){
		    maxJoinCount = Long.parseLong(maxJoinCountStr);
	        logger.debug(String.format("max join count set through env var: %s", maxJoinCountStr));
	    }
	    logger.debug(String.format("Max join count allowed: %d, this value can be increased through configuration", maxJoinCount));
	    
	    return maxJoinCount;
	}
	
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so any other value leaves
	 * input recording off.
	 */
	private static boolean recordJoinInputs(){
		
		boolean record = false;
		String recordStr = System.getenv("DFS_RECORD_JOIN_INPUTS");
		if ( null != recordStr ){
			
			try {
				record = Boolean.valueOf(recordStr);
			} catch ( Throwable t ){
				logger.info(String.format("could not parse to-record envvar: %s, reason: %s", "DFS_RECORD_JOIN_INPUTS", t.getMessage()));
			}
		}
		return record;
	}
	
	/**
	 * take(numRecs) runs a job; each pair is logged with the key's and the value's toString.
	 */
	private static void printSample(String message, JavaPairRDD<SearchResult, SearchResult> rdd, int numRecs){
		
		logger.info(String.format("%s --> ", message));
		List<Tuple2<SearchResult, SearchResult>> sample = rdd.take(numRecs);
		Iterator<Tuple2<SearchResult, SearchResult>> si = sample.iterator();
		while ( si.hasNext() ){
			Tuple2<SearchResult, SearchResult> tuple = si.next();
			logger.info(String.format("search result kv >> %s : %s", tuple._1().toString(), tuple._2().toString()));
		}
	}
	
	/**
	 * Explicit clauses win. Otherwise the join is natural, on fields both sources declare,
	 * skipping internal ones. Matching is by equal FieldMeta, including any alias prefix
	 * getSourceFields adds, and without exactly two sources both lists are empty, giving no
	 * clauses.
	 */
	private static JoinNode[] getJoinClauses(JoinCommand jcmd){
		
		if ( jcmd.getJoinClauses().length > 0 ) {
			return jcmd.getJoinClauses();
		}
		
		List<JoinNode> commonFields = new ArrayList<JoinNode>();
		
		FieldMeta[] lhsSourceFields = getSourceFields(jcmd.getSources(), jcmd.getLhsAlias(), true);
		FieldMeta[] rhsSourceFields = getSourceFields(jcmd.getSources(), jcmd.getRhsAlias(), false);
		
		for ( FieldMeta lfield : lhsSourceFields ){
			
			for ( FieldMeta rfield : rhsSourceFields ){
				
				if ( !isInternalFieldToSuppress(false, lfield) && lfield.equals(rfield) ){
					commonFields.add(new JoinNode(lfield.fieldName()));
				}
			}
		}
		
		return commonFields.toArray(new JoinNode[commonFields.size()]);
	}
	
	/**
	 * Pairs each side with its key, persists both, gathers key statistics, sizes and guards the
	 * join, salts heavy keys or co-partitions the sides, runs the join type requested, then merges
	 * each matched pair into one record.
	 */
	private static DistributedDataset _join(final ComputeEngineContext ctx, JavaSparkContext jsc, DistributedDataset lhsdd,
			                                DistributedDataset rhsdd, JoinCommand jcmd, long n, boolean lhsRepartition, boolean rhsRepartition){
		
		JavaRDD<SearchResult> lhsrdd = ((SparkDistributedDataset) lhsdd).getSrRdd();
		JavaRDD<SearchResult> rhsrdd = ((SparkDistributedDataset) rhsdd).getSrRdd();
	    
		// The context must hold "execution.hints": the value is cast without a check and used for
		// the partition count below.
		ExecutionHints hints = (ExecutionHints)ctx.get("execution.hints");
		
		JoinNode[] clauses = getJoinClauses(jcmd);
		
		final FieldMeta[] leftFields = new FieldMeta[clauses.length];
		final FieldMeta[] rightFields = new FieldMeta[clauses.length];
		for ( int i=0; i<clauses.length; i++ ){
			leftFields[i] = SearchResult.FieldMeta.newFieldMeta(clauses[i].getLeftSide().getFieldName());
			rightFields[i] = SearchResult.FieldMeta.newFieldMeta(clauses[i].getRightSide().getFieldName());
		}
		
		JavaPairRDD<SearchResult, SearchResult> lhsPairRdd = lhsrdd.mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>(){

			private static final long serialVersionUID = 1L;
			public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {
				
				SearchResult key = createKey(true, sr, leftFields, rightFields);
				return new Tuple2<SearchResult, SearchResult>(key, sr);
			}
		});
		
		JavaPairRDD<SearchResult, SearchResult> rhsPairRdd = rhsrdd.mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>(){

			private static final long serialVersionUID = 1L;
			public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {
				
				SearchResult key = createKey(false, sr, leftFields, rightFields);
				return new Tuple2<SearchResult, SearchResult>(key, sr);
			}
		});
		
	    int numfields = 6;
	    if ( ctx.hasContext("numfields") ){
	        numfields = (Integer)ctx.get("numfields");
	    }
	    
	    // Persisting to disk matters because the statistics jobs and the join each traverse these
	    // pair RDDs; without it the upstream lineage would be computed again for every pass.
	    lhsPairRdd = lhsPairRdd.persist(StorageLevel.DISK_ONLY());
	    rhsPairRdd = rhsPairRdd.persist(StorageLevel.DISK_ONLY());
		
		// When recording is on, both counts and both samples are extra Spark jobs run before the
		// statistics.
		if ( recordJoinInputs() ){
			logger.info(String.format("input pair rdd counts to the join: lhs: %d, rhs: %d", lhsPairRdd.count(), rhsPairRdd.count()));
			printSample("lhs sample data", lhsPairRdd, MAX_RECORDS_TO_PRINT_TO_LOG);
			printSample("rhs sample data", rhsPairRdd, MAX_RECORDS_TO_PRINT_TO_LOG);
		}

		Pair<List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>>, Long> joinStats = calculateJoinStats(lhsPairRdd, rhsPairRdd);
		long joinCount = joinStats.second();
	    // The output partition count comes from the estimated join size. The one HashPartitioner
	    // is shared by both sides, so they end up co-partitioned and Spark can join them without
	    // another shuffle.
	    int joinPars = hints.defaultPartitionCount(joinCount, numfields);
	    Partitioner p = new HashPartitioner(joinPars);
	    
	    long maxJoinCount = getMaxJoinCountAllowed();
	    
	    // Fails the search before the join runs when the estimated output exceeds the configured
	    // cap.
	    if ( maxJoinCount < joinCount ){
	        throw new RuntimeException(String.format("max join output count exceeded: allowed: %d, actual join count: %d, you can increase the value through configuration", maxJoinCount, joinCount));
	    }
		
	    logger.info(String.format("sdd join: partitioned lhs and rhs: to %d partitions since estimated join output count: %d", joinPars, joinCount));
	    
		List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>> filteredSeeds = joinStats.first();
		// Seeded keys need both sides salted; otherwise both sides are simply partitioned by the
		// shared partitioner.
		if ( !filteredSeeds.isEmpty() ){
		    
		    logger.info(String.format("sdd join: seed requirement detected: %d seeds", filteredSeeds.size()));
		    
		    Iterator<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>> fsli = filteredSeeds.iterator();
		    HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>> seeds = new HashMap<SearchResult, Tuple4<Long,Long,Long,Integer>>();
		    while ( fsli.hasNext() ){
		    	Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>> fsle = fsli.next();
		        SearchResult key = fsle._1();
		        seeds.put(key, fsle._2());
		        long lhsCount = fsle._2()._1();
		        long rhsCount = fsle._2()._2();
		        int seed = fsle._2()._4();
		        logger.info(String.format("sdd join: high cartesian key: %s, lhs count: %d, rhs count: %d, calculated seed: %d", key.getDataMap(), lhsCount, rhsCount, seed));
		    }
		    lhsPairRdd = applySeed(jsc, lhsPairRdd, seeds, p, true);
		    rhsPairRdd = applySeed(jsc, rhsPairRdd, seeds, p, false);
		} else {	    
		    lhsPairRdd = lhsPairRdd.partitionBy(p);
		    rhsPairRdd = rhsPairRdd.partitionBy(p);
		}

		// OUTER is handled the same as FULL. Outer joins fill a missing side with an empty result,
		// which merge replaces with null placeholders named by the source fields.
		JoinType type = jcmd.getJoinType();
		
		final FieldMeta[] leftSourceFields = getSourceFields(jcmd.getSources(), jcmd.getLhsAlias(), true);
		final FieldMeta[] rightsourceFields = getSourceFields(jcmd.getSources(), jcmd.getRhsAlias(), false);
		boolean retainMVFields = false;
		// Defaults to false, in which case merge strips multivalue fields from both sides with
		// filterMVs.
		if ( ctx.hasContext("retain.multi.value.fields") ){
			retainMVFields = (Boolean)ctx.get("retain.multi.value.fields");
		}
		logger.debug(String.format("retain mv fields set to: %b", retainMVFields));
		
		JavaRDD<SearchResult> ret = null;
		if ( type.equals(JoinType.INNER) ){
			JavaPairRDD<SearchResult, Tuple2<SearchResult, SearchResult>> joinedPairRdd = lhsPairRdd.join(rhsPairRdd);
			logger.info(String.format("sdd join: inner join output dataset contains %d partitions", joinedPairRdd.getNumPartitions()));
		    ret = _mergeInner(joinedPairRdd, jcmd, retainMVFields);
		} else if ( type.equals(JoinType.FULL) || type.equals(JoinType.OUTER) ){
			JavaPairRDD<SearchResult, Tuple2<Optional<SearchResult>, Optional<SearchResult>>> joinedPairRdd = lhsPairRdd.fullOuterJoin(rhsPairRdd);
			logger.info(String.format("sdd join: full outer join output dataset contains %d partitions", joinedPairRdd.getNumPartitions()));
			ret = _mergeFullOuter(joinedPairRdd, jcmd, leftSourceFields, rightsourceFields, retainMVFields);
		} else if ( type.equals(JoinType.LEFT) ){
			JavaPairRDD<SearchResult, Tuple2<SearchResult, Optional<SearchResult>>> joinedPairRdd = lhsPairRdd.leftOuterJoin(rhsPairRdd);
			logger.info(String.format("sdd join: left outer join output dataset contains %d partitions", joinedPairRdd.getNumPartitions()));
			ret = _mergeLeftOuter(joinedPairRdd, jcmd, rightsourceFields, retainMVFields);
		} else if ( type.equals(JoinType.RIGHT) ) {
			JavaPairRDD<SearchResult, Tuple2<Optional<SearchResult>, SearchResult>> joinedPairRdd = lhsPairRdd.rightOuterJoin(rhsPairRdd);
			logger.info(String.format("sdd join: right outer join output dataset contains %d partitions", joinedPairRdd.getNumPartitions()));
			ret = _mergeRightOuter(joinedPairRdd, jcmd, leftSourceFields, retainMVFields);
		} else {
			throw new RuntimeException(String.format("sdd join: join type %s not supported", type));
		}
		
		// The companion of the result is rebuilt from the left side's companion and that
		// companion's own companion, so the left companion must be a Spark dataset and not null.
		JavaRDD<SearchResult> sriRdd = ((SparkDistributedDataset)lhsdd.getsriDD()).getSrRdd();
		DistributedDataset sridd = new SparkDistributedDataset(ctx, jsc, sriRdd, lhsdd.getsriDD().getsriDD(), ExtractionHint.NOT_PRECOMPUTED, n, new HashSet<FieldMeta>(), false);
		
		return new SparkDistributedDataset(ctx, jsc, ret, sridd, ExtractionHint.NOT_PRECOMPUTED, n, new HashSet<FieldMeta>(), false);
	}
	
	/**
	 * Lists the fields a join source declares, prefixed with the alias when one is given. It
	 * returns the left or right source only when exactly two exist, skips the "*" entry, and
	 * otherwise returns an empty array.
	 */
	private static FieldMeta[] getSourceFields(CommandNode[] sources, String alias, boolean isLeft){
		
		FieldMeta[] sourceFields = new FieldMeta[0];
		
		if ( null != sources && sources.length == 2 ){
		    
		    int index = isLeft == true ? 0 : 1;
            FieldProperties[] fieldProperties = sources[index].getFieldPropertiesArray();
            List<FieldMeta> fields = new ArrayList<FieldMeta>();
            if(fieldProperties!=null){
                for(FieldProperties fieldProperty: fieldProperties){
                    if("*".equals(fieldProperty.getName())){
                        continue;
                    }
                    if(alias != null && alias.trim().length()>0){
                        fields.add(SearchResult.FieldMeta.newFieldMeta(alias+"."+fieldProperty.getName()));
                    }else{
                        fields.add(SearchResult.FieldMeta.newFieldMeta(fieldProperty.getName()));
                    }
                    
                }
            }
            return fields.toArray(sourceFields);
        }

		return sourceFields;
	}
	/**
	 * Returns a new key with SEED_VALUE_KEY appended to copies of the data map and both arrays,
	 * leaving the old key unchanged. A key that already holds a seed is rejected, so a record is
	 * never salted twice.
	 */
	private static SearchResult addSeed(SearchResult sr, int seedVal){
		
		if ( sr.containsField(SEED_VALUE_KEY) ){
			throw new RuntimeException(String.format("key is already seeded: %s", sr.toString()));
		}
		HashMap<FieldMeta, Object> dataPrev = sr.getDataMap();
		SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>(dataPrev);
		
		FieldMeta[] fields = sr.getFieldNames();
		Object[] vals = sr.getFieldValues();
		
		FieldMeta[] newFields = new FieldMeta[fields.length+1];
		Object[] newVals = new Object[vals.length+1];
		
		System.arraycopy(fields, 0, newFields, 0, fields.length);
		System.arraycopy(vals, 0, newVals, 0, vals.length);
		
		data.put(SEED_VALUE_KEY, seedVal);
		newFields[newFields.length-1] = SEED_VALUE_KEY;
		newVals[newVals.length-1] = seedVal;
		return SearchResultFactory.getInstance().createSearchResult(data, newFields, newVals);
	}

	/**
	 * alias must not be null. Example: "a" gives "a." while an empty alias gives "", so fields
	 * then stay unprefixed.
	 */
	public static String getAliasPrefix(String alias) {
		if (alias.isEmpty()) {
			return alias;
		}
		return alias + ".";
	}
	
	/**
	 * Both sides are present for an inner join, so no placeholder field lists are needed.
	 */
	private static JavaRDD<SearchResult> _mergeInner(JavaPairRDD<SearchResult, Tuple2<SearchResult, SearchResult>> joinedPairRdd,
			                                     final JoinCommand jcmd, final boolean retainMVFields){
		
    	final String lhsAliasPrefix = getAliasPrefix(jcmd.getLhsAlias());
		final String rhsAliasPrefix = getAliasPrefix(jcmd.getRhsAlias());
		JavaRDD<SearchResult> ret = 
				joinedPairRdd.map(new Function<Tuple2<SearchResult,Tuple2<SearchResult,SearchResult>>, SearchResult>(){
			
			private static final long serialVersionUID = 1L;
			public SearchResult call(Tuple2<SearchResult, Tuple2<SearchResult, SearchResult>> tuple) throws Exception {
				SearchResult key = tuple._1();
				SearchResult lhs = tuple._2()._1();
				SearchResult rhs = tuple._2()._2();
				
				return merge(key, lhsAliasPrefix, lhs, rhsAliasPrefix, rhs, new FieldMeta[0], new FieldMeta[0], retainMVFields);
			}	
		});
		
		return ret;
	}
	
	/**
	 * Either side may be missing; the left and right source fields name the null placeholders.
	 */
	private static JavaRDD<SearchResult> _mergeFullOuter(JavaPairRDD<SearchResult, Tuple2<Optional<SearchResult>, Optional<SearchResult>>> joinedPairRdd,
            									 final JoinCommand jcmd, final FieldMeta[] leftFields, final FieldMeta[] rightFields, final boolean retainMVFields){
		
		final String lhsAliasPrefix = getAliasPrefix(jcmd.getLhsAlias());
		final String rhsAliasPrefix = getAliasPrefix(jcmd.getRhsAlias());
		JavaRDD<SearchResult> ret = 
				joinedPairRdd.map(new Function<Tuple2<SearchResult,Tuple2<Optional<SearchResult>,Optional<SearchResult>>>, SearchResult>(){
					
					private static final long serialVersionUID = 1L;
					public SearchResult call(
							Tuple2<SearchResult, Tuple2<Optional<SearchResult>, Optional<SearchResult>>> tuple) throws Exception {
						
						SearchResult key = tuple._1();
						SearchResult lhs = SearchResultFactory.getInstance().emptyResult();
						if ( tuple._2()._1().isPresent() ){
							lhs = tuple._2()._1().get(); 
						}
						SearchResult rhs = SearchResultFactory.getInstance().emptyResult();
						if ( tuple._2()._2().isPresent() ){
							rhs = tuple._2()._2().get();
						}
						
						return merge(key, lhsAliasPrefix, lhs, rhsAliasPrefix, rhs, leftFields, rightFields, retainMVFields);
					}
					
				});
		
		return ret;
	}
	
	/**
	 * Only the right side can be missing, so only rightFields are passed as placeholders.
	 */
	private static JavaRDD<SearchResult> _mergeLeftOuter(JavaPairRDD<SearchResult, Tuple2<SearchResult, Optional<SearchResult>>> joinedPairRdd,
			                                     final JoinCommand jcmd, final FieldMeta[] rightFields, final boolean retainMVFields){
		
		final String lhsAliasPrefix = getAliasPrefix(jcmd.getLhsAlias());
		final String rhsAliasPrefix = getAliasPrefix(jcmd.getRhsAlias());
		JavaRDD<SearchResult> ret = 
				joinedPairRdd.map(new Function<Tuple2<SearchResult,Tuple2<SearchResult,Optional<SearchResult>>>, SearchResult>(){
					
					private static final long serialVersionUID = 1L;
					public SearchResult call(
							Tuple2<SearchResult, Tuple2<SearchResult, Optional<SearchResult>>> tuple)
							throws Exception {
						
						SearchResult key = tuple._1();
						SearchResult lhs = tuple._2()._1();
						SearchResult rhs = SearchResultFactory.getInstance().emptyResult();
						if ( tuple._2()._2().isPresent() ){
							rhs = tuple._2()._2().get();
						}
						return merge(key, lhsAliasPrefix, lhs, rhsAliasPrefix, rhs, new FieldMeta[0], rightFields, retainMVFields);
					}
			
		});
		
		return ret;
	}
	
	/**
	 * Only the left side can be missing, so only leftFields are passed as placeholders.
	 */
	private static JavaRDD<SearchResult> _mergeRightOuter(JavaPairRDD<SearchResult, Tuple2<Optional<SearchResult>, SearchResult>> joinedPairRdd,
                								 final JoinCommand jcmd, final FieldMeta[] leftFields, final boolean retainMVFields){
		
		final String lhsAliasPrefix = getAliasPrefix(jcmd.getLhsAlias());
		final String rhsAliasPrefix = getAliasPrefix(jcmd.getRhsAlias());
		JavaRDD<SearchResult> ret = 
				joinedPairRdd.map(new Function<Tuple2<SearchResult,Tuple2<Optional<SearchResult>,SearchResult>>, SearchResult>(){
					
					private static final long serialVersionUID = 1L;
					public SearchResult call(
							Tuple2<SearchResult, Tuple2<Optional<SearchResult>, SearchResult>> tuple)
							throws Exception {
						
						SearchResult key = tuple._1();
						SearchResult lhs = SearchResultFactory.getInstance().emptyResult();
						if ( tuple._2()._1().isPresent() ){
							lhs = tuple._2()._1().get();
						}
						SearchResult rhs = tuple._2()._2();
						
						return merge(key, lhsAliasPrefix, lhs, rhsAliasPrefix, rhs, leftFields, new FieldMeta[0], retainMVFields);
					}
			
		});
		
		return ret;
	}
	
	/**
	 * Builds one output record from a joined pair. Left fields come first, then right fields, with
	 * alias prefixes on non-internal names; an empty side is replaced by null placeholders for its
	 * source fields.
	 */
	private static SearchResult merge(SearchResult key, String lhsAliasPrefix, SearchResult lhs, String rhsAliasPrefix, SearchResult rhs,
			                          FieldMeta[] leftFields, FieldMeta[] rightFields, boolean retainMVFields){
		
		FieldMeta[] lhsFieldNames = null;
		Object[] lhsFieldValues = null;
		
		FieldMeta[] rhsFieldNames = null;
		Object[] rhsFieldValues = null;
		if(!retainMVFields){
			lhs = lhs.filterMVs();
			rhs = rhs.filterMVs();
		}
		int lhsLen = 0;
		if ( null != lhs ){
			lhsFieldNames = lhs.getFieldNames();
			lhsFieldValues = lhs.getFieldValues();
			lhsLen = lhsFieldValues.length;
		}
		
		int rhsLen = 0;
		if ( null != rhs ){
			rhsFieldNames = rhs.getFieldNames();
			rhsFieldValues = rhs.getFieldValues();
			rhsLen = rhsFieldNames.length;
		}
		
		// Upper bound on slots: each side counts its real fields, or its placeholders when empty.
		// Example: 3 left fields and an empty right side with 2 right fields give 5 slots.
		int totalLen = (lhsLen == 0 ? leftFields.length : lhsLen) + (rhsLen == 0 ? rightFields.length : rhsLen);
		
		FieldMeta[] fields = new FieldMeta[totalLen];
		Object[] vals = new Object[totalLen];
		SearchResult.SRHashMap<FieldMeta, Object> ret = new SearchResult.SRHashMap<FieldMeta, Object>(totalLen * 2);
		
		// Slots are filled one after another, so skipped fields leave no gaps; filled counts them.
		int filled = 0;
		
		if ( null != lhs ){
			
		    // Placeholders are not prefixed here because getSourceFields already added the alias.
		    if ( lhsLen == 0 ){
		        
		        for ( int i=0; i<leftFields.length; i++ ){
		            FieldMeta fieldName = leftFields[i];
		            if ( !isInternalFieldToSuppress(retainMVFields, fieldName) ){
		                Object fieldValue = new NullField(true);
		                ret.put(fieldName, fieldValue);
		                fields[filled] = fieldName;
		                vals[filled++] = fieldValue;
		            }
		        }
		    } else {
		        
		        // Left fields get the left alias unless internal. Example: with alias "L", "host"
		        // becomes "L.host" while "_time" stays "_time".
		        for ( int i=0; i<lhsLen; i++ ){
                    FieldMeta fieldName = lhsFieldNames[i];
                    Object fieldValue = lhsFieldValues[i];
                    FieldMeta newFieldName = null;
                    if ( isInternalFieldToSuppress(retainMVFields, fieldName) ){
                        newFieldName = fieldName;
                    } else {
                        newFieldName = SearchResult.FieldMeta.newFieldMeta(lhsAliasPrefix + fieldName);
                    }
                    ret.put(newFieldName, fieldValue);
                    fields[filled] = newFieldName;
                    vals[filled++] = fieldValue;
                }
		    }
		}
		
		if ( null != rhs ){
			
            if ( rhsLen == 0 ){
		        for ( int i=0; i<rightFields.length; i++ ){
                    FieldMeta fieldName = rightFields[i];
                    if ( !isInternalFieldToSuppress(retainMVFields, fieldName) ){
                        if ( !ret.containsKey(fieldName) ){//_time, _indextime, other internal fields
                            Object fieldValue = new NullField(true);
                            ret.put(fieldName, fieldValue);
                            fields[filled] = fieldName;
                            vals[filled++] = fieldValue;
                        }
                    }
                }
		    } else {
		        for ( int i=0; i<rhsLen; i++ ){
                    FieldMeta fieldName = rhsFieldNames[i];
                    Object fieldValue = rhsFieldValues[i];
                    FieldMeta newFieldName = null;
                    // An internal right field that the left side already set is skipped, so the
                    // left value wins for fields such as _time.
                    if ( isInternalFieldToSuppress(retainMVFields, fieldName) ){
                        newFieldName = fieldName;
                        if ( ret.containsKey(newFieldName) ){//_time, _indextime, other internal fields
                            continue;
                        }
                    } else {
                        // With an empty right alias no prefix is added, so a name can collide with
                        // a left one. Example: both aliases empty, left host=a and right host=b
                        // leave a single host slot holding b.
                        newFieldName = SearchResult.FieldMeta.newFieldMeta(rhsAliasPrefix + fieldName);
                    }
                    // A field the lhs side already holds takes the rhs value in its own slot.
                    if ( ret.containsKey(newFieldName) ){
                        vals[Arrays.asList(fields).indexOf(newFieldName)] = fieldValue;
                    } else {
                        fields[filled] = newFieldName;
                        vals[filled++] = fieldValue;
                    }
                    ret.put(newFieldName, fieldValue);
                }
            }
		}
		
		// The arrays are cut to the slots actually filled, since skipped and replaced fields leave
		// unused tail slots.
		return SearchResultFactory.getInstance().createSearchResult(ret, Arrays.copyOf(fields, filled), Arrays.copyOf(vals, filled));
	}

	/**
	 * Names starting with "_" count as internal, except "__mv_" names when multivalue fields are
	 * retained; "prestats_reserved_" and "psrsvd_" names also count. Example: "_time" gives true,
	 * "__mv_x" gives false when retaining and true otherwise, and "host" gives false.
	 */
	private static boolean isInternalFieldToSuppress(boolean retainMVFields, FieldMeta field) {
		// underscore fields are internal, unless they are __mv_ fields that are to be retained
		if ( field != null && field.length() != 0 && field.charAt(0) == '_'  && !(retainMVFields && field.fieldName() != null && field.length() >= 4 && field.fieldName().startsWith("__mv_"))) {
			return true;
		}
        // Suppress all fields with name psrsvd_* or prestats_reserved_*
        else if ( field != null && field.fieldName() != null &&
                (field.fieldName().startsWith("prestats_reserved_") || field.fieldName().startsWith("psrsvd_")) ) {
            return true;
        }
		return false;
	}
	
	public int partitions(){
		return this.srRdd.getNumPartitions();
	}
	
	public ExtractionHint fieldExtractionHint() {
		return this.fieldExtractionHint;
	}
	
	public DistributedDataset transform(final Reporter reporter){
		
		return _report(this.ctx, this.jsc, this.srRdd, this.sridd, reporter, this.fieldExtractionHint, this.n, this.reducedByFields, this.ordered);
	}
	
	/**
	 * Calls the reporter for each record with its partition index. The whole partition is buffered
	 * into a list first, so all report calls for a partition finish before any record moves
	 * downstream, and the partition must fit in memory.
	 */
	private static DistributedDataset _report(ComputeEngineContext ctx, JavaSparkContext jsc,
			                                  JavaRDD<SearchResult> srRdd, DistributedDataset sridd,
			                                  final Reporter reporter, ExtractionHint fieldExtractionHint,
			                                  long n, HashSet<FieldMeta> reducedByFields, boolean ordered){
	
		JavaRDD<SearchResult> ret = srRdd.mapPartitionsWithIndex(new Function2<Integer, Iterator<SearchResult>, Iterator<SearchResult>>(){

			private static final long serialVersionUID = 1L;

			public Iterator<SearchResult> call(Integer parId, Iterator<SearchResult> srs) throws Exception {
				
				List<SearchResult> reported = new ArrayList<SearchResult>();
				while( srs.hasNext() ){
					SearchResult sr = srs.next();
					reporter.report(parId, sr);
					reported.add(sr);
				}
				
				return reported.iterator();
			}
		}, true);
		
		return new SparkDistributedDataset(ctx, jsc, ret, sridd, fieldExtractionHint, n, reducedByFields, ordered);
	}
	
	public DistributedDataset transform(final Filter filter){
		
		return _filter(this.ctx, this.jsc, this.srRdd, this.sridd, this.fieldExtractionHint, filter, this.n, this.reducedByFields, this.ordered);
	}
	
	/**
	 * Keeps records the filter accepts. Spark filter keeps relative order inside partitions, so
	 * the ordered flag is passed on.
	 */
	private static DistributedDataset _filter(ComputeEngineContext ctx, JavaSparkContext jsc,
							                  JavaRDD<SearchResult> srRdd, DistributedDataset sridd,
							                  ExtractionHint fieldExtractionHint,
							                  final Filter filter, long n, HashSet<FieldMeta> reducedByFields, boolean ordered){
		
		JavaRDD<SearchResult> ret = srRdd.filter(new Function<SearchResult, Boolean>(){

			private static final long serialVersionUID = 1L;

			public Boolean call(SearchResult sr) throws Exception {
				
				return filter.accept(sr);
			}
			
		});
		
		return new SparkDistributedDataset(ctx, jsc, ret, sridd, fieldExtractionHint, n, reducedByFields, ordered);
	}
	
	@Override
	public DistributedDataset resetSearchResults(List<SearchResult> srs, int numPars) {

		// The records are redistributed over numPars partitions and the result is marked
		// unordered.
		JavaRDD<SearchResult> ret = jsc.parallelize(srs, numPars);
		return new SparkDistributedDataset(this.ctx, jsc, ret, this.sridd, this.fieldExtractionHint, this.n, this.reducedByFields, false);
	}

	/**
	 * Returns the stored set itself, so a caller's change reaches this wrapper and every wrapper
	 * sharing that set.
	 */
	public HashSet<FieldMeta> getReducedByFields() {
		return this.reducedByFields;
	}

    public DistributedDataset limit(long n) {
        return _limit(this.ctx, this.jsc, this, this.srRdd, this.sridd, n, this.fieldExtractionHint, this.reducedByFields, this.ordered);
    }
 
    /**
     * Tags every record with _dataset_index set to datasetId and _dataset_streaming set to true
     * for streaming data or null otherwise, merging the tags in with the factory's merge. next
     * returns null when the input is exhausted instead of throwing.
     */
    public static JavaRDD<SearchResult> _mapPartitionsWithDatasetId(JavaRDD<SearchResult> rdd, final int datasetId, final boolean streaming) {
    		final FieldMeta[] datasetFields = {newFieldMeta("_dataset_index"), newFieldMeta("_dataset_streaming")};
    		return rdd.mapPartitions(new FlatMapFunction<Iterator<SearchResult>,SearchResult>() {

				private static final long serialVersionUID = 1L;

				@Override
				public Iterator<SearchResult> call(final Iterator<SearchResult> srIterator) throws Exception {
					return new Iterator<SearchResult>() {
						@Override
						public boolean hasNext() {
							return srIterator.hasNext();
						}

						@Override
						public SearchResult next() {
							if (hasNext()) {
								return SearchResultFactory.getInstance().merge(srIterator.next(),
										SearchResultFactory.getInstance().createSearchResult(datasetFields, new Object[]{datasetId, streaming ? true : null}));
							} else {
								return null;
							}
						}
						@Override
						public void remove() {
						}
					};
				}
    		}, true);
    }
    
    /**
     * Prepares one union input. With repartitioning requested it goes to the repartition variant;
     * otherwise a streaming input with sort fields is sorted globally. Every input ends tagged
     * with its dataset id.
     */
    private static JavaRDD<SearchResult> _sort_union_dataset(JavaRDD<SearchResult> rdd, final int datasetId, final boolean streamingDataset, int partitions, UnionCommand ucmd) {
    	final IOrdering[] sortByFields = ucmd.getSortByFields();
    	final FieldMeta[] fieldsMeta = new FieldMeta[sortByFields.length];
    	for (int i=0; i<sortByFields.length; i++) {
    		fieldsMeta[i] = newFieldMeta(sortByFields[i].getField().getByName());
    	}
    	
    	if (ucmd.repartition()) {
        	return _repartition_sort_union_dataset(rdd, datasetId, streamingDataset, ucmd.getSortByFields(), fieldsMeta, partitions);   
    	}
    	
    	if (streamingDataset && sortByFields.length > 0) {
    		
    		// Keys hold the raw field values, with no NullField substitution, type conversion or
    		// seed, so records with equal values compare as equal.
    		JavaPairRDD<SearchResult,SearchResult> prdd = rdd.mapToPair(
    			new PairFunction<SearchResult, SearchResult, SearchResult>() {

					private static final long serialVersionUID = 1L;
					
					@Override
					public Tuple2<SearchResult, SearchResult> call(SearchResult sr)
							throws Exception {
						
						final int len = sortByFields.length;
						SearchResult.FieldMeta[] fieldNames = new SearchResult.FieldMeta[len];
						Object[] fieldValues = new Object[len];
						SearchResult.SRHashMap<SearchResult.FieldMeta, Object> key = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(len * 2);
						for ( int i=0; i<len; i++ ){
							FieldMeta fieldName = fieldsMeta[i];
							Object val = sr.getFieldValue(fieldName);
							key.put(fieldName, val);
							fieldNames[i] = fieldName;
							fieldValues[i] = val;
						}
						
						return new Tuple2<SearchResult, SearchResult>(SearchResultFactory.getInstance().createSearchResult(key, fieldNames, fieldValues), sr);
					}
    			
    		});
    		
    		SearchResultComparator comp = new SearchResultComparator(sortByFields);
    		JavaPairRDD<SearchResult,SearchResult> sortedrdd = prdd.sortByKey(comp); 
    		rdd = sortedrdd.map(new Function<Tuple2<SearchResult,SearchResult>, SearchResult>() {

    			private static final long serialVersionUID = 1L;

				@Override
				public SearchResult call(Tuple2<SearchResult, SearchResult> v1)
						throws Exception {
					return v1._2;
				}
    		});
    	}
    	
    	return _mapPartitionsWithDatasetId(rdd, datasetId, streamingDataset);
    }
    
    /**
     * Delegates to PrimeUtils with a new instance per call, and the partitioner below calls it for
     * every record.
     */
    private static int closestPrimeNumber(int num) {
    	return new PrimeUtils().getClosestPrime(num);
    }
    
    /**
     * Partitions a streaming input by its first sort field and sorts each partition, without a
     * global order across partitions.
     */
    private static JavaRDD<SearchResult> _repartition_sort_union_dataset(JavaRDD<SearchResult> rdd, final int datasetId, final boolean streamingDataset, final IOrdering[] sortByFields, 
    			                                                final FieldMeta[] fieldsMeta, int partitions) {
		if (streamingDataset && sortByFields.length > 0) {
			JavaPairRDD<SearchResult,SearchResult> prdd = rdd.mapToPair(
	        			new PairFunction<SearchResult, SearchResult, SearchResult>() {
							private static final long serialVersionUID = 1L;
							
							@Override
							public Tuple2<SearchResult, SearchResult> call(SearchResult sr)
									throws Exception {
								
								final int len = sortByFields.length;
								SearchResult.FieldMeta[] fieldNames = new SearchResult.FieldMeta[len];
								Object[] fieldValues = new Object[len];
								SearchResult.SRHashMap<SearchResult.FieldMeta, Object> key = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(len * 2);
								for ( int i=0; i<len; i++ ){
									FieldMeta fieldName = fieldsMeta[i];
									Object val = sr.getFieldValue(fieldName);
									key.put(fieldName, val);
									fieldNames[i] = fieldName;
									fieldValues[i] = val;
								}
								
								return new Tuple2<SearchResult, SearchResult>(SearchResultFactory.getInstance().
										                                      createSearchResult(key, fieldNames, 
										                                    		  fieldValues), sr);
							}
			    			
					});
			
			int newPars = closestPrimeNumber(partitions);
			logger.info("Repartition and sort within partitions " +newPars);
			// The first sort field drives partitioning and must hold a TimeField in every key, as
			// getPartition casts it without a check.
			final FieldMeta fieldName = fieldsMeta[0];
			prdd = prdd.repartitionAndSortWithinPartitions(new Partitioner() {
				private static final long serialVersionUID = 1L;

				// Records with the same time value hash to the same partition. The index is the
				// absolute value of the time field hash modulo the closest prime to newPars.
				public int getPartition(Object key) {
					SearchResult k = (SearchResult)key;
					TimeField timeField = (TimeField)k.getFieldValue(fieldName);
					return Math.abs(timeField.hashCode() % closestPrimeNumber(newPars));
			    }

				public int numPartitions() {
					return newPars;
				}
			}, new SearchResultComparator(sortByFields));
			
	    	rdd = prdd.map(new Function<Tuple2<SearchResult,SearchResult>, SearchResult>() {

				private static final long serialVersionUID = 1L;

				@Override
				public SearchResult call(Tuple2<SearchResult, SearchResult> v1)
						throws Exception {
					return v1._2;
				}
	    	});
		}
		return _mapPartitionsWithDatasetId(rdd, datasetId, streamingDataset);
    }
    
    /**
     * For a cursored union, sorts globally by dataset index ascending, then streaming tag
     * ascending, then _time descending; otherwise returns this wrapper.
     */
    @Override
	public DistributedDataset customUnion(UnionCommand ucmd) {
		if (ucmd.cursored()) {
			final IOrdering[] sortByFields = new IOrdering[]{new SortNode("_dataset_index", SortOrder.ASC),
					new SortNode("_dataset_streaming", SortOrder.ASC),
					new SortNode("_time", SortOrder.DESC)};
			return sort(sortByFields);

		}
		return this;
	}

    @Override
	public DistributedDataset union(List<DistributedDataset> rhs, UnionCommand ucmd, boolean streaming) {
		// The union needs at least one other dataset, but this is checked only when assertions
		// are enabled.
		assert rhs.size() > 0;
		// Counts partitions of the right-hand datasets only; the total sets the sort partition
		// hint and the coalesce target.
		int totalPartitions = 0;
		for (int i = 0; i < rhs.size(); i++) {
			totalPartitions += ((SparkDistributedDataset)rhs.get(i)).getSrRdd().getNumPartitions();
		}
		CommandNode[] sources = ucmd.getSources();

		// Dataset ids: with streaming every right-hand input gets 1; otherwise they get 2, 3 and
		// so on. sourcesIndex starts where the right-hand sources begin. Example: non-streaming, 3
		// sources and 2 inputs give sourcesIndex 1 and ids 2 and 3.
		int datasetId = 1;
		int sourcesIndex = 0;
		//if union is not used after primary dataset sources[0] will be streaming and thus datasetId should be 2 for first rhs2 dataset
		if (!streaming) {
			datasetId++;
			//if source has no streaming source and all are non-streaming sources sources[0] would be from rhs
			//else sources[0] would be primary from outer
			if (rhs.size() == sources.length) {
				sourcesIndex = 0;
			} else {
				sourcesIndex = sources.length - rhs.size();
			}
		}
		DistributedDataset rhsSridd = null;
		List<JavaRDD<SearchResult>> rdds = new ArrayList<JavaRDD<SearchResult>>();
		for (int i = 0; i < rhs.size(); i++) {
			SparkDistributedDataset srdd = (SparkDistributedDataset)rhs.get(i);
			JavaRDD<SearchResult> rdd = srdd.getSrRdd();
			if (rhsSridd == null) {
				rhsSridd = srdd.getsriDD();
			}
			if (ucmd.sort()) {
				// An input counts as streaming when the whole union is streaming or when its
				// source is an SP_STREAM command; sources are walked in step with the inputs.
				rdd = _sort_union_dataset(rdd, datasetId, streaming || sources[sourcesIndex].getCommandType() == CommandType.SP_STREAM,
						                  totalPartitions/rhs.size(), ucmd);
			}
			rdds.add(rdd);
			logger.debug("[rhs] fieldExtractionHint=" + srdd.fieldExtractionHint + ", reducedByFields=" + srdd.reducedByFields + ", partitioner=" + rdd.partitioner() + ", No. partition=" + rdd.getNumPartitions());
			//if union is not used after primary dataset sources[0] will be streaming and thus datasetId should be 2
			if (!streaming) {
				datasetId++;
			}
			sourcesIndex++;
		}
		
        // This dataset's own RDD goes first and is not tagged or sorted by the loop above.
        rdds.add(0, getSrRdd());
        JavaRDD<SearchResult> urdd = jsc.union(rdds.toArray(new JavaRDD[0]));
        // Persisting to disk keeps later passes, such as the cursored sort's jobs, from computing
        // all inputs again.
        urdd = urdd.persist(StorageLevel.DISK_ONLY());
        // coalesce(int) merges partitions without a shuffle, so it only lowers the count and
        // leaves it unchanged when already at or below totalPartitions.
        if (ucmd.coalesce()) {
        	urdd = urdd.coalesce(totalPartitions);
        	logger.info(String.format("coalesced union dd to: %d", totalPartitions));
        }
        // Cursored unions are sorted globally by dataset index, then streaming tag descending,
        // then _time descending.
        if (ucmd.cursored()) {
            IOrdering[] sortByFields = new IOrdering[]{new SortNode("_dataset_index", SortOrder.ASC),
    				new SortNode("_dataset_streaming", SortOrder.DESC),
    				new SortNode("_time", SortOrder.DESC)};
        	DistributedDataset sortedDd = _sort(ctx, jsc, urdd, sridd, null, sortByFields,
        			                             this.fieldExtractionHint, this.n, this.reducedByFields, -1);
        	urdd = ((SparkDistributedDataset)sortedDd).getSrRdd();
        }
		logger.debug("[union] fieldExtractionHint=" + this.fieldExtractionHint + ", reducedByFields=" + this.reducedByFields + ", partitioner=" + urdd.partitioner() + ", No. partition=" + urdd.getNumPartitions());
        // The result takes the first right-hand dataset's companion, resets the limit to -1 and is
        // marked unordered.
        return new SparkDistributedDataset(this.ctx, this.jsc, urdd, rhsSridd, ExtractionHint.NOT_PRECOMPUTED, -1, this.reducedByFields, false);
	}

	@Override
	public DistributedDataset empty(ExtractionHint fieldExtractionHint) {
		// Yields a dataset with one empty partition; it keeps this wrapper's companion but gets a
		// fresh reduced-by set.
		List<SearchResult> dummy = new ArrayList<SearchResult>();
		JavaRDD<SearchResult> ret = jsc.parallelize(dummy, 1);
		return new SparkDistributedDataset(ctx, jsc, ret, sridd, fieldExtractionHint, -1, new HashSet<FieldMeta>(), false);
	}

	@Override
    public DistributedDataset last(long n) {
        return _last(ctx, jsc, this.srRdd, this.sridd, n, this.fieldExtractionHint, this.reducedByFields, this.ordered);
    }
    
    /**
     * Returns the last n records in reverse order as a single partition. n must be at least 1.
     */
    @SuppressWarnings("serial")
    private static DistributedDataset _last(ComputeEngineContext ctx, JavaSparkContext sc, JavaRDD<SearchResult> rdd, DistributedDataset sridd, long n,
    		                          ExtractionHint fieldExtractionHint, HashSet<FieldMeta> reducedByFields, boolean ordered) {
    	
    	if ( n <= 0 ){
            throw new IllegalArgumentException("sdd last: limit value needs to be greater than 0.");
        }
    	
    	logger.debug(String.format("Number of partitions: %d", rdd.getNumPartitions()));
    	logger.debug(String.format("Number of elements: %d", rdd.count()));
    	logger.debug(fieldExtractionHint.toString());
    	logger.debug(reducedByFields.toString());
    	
    	// Keep only the last n elements of each partition.
        Function2<Integer, Iterator<SearchResult>, Iterator<SearchResult>> extractLastN =
        		new Function2<Integer, Iterator<SearchResult>, Iterator<SearchResult>>() {
        private static final long serialVersionUID = 1L;
        public Iterator<SearchResult> call(Integer splitIdx, Iterator<SearchResult> iterator) throws Exception {
        	LinkedList<SearchResult> fifo = new LinkedList<SearchResult>();
        	// Bounding the buffer keeps at most n records per partition in memory. Example: n=2
        	// over a, b, c leaves b, c.
        	while (iterator.hasNext()) {
        		fifo.add(iterator.next());
        		if (fifo.size() > n)
        			fifo.pop();
        	}
    		return fifo.iterator();
    	}};
    	rdd = rdd.mapPartitionsWithIndex(extractLastN, true);
    	
    	// Label each search result with a (partition index, position) id.
    	Function2<Integer,Iterator<SearchResult>, Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>> assignUniqueId =
				new Function2<Integer,Iterator<SearchResult>, Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>>() {
					private static final long serialVersionUID = 1L;
					public Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>> call(final Integer splitIdx,
							final Iterator<SearchResult> iterator) throws Exception {
						return new Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>() {
							int elementIdx = 0;
							public boolean hasNext() {
								return iterator.hasNext();
							}
							public Tuple2<Tuple2<Integer, Integer>, SearchResult> next() {
								Tuple2<Integer, Integer> id = new Tuple2<Integer, Integer>(splitIdx, elementIdx);
								elementIdx++;
								return new Tuple2<Tuple2<Integer, Integer>, SearchResult>(id, iterator.next());
							}
							public void remove() {
							}
						};
					}
				};
    	// The id (partition index, position) follows the dataset's current order, which the
    	// descending sort below reverses.
    	JavaRDD<Tuple2<Tuple2<Integer, Integer>, SearchResult>> dataWithUniqueIdRDD = rdd.mapPartitionsWithIndex(assignUniqueId, true);
    	
    	// Sort the messages by their ID (in descending order), and return the top n.
    	JavaPairRDD<Tuple2<Integer, Integer>, SearchResult> dataWithUniqueIdPairRDD = dataWithUniqueIdRDD.mapToPair(
    			new PairFunction<Tuple2<Tuple2<Integer,Integer>,SearchResult>, Tuple2<Integer,Integer>, SearchResult>() {
					private static final long serialVersionUID = 1L;
					public Tuple2<Tuple2<Integer, Integer>, SearchResult> call(Tuple2<Tuple2<Integer, Integer>, SearchResult> row)
							throws Exception {
						return row;
					}
				});
    	// Sorts ids in descending order. Example: partitions [a, b] and [c] give ids (0,0)a,
    	// (0,1)b, (1,0)c, which sort to c, b, a.
    	dataWithUniqueIdPairRDD = dataWithUniqueIdPairRDD.sortByKey(new RowIdComparator());
    	// Taking n from the descending order returns the last n records, newest position first;
    	// with the example and n=2 that is c, b.
    	List<Tuple2<Tuple2<Integer, Integer>, SearchResult>> pairList = dataWithUniqueIdPairRDD.take((int)n);
    	ArrayList<SearchResult> elements = new ArrayList<SearchResult>();
    	for (Tuple2<Tuple2<Integer, Integer>, SearchResult> pair: pairList) {
    		elements.add(pair._2());
    	}
    	// One partition keeps that order for later stages.
    	rdd = sc.parallelize(elements, 1);
		return new SparkDistributedDataset(ctx, sc, rdd, sridd, fieldExtractionHint, n, reducedByFields, ordered);
	}
    
    /**
     * Reverses record order across the whole dataset while keeping it distributed; each id is a
     * (partition index, position) pair.
     */
    @SuppressWarnings("serial")
	public DistributedDataset reverse() {
    	return _reverse(ctx, jsc, this.srRdd, this.sridd, this.fieldExtractionHint, this.n,
                		this.reducedByFields, this.ordered);
    }
    
    @SuppressWarnings("serial")
	private static DistributedDataset _reverse(ComputeEngineContext ctx, JavaSparkContext sc, JavaRDD<SearchResult> rdd, DistributedDataset sridd,
    		                             ExtractionHint fieldExtractionHint, long n, HashSet<FieldMeta> reducedByFields, boolean ordered) {
    	
    	logger.debug(String.format("Number of partitions: %d", rdd.getNumPartitions()));
    	logger.debug(String.format("Number of elements: %d", rdd.count()));
    	logger.debug(fieldExtractionHint.toString());
    	logger.debug(reducedByFields.toString());
    	
    	// Label each search result with a (partition index, position) id.
    	Function2<Integer,Iterator<SearchResult>, Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>> assignUniqueId =
				new Function2<Integer,Iterator<SearchResult>, Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>>() {
					private static final long serialVersionUID = 1L;
					public Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>> call(final Integer splitIdx,
							final Iterator<SearchResult> iterator) throws Exception {
						return new Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>() {
							int elementIdx = 0;
							public boolean hasNext() {
								return iterator.hasNext();
							}
							public Tuple2<Tuple2<Integer, Integer>, SearchResult> next() {
								Tuple2<Integer, Integer> id = new Tuple2<Integer, Integer>(splitIdx, elementIdx);
								elementIdx++;
								return new Tuple2<Tuple2<Integer, Integer>, SearchResult>(id, iterator.next());
							}
							public void remove() {
							}
						};
					}
				};
    	JavaRDD<Tuple2<Tuple2<Integer, Integer>, SearchResult>> dataWithUniqueIdRDD = rdd.mapPartitionsWithIndex(assignUniqueId, true);
    	
    	// Sort the messages by their ID (in descending order).
    	JavaPairRDD<Tuple2<Integer, Integer>, SearchResult> dataWithUniqueIdPairRDD = dataWithUniqueIdRDD.mapToPair(
    			new PairFunction<Tuple2<Tuple2<Integer,Integer>,SearchResult>, Tuple2<Integer,Integer>, SearchResult>() {
					private static final long serialVersionUID = 1L;
					public Tuple2<Tuple2<Integer, Integer>, SearchResult> call(Tuple2<Tuple2<Integer, Integer>, SearchResult> row)
							throws Exception {
						return row;
					}
    			});
    	// The descending id sort range-partitions the data, so each partition holds a descending
    	// range and partition order follows the reversed sequence.
    	dataWithUniqueIdPairRDD = dataWithUniqueIdPairRDD.sortByKey(new RowIdComparator());

    	FlatMapFunction<Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>, SearchResult> removeUniqueId =
    			new FlatMapFunction<Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>, SearchResult>() {
    		private static final long serialVersionUID = 1L;
    		public Iterator<SearchResult> call(final Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>> iterator) throws Exception {
    			return new Iterator<SearchResult>() {
					public boolean hasNext() {
						return iterator.hasNext();
					}
					public SearchResult next() {
						return iterator.next()._2();
					}
					public void remove() {}
    			};
    		}};
		// Drops the ids and keeps the records in partition order; passing true keeps the
		// partitioning.
		rdd = dataWithUniqueIdPairRDD.mapPartitions(removeUniqueId, true);
    	
		return new SparkDistributedDataset(ctx, sc, rdd, sridd, fieldExtractionHint, n, reducedByFields, ordered);
    }
    
    /**
     * Orders (partition, position) ids in descending order: a higher partition first, then a
     * higher position within the same partition. Example: (1,0) sorts before (0,5), and (0,5)
     * before (0,2).
     */
    private static class RowIdComparator implements Comparator<Tuple2<Integer, Integer>>, Serializable {
		private static final long serialVersionUID = 1L;

		public int compare(Tuple2<Integer, Integer> lhs, Tuple2<Integer, Integer> rhs) {
    		if (rhs._1() > lhs._1()) {
    			return 1;
    		} else if (rhs._1() < lhs._1())  {
    			return -1;
    		} else if (rhs._2() > lhs._2()) {
    			return 1;
    		} else if (rhs._2() < lhs._2()) {
    			return -1;
    		} else {
    			return 0;
    		}
    	}
    }

    /**
     * Returns a new wrapper that shares everything with this one but the companion dataset.
     */
    public DistributedDataset setSriDD(DistributedDataset sridd) {
    	return new SparkDistributedDataset(ctx, jsc, this.srRdd, sridd, this.fieldExtractionHint,
    			                           this.n, this.reducedByFields, this.ordered); 
    }
    
    public DistributedDataset getsriDD() {
    	return sridd;
    }
    
    /**
     * Hands whole partitions to the mapPartitioner, optionally only one partition, after the same
     * optional resizing as _map.
     */
    private static DistributedDataset _mapPartitions(ComputeEngineContext ctx,
                                                     JavaSparkContext jsc,
                                                     JavaRDD<SearchResult> srRdd,
                                                     DistributedDataset sridd,
                                                     final MapPartitioner mapPartitioner,
                                                     long n,
                                                     HashSet<FieldMeta> reducedByFields,
                                                     final int includeParId,
                                                     boolean ordered){
        
        if ( mapPartitioner.repartition() ){
            
            srRdd = srRdd.repartition(srRdd.getNumPartitions() * 10);
            long count = srRdd.count();
            int numPars = Math.max(1, (int)(count / MAP_PARTITION_SIZE));
            srRdd = srRdd.repartition(numPars);
        }
        
        JavaRDD<SearchResult> ret = srRdd.mapPartitionsWithIndex(new Function2<Integer, Iterator<SearchResult>, Iterator<SearchResult>>(){

            private static final long serialVersionUID = 1L;

            public Iterator<SearchResult> call(Integer parid, Iterator<SearchResult> srs) throws Exception {
                
                // A non-negative includeParId limits the work to that partition; every other
                // partition yields no records.
                if ( includeParId >= 0 ){
                    
                    if ( parid != includeParId ){
                        return new ArrayList<SearchResult>().iterator();
                    }
                }
                return mapPartitioner.mapPartitions(parid, srs);
            }
        }, false);
        
        return new SparkDistributedDataset(ctx, jsc, ret, sridd, mapPartitioner.fieldExtractionHint(),
                                           n, reducedByFields, ordered);
    }

    public DistributedDataset transform(MapPartitioner mapPartitioner) {
        return _mapPartitions(ctx, this.jsc, this.srRdd, this.sridd, mapPartitioner, this.n, this.reducedByFields, -1, this.ordered);
    }
    
    public DistributedDataset transform(MapPartitioner mapPartitioner, int includeParId) {
        return _mapPartitions(ctx, this.jsc, this.srRdd, this.sridd, mapPartitioner, this.n, this.reducedByFields, includeParId, this.ordered);
    }

    @Override
    public void foreach(final Actor actor) {
        _foreach(this.srRdd, actor);
    }

    @SuppressWarnings("serial")
    private static void _foreach(JavaRDD<SearchResult> srrdd, final Actor actor) {
        srrdd.foreach(new VoidFunction<SearchResult>(){
            
            private static final long serialVersionUID = 1L;

            public void call(SearchResult sr) throws Exception {
                actor.act(sr);
            }
            
        });
    }

    @Override
    public void setContext(ComputeEngineContext ctx) {
        this.ctx = ctx;
    }
    
    public List<SearchResult> retrieve(int numSrs){
        // take reads partitions in order until it has numSrs records, so on an ordered dataset
        // these are the first ones.
        return this.srRdd.take(numSrs);
    }

    @Override
    public DistributedDataset dedup(DedupCommand dedupComand, boolean boostPartitions) {
        return _dedup(this.ctx, this.jsc, this.srRdd, this.sridd, this.fieldExtractionHint,
                dedupComand, boostPartitions, this.ordered);
    }

    /**
     * Sends records with equal dedup field values to the same partition, so dedup can count
     * duplicates inside one partition without any further shuffle.
     */
    public static class DedupPartitioner extends Partitioner implements Serializable {

        private static final long serialVersionUID = 1L;

        public DedupPartitioner(int maxPartitions, HashSet<FieldMeta> dedupFields){

            this.partitions = maxPartitions;
            this.dedupFieldsSet = dedupFields;
        }

        /**
         * Hashes the values of byFields in the set's iteration order with a 31-based polynomial;
         * with the LinkedHashSet passed by _dedup that is the command's field order. A missing
         * value hashes as EMPTY_STRING_FIELD. Example: values with hashes h1, h2 give (31 + h1) *
         * 31 + h2.
         */
        public int getPartitioningKeyHash(SearchResult sr, HashSet<SearchResult.FieldMeta> byFields){

            int hashCode = 1;
            int prime = 31;

            if ( byFields != null ){

                int len = byFields.size();
                SearchResult.FieldMeta[] byFieldsArray = byFields.toArray(new SearchResult.FieldMeta[len]);
                Object[] keyFieldValues = new Object[len];

                for ( int i=0; i<len; i++ ) {
                    SearchResult.FieldMeta fieldName = byFieldsArray[i];
                    Object val = sr.getFieldValue(fieldName);
                    if (val == null) {
                        keyFieldValues[i] = EMPTY_STRING_FIELD;
                    } else {
                        keyFieldValues[i] = val;
                    }
                }

                for ( int i=0; i<keyFieldValues.length; i++ ){
                    Object fieldValue = keyFieldValues[i];
                    hashCode = (hashCode * prime) + ( fieldValue != null ? fieldValue.hashCode() : 0 );
                }
            }

            return hashCode;
        }

        private int partitions;
        private HashSet<FieldMeta> dedupFieldsSet;

        /**
         * The absolute value of the remainder keeps the index in range for negative hashes.
         * Example: hash -7 with 4 partitions gives -7 % 4 = -3, so partition 3.
         */
        public int getPartition(Object key) {

            SearchResult sr = (SearchResult)key;
            int paritioningHash = getPartitioningKeyHash(sr, this.dedupFieldsSet);
            return Math.abs(paritioningHash % partitions);
        }

        public int numPartitions() {
            return this.partitions;
        }

    }

    /**
     * Builds the dedup key from byFields in order. A missing value becomes NullField(false), and
     * values of fields that are also sort fields are converted to their declared type, so typed
     * comparisons match the sort.
     */
    private static Pair<SearchResult, SearchResult> createDedupSplit(SearchResult sr, ArrayList<IOrdering> byFields, IOrdering[] sortFields) {

        SearchResult.SRHashMap<SearchResult.FieldMeta, Object> keySrData = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(2);
        SearchResult.FieldMeta[] keyFieldNames = new SearchResult.FieldMeta[0];
        Object[] keyFieldValues = new Object[0];

        HashSet<SearchResult.FieldMeta> sortFieldNames = new HashSet<SearchResult.FieldMeta>();
        if (sortFields != null && sortFields.length > 0) {
            for (int i = 0; i < sortFields.length; i++) {
                sortFieldNames.add(SearchResult.FieldMeta.newFieldMeta(sortFields[i].getField().getFieldName()) );
            }
        }

        if (byFields != null) {

            int len = byFields.size();
            // Sizes the map so the entries fit under the default 0.75 load factor. Example: 3
            // fields give (int)4.0 + 1 = 5.
            int initialCapacity = (int)(len / 0.75) + 1;
            keySrData = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(initialCapacity);
            keyFieldNames = new SearchResult.FieldMeta[len];
            keyFieldValues = new Object[len];


            for (int i = 0; i < len; i++) {

                SearchResult.FieldMeta fieldName = SearchResult.FieldMeta.newFieldMeta(byFields.get(i).getField().getFieldName() );
                Object val = sr.getFieldValue(fieldName);
                keyFieldNames[i] = fieldName;

                if (val == null) {
                    val = new NullField(false);
                }

                if (sortFieldNames.contains(fieldName)) {
                    FieldType fieldType = byFields.get(i).getFieldType();
                    val = SearchResultFactory.getInstance().convertValue(val, fieldType);
                    keyFieldValues[i] = val;
                    keySrData.put(fieldName, val);
                } else {
                    keyFieldValues[i] = val;
                    keySrData.put(fieldName, val);
                }
            }
        }

        SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(keySrData, keyFieldNames, keyFieldValues);
        return new Pair<SearchResult, SearchResult>(keySr, sr);
    }

    /**
     * Keeps at most limit records per distinct combination of dedup field values. It partitions by
     * the dedup fields, sorts each partition, numbers records in runs of equal keys, filters by
     * that number, then sorts the result when a sort is requested or partitions were boosted.
     */
    private static DistributedDataset _dedup(ComputeEngineContext ctx,
                                             JavaSparkContext sc,
                                             JavaRDD<SearchResult> rdd,
                                             DistributedDataset sridd,
                                             ExtractionHint fieldExtractionHint,
                                             DedupCommand dedupCommand,
                                             boolean boostPartitions,
                                             boolean ordered){


        int limit = dedupCommand.getLimit();
        boolean keepempty = dedupCommand.isKeepEmpty();
        boolean keepevents = dedupCommand.isKeepEvents();
        FieldNode[] fields = dedupCommand.getFields();
        LinkedHashSet<FieldMeta> dedupFields = new LinkedHashSet<FieldMeta>();
        for ( int i=0; i< fields.length; i++ ){
            FieldNode field = fields[i];
            String fieldName = field.getFieldName();
            dedupFields.add(SearchResult.FieldMeta.newFieldMeta(fieldName));
        }

        logger.info(String.format("dedup fields: %s", dedupFields.toString()));

        IOrdering[] sortByFields = dedupCommand.getSortBy();
        LinkedHashSet<FieldMeta> dedupSortFieldsSet = new LinkedHashSet<FieldMeta>();
        IOrdering defaultSortField = new SortNode("_time", SortOrder.DESC);

        final FieldMeta[] dedupFieldsArray = dedupFields.toArray(new FieldMeta[dedupFields.size()]);
        ArrayList<IOrdering> dedupSortFields = new ArrayList<IOrdering>();


        // The sort order starts with the dedup fields, so records with equal dedup values tend to
        // sit next to each other within a partition.
        for (int i=0; i<dedupFieldsArray.length;i++){
            dedupSortFields.add(new SortNode(dedupFieldsArray[i].fieldName()));
            dedupSortFieldsSet.add(dedupFieldsArray[i]);
        }

        logger.info(String.format("dedup sort fields: %s", dedupSortFieldsSet));

        // Sort-by fields are appended in their own order, and a dedup field also named in sort-by
        // moves to that later position. Example: dedup fields [host, src] with sort-by [src] give
        // [host, src], the second taken from sort-by.
        if ( sortByFields != null ){
            for(int i=0; i < sortByFields.length ; i++ ){
                boolean found = false;
                int j;
                for( j = 0; j < dedupSortFields.size(); j++) {
                    if( dedupSortFields.get(j).getField().getFieldName().equals(sortByFields[i].getField().getFieldName())) {
                        found = true;
                        break;
                    }
                }
                if( found ){
                    dedupSortFields.remove(j);
                }
                dedupSortFields.add(sortByFields[i]);//add sortByFields in order
                dedupSortFieldsSet.add(SearchResult.FieldMeta.newFieldMeta(sortByFields[i].getField().getFieldName() ));
            }
        }

        // _time descending is appended only when partitions are boosted and _time is not already a
        // sort field.
        if ( !dedupSortFieldsSet.contains(SearchResult.FieldMeta.newFieldMeta("_time")) && boostPartitions ){
            dedupSortFields.add(defaultSortField);
            dedupSortFieldsSet.add(SearchResult.FieldMeta.newFieldMeta(defaultSortField.getField().getFieldName() ));
        }

        logger.info(String.format("final dedup sort fields set: %s, dedup sort fields: %s", dedupSortFieldsSet, dedupSortFields));

        final IOrdering[] dedupSortFieldsArray = dedupSortFields.toArray(new IOrdering[dedupSortFields.size()]);

        // Unless empty records or events are kept, records lacking a dedup field, or holding a
        // null or empty-string value in one, are dropped before counting.
        if ( keepempty == false && keepevents == false ) {
            rdd = rdd.filter(new Function<SearchResult, Boolean>() {

                private static final long serialVersionUID = 1L;

                @Override
                public Boolean call(SearchResult sr) {

                    SearchResult.FieldMeta[] keys = sr.getFieldNames();
                    boolean result = Arrays.asList(keys).containsAll(dedupFields);
                    if (result) {
                        HashMap<SearchResult.FieldMeta, Object> data = sr.getDataMap();
                        for (int i = 0; i < dedupFieldsArray.length; i++) {
                            if (data.get(dedupFieldsArray[i]) == null || data.get(dedupFieldsArray[i]).toString().isEmpty()) {
                                return false;
                            }
                        }
                    }
                    return result;
                }
            });
        }
        JavaPairRDD<SearchResult, SearchResult> srPairRdd = rdd.mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>(){

            private static final long serialVersionUID = 1L;

            public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {

                // Keys hold every value of the full sort order, not only the dedup fields, so the
                // partition sort can order them.
                Pair<SearchResult, SearchResult> pair = createDedupSplit(sr, dedupSortFields, sortByFields);
                return new Tuple2<SearchResult, SearchResult>(pair.first(), pair.second());
            }

        });

        int numPars = srPairRdd.getNumPartitions();

        // Boosting requires "externalSource" in the context. The "NSPTransformer" source simply
        // doubles the partitions; any other source is hash-partitioned and counted, an eager job,
        // and sized by the execution hints, which must then be present.
        if ( boostPartitions ){

            String baseTransformer = (String)ctx.get("externalSource");
            if(baseTransformer.equals("NSPTransformer"))
                numPars = srPairRdd.getNumPartitions() * 2;
            else{
                srPairRdd = srPairRdd.partitionBy(new HashPartitioner(srPairRdd.getNumPartitions()));
                long count = srPairRdd.count();
                int numFields = fields.length;
                ExecutionHints hints = (ExecutionHints)ctx.get("execution.hints");
                numPars = hints.defaultPartitionCount(count, numFields);
            }

        }
        // The partitioner hashes only the dedup fields while the comparator orders by the full
        // sort order, so equal dedup values share a partition and sort together.
        JavaPairRDD<SearchResult, SearchResult> sortedSrPairRdd =
            srPairRdd.repartitionAndSortWithinPartitions(new
                DedupPartitioner(numPars, dedupFields), new SearchResultComparator(dedupSortFieldsArray));

        JavaRDD<SearchResult> markedForDedupRdd = sortedSrPairRdd.mapPartitionsWithIndex(new Function2<Integer, Iterator<Tuple2<SearchResult, SearchResult>>,
                Iterator<SearchResult>>(){
            private static final long serialVersionUID = 1L;

            public Iterator<SearchResult> call(Integer partitionId, Iterator<Tuple2<SearchResult, SearchResult>> srList) throws Exception {


                // Numbers records lazily as the sorted partition is read, restarting at 0 whenever
                // the key differs from the previous one on the dedup fields.
                return new Iterator<SearchResult>(){

                    Integer count = 0;
                    SearchResult prevSr = null;

                    public boolean hasNext() {
                        return srList.hasNext();
                    }

                    @Override
                    public SearchResult next() {
                        Tuple2<SearchResult, SearchResult> kvSr = srList.next();
                        SearchResult srKey = kvSr._1();
                        SearchResult sr = kvSr._2();
                        boolean addEmptyValueEvent = false;

                        SearchResultComparator comp = new SearchResultComparator(dedupFieldsArray, SortOrder.DESC);

                        if (srKey == null || prevSr == null || comp.compare(srKey, prevSr) != 0) {
                            prevSr = srKey;
                            count = 0;
                        }

                        HashMap<SearchResult.FieldMeta, Object> data = sr.getDataMap();
                        data.put(SearchResult.FieldMeta.newFieldMeta("_dedupcount"), count);

                        // With keepempty, a record missing a dedup field or holding an empty one
                        // gets count 0, so it is kept whenever limit is at least 1.
                        if (keepempty) {
                            SearchResult.FieldMeta[] keys = sr.getFieldNames();
                            if (!Arrays.asList(keys).containsAll(dedupFields)) {
                                addEmptyValueEvent = true;
                            }
                            if (!addEmptyValueEvent) {
                                for (int i = 0; i < dedupFieldsArray.length; i++) {
                                    if (data.get(dedupFieldsArray[i]) == null || data.get(dedupFieldsArray[i]).toString().isEmpty()) {
                                        addEmptyValueEvent = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (addEmptyValueEvent) {
                            data.put(SearchResult.FieldMeta.newFieldMeta("_dedupcount"), 0);
                        }
                        count++;
                        return sr;
                    }

                    public void remove() {}
                };
            }

        }, true);

        // Records numbered below limit are kept. Example: with limit 2, counts 0 and 1 pass while
        // count 2 is dropped, or kept with its dedup fields blanked when keepevents is set. The
        // temporary _dedupcount entry is removed from kept records.
        rdd = markedForDedupRdd.filter(new Function<SearchResult, Boolean>() {

            private static final long serialVersionUID = 1L;

            @Override
            public Boolean call(SearchResult sr){
                HashMap<SearchResult.FieldMeta, Object> data = sr.getDataMap();
                if ((Integer) data.get(SearchResult.FieldMeta.newFieldMeta("_dedupcount")) < limit) {
                    data.remove(SearchResult.FieldMeta.newFieldMeta("_dedupcount"));
                    return true;
                }

                if (keepevents) {

                    data.remove(SearchResult.FieldMeta.newFieldMeta("_dedupcount"));
                    for (int i = 0; i < dedupFieldsArray.length; i++) {
                        // The dedup fields are blanked both through updateField and in the values
                        // array returned by getFieldValues.
                        sr.updateField(dedupFieldsArray[i],createStringField(ComputeEngineConstants.EMPTY_STRING_FIELD));
                    }

                    SearchResult.FieldMeta[] keys = sr.getFieldNames();
                    Object[] values = sr.getFieldValues();
                    for (int i=0; i < keys.length; i++) {
                        if ( dedupFields.contains(keys[i])) {
                            values[i] = createStringField(ComputeEngineConstants.EMPTY_STRING_FIELD);
                       }
                    }
                    return true;
                }

                return false;

            }

        });

        // A requested sort runs globally and yields an ordered result that stores limit as its n
        // and the dedup fields as its reduced-by set.
        if ( sortByFields != null  && sortByFields.length > 0 ){
            return _sort(ctx, sc, rdd, sridd, null, sortByFields, ExtractionHint.NOT_PRECOMPUTED, limit, dedupFields, -1);
        }

        if ( boostPartitions ){
            final IOrdering[] sortFields = {new SortNode("_time", SortOrder.DESC)};
            return _sort(ctx, sc, rdd, sridd, null, sortFields, ExtractionHint.NOT_PRECOMPUTED, limit, dedupFields, -1);
        }

        // Without a sort the result stays in partition order, keeps the incoming ordered flag, and
        // stores limit as n and the dedup fields as its reduced-by set.
        return new SparkDistributedDataset(ctx, sc, rdd, sridd, ExtractionHint.NOT_PRECOMPUTED, limit, dedupFields, ordered);
    }

    @Override
    public boolean ordered() {
        return this.ordered;
    }

    @Override
    public DistributedDataset setExtractionHint(ExtractionHint extractionHint) {
        return new SparkDistributedDataset(this.ctx, this.jsc, this.srRdd, this.sridd, extractionHint,
                                           this.n, this.reducedByFields, this.ordered);
    }

    @Override
    public DistributedDataset coalesce(int numPars) {
        
        int currPars = this.srRdd.getNumPartitions();
        if ( numPars >= currPars ){
            logger.info(String.format("sdd coallesce: will not coallesce since the requested partition count higher than the current count: %d, requested: %d", currPars, numPars));
            return this;
        }
        
        JavaRDD<SearchResult> retSrRdd = this.srRdd.coalesce(numPars, false);
        return new SparkDistributedDataset(this.ctx, this.jsc, retSrRdd, this.sridd,
                                           this.fieldExtractionHint, this.n,
                                           this.reducedByFields, this.ordered);
    }
    
}
