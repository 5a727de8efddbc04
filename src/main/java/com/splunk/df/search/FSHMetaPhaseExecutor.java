/*
 * Runs the metadata phase of a federated search over one record per remote deployment, in three
 * distributed stages and one local stage. The first stage opens a connection for each deployment
 * and caches the record with its endpoint and connection id. The second stage checks the remote
 * version and expands every dataset search of that deployment into a JSON syntax tree. Back on the
 * driver, each deployment's trees are checked for support and turned into formatted search text,
 * an estimation query, a required-field count and a column order. The last stage runs the
 * estimation queries, and the counts are copied into datasetInfoMap, which gets defaults when the
 * total is zero.
 */
package com.splunk.df.search;

import com.splunk.commons.ast.JsonParser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.visitors.SplFormatter;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.util.DFSException;
import com.splunk.df.visitors.ColumnOrderVisitor;
import com.splunk.df.visitors.CursoredSearchVisitor;
import com.splunk.df.visitors.GeneratingSearchVisitor;
import com.splunk.df.visitors.RemoteSearchSupportVisitor;
import com.splunk.df.visitors.RequiredFieldsOrderVisitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * The anonymous Mappers and the runnable created in executeDistributedMetaPhase are inner classes,
 * so they hold a reference to this instance as well as the locals they capture.
 */
public class FSHMetaPhaseExecutor implements Serializable, DFSSearchConstants {

    static final Logger logger = Logger.getLogger(FSHMetaPhaseExecutor.class);

    /**
     * Mutates datasetInfoMap and deploymentInfoMap in place and uses root only to build a new
     * dataset. It returns the cached connection dataset, which has one record per deployment
     * holding the deployment, endpoint and connection id, not the estimation results.
     */
    public DistributedDataset executeDistributedMetaPhase(DistributedDataset root, HashMap<Integer, FederatedDataSetInfo> datasetInfoMap, HashMap<String, FederatedDeploymentInfo> deploymentInfoMap) throws Exception {


        // Three deployments give three single-field placeholders, and that count of 3 is passed to
        // resetSearchResults as its second argument.
        List<SearchResult> metaPlaceHolders = getMetaPlaceHolders(deploymentInfoMap);
        DistributedDataset metaPhaseExecutorDD = root.resetSearchResults(metaPlaceHolders, metaPlaceHolders.size());
        metaPhaseExecutorDD = metaPhaseExecutorDD.transform(new Mapper() {
            @Override
            public SearchResult map(SearchResult sr) {
                FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
                // A new connection is opened for each deployment record, and its id travels in
                // FSH_CONNECTION_ID so the AST and estimation stages reuse it.
                SplunkSearchEndpoint sse = new SplunkSearchEndpoint(dInfo.getIP(), dInfo.getPort(), dInfo.getServiceAccount(), dInfo.getPassword());
                String connectionId = FSHSplunkConnectionHandler.getNewConnection(sse);

                SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[3];
                fields[0] = ComputeEngineConstants.FSH_DEPLOYMENT;
                fields[1] = ComputeEngineConstants.SPLUNK_SEARCH_HEAD;
                fields[2] = ComputeEngineConstants.FSH_CONNECTION_ID;
                Object[] vals = new Object[3];
                vals[0] = dInfo;
                vals[1] = sse;
                vals[2] = connectionId;
                return SearchResultFactory.getInstance().createSearchResult(fields, vals);
            }
            @Override
            public boolean repartition() {
                // Returning false keeps records where they are; the stages that follow look up the
                // connection id stored in each record.
                return false;
            }
            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return null;
            }
        });
        // The AST stage and the estimation stage are both built from this cached dataset, and it
        // is also what the method returns.
        metaPhaseExecutorDD = metaPhaseExecutorDD.cacheMem();

        DistributedDataset metaPhaseVersionASTExecutorDD = metaPhaseExecutorDD.transform(new Mapper() {
            @Override
            public SearchResult map(SearchResult sr) {
                FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
                String connectionId = (String) sr.getFieldValue(ComputeEngineConstants.FSH_CONNECTION_ID);
                ArrayList<FederatedDataSetInfo> updatedDatasetInfo = new ArrayList<>();
                try {

                    SplunkReleaseVersion  currentSplunkVersion = new SplunkReleaseVersion(FSHSplunkConnectionHandler.getVersion(connectionId));
                    logger.info(String.format("Deployment %s has Splunk Version: %s", dInfo.getDeploymentName(), currentSplunkVersion.toString()));
                    // Versions below IVORY are rejected; this IllegalArgumentException is rethrown
                    // unchanged at the first catch, while any other failure is wrapped in a
                    // RuntimeException.
                    if (currentSplunkVersion.compareTo(SplunkReleaseVersion.IVORY) < 0) {
                        throw new IllegalArgumentException(String.format("DFS FSH does not support Splunk version=%s for the remote deployment", currentSplunkVersion.toString()));
                    }
                    // The version set on this record's dInfo is copied back into deploymentInfoMap
                    // on the driver after retrieve.
                    dInfo.setDeploymentVersion(currentSplunkVersion);
                    for(FederatedDataSetInfo dataSetInfo: datasetInfoMap.values()) {
                        // Datasets are matched to a deployment by case-insensitive name, and each
                        // match costs one remote AST call.
                        if(dataSetInfo.getDeploymentName().equalsIgnoreCase(dInfo.getDeploymentName())) {
                            String searchAstString = FSHSplunkConnectionHandler.getAST(connectionId, dataSetInfo.getSearch());
                            logger.info("The expanded search ==>"+searchAstString);
                            // The JSON tree string stored here is parsed again later in the worker
                            // thread.
                            dataSetInfo.setSearchExpanedToAST(searchAstString);
                            updatedDatasetInfo.add(dataSetInfo);
                        }
                    }
                } catch(IllegalArgumentException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException (String.format("Failure during FSH metaphase execution (AST expansion stage), details=%s", t.toString()));
                }

                SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[3];
                fields[0] = ComputeEngineConstants.FSH_DEPLOYMENT;
                fields[1] = ComputeEngineConstants.FSH_DATASET_LIST;
                fields[2] = ComputeEngineConstants.FSH_CONNECTION_ID;
                Object[] vals = new Object[3];
                vals[0] = dInfo;
                vals[1] = updatedDatasetInfo;
                vals[2] = connectionId;
                return SearchResultFactory.getInstance().createSearchResult(fields, vals);
            }
            @Override
            public boolean repartition() {
                return false;
            }
            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return null;
            }
        });

        // retrieve brings the AST-stage records to the driver; everything up to the estimation
        // stage runs locally.
        Iterator<SearchResult> versionASTResultsItr = metaPhaseVersionASTExecutorDD.retrieve();
        ArrayList<Thread> metaPhaseExecutorThreadList = new ArrayList<>();
        // Filled by the worker threads and read later by the estimation Mapper; a deployment is
        // added only after every one of its datasets has passed all checks.
        HashMap<String, ArrayList<FederatedDataSetInfo>> deploymentTodataSet = new HashMap<>();

        while (versionASTResultsItr.hasNext()) {
            SearchResult sr = versionASTResultsItr.next();
            FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
            // Assumes the deployment name from the record is a key of deploymentInfoMap; a missing
            // key would fail with a NullPointerException.
            deploymentInfoMap.get(dInfo.getDeploymentName()).setDeploymentVersion(dInfo.getDeploymentVersion());
            ArrayList<FederatedDataSetInfo> dataSetInfoArrayList = (ArrayList<FederatedDataSetInfo>) sr.getDataMap().get(ComputeEngineConstants.FSH_DATASET_LIST);

            // A one-element array lets the anonymous runnable report a message; the empty string
            // means no error, and the array is checked after the join.
            final String[] error = {""};
            Thread metaPhaseParallelizer = new Thread(new DFCRunnable() {
                @Override
                protected void runInternal() throws Exception {
                    // Any other failure, e.g. an expanded tree that is not JSON, is reported in
                    // the error slot too, so the deployment is not skipped silently.
                    try {
                    // Any failed check stores a message and returns, which skips the remaining
                    // datasets of this deployment and the put into deploymentTodataSet.
                    for (int i = 0; i < dataSetInfoArrayList.size(); i++) {
                        JSONObject jsonObject = new JSONObject(dataSetInfoArrayList.get(i).getSearchExpandToAST());
                        logger.info(String.format("The expanded search in AST is %s.",jsonObject.toString()));

                        // parse the search in JSON object back to a CommandNode
                        JsonParser jsonParser = new JsonParser(true,false);
                        CommandNode fshCommandNode;
                        try {
                            fshCommandNode = (CommandNode) jsonParser.parse(jsonObject);
                        } catch(Exception e) {
                            // A tree that does not parse as a CommandNode is reported with the
                            // dataset name and its original search text.
                            error[0] = String.format("FSH remote dataset='%s' with search=%s is not supported in federated execution of DFS.", dataSetInfoArrayList.get(i).getDatasetName(), dataSetInfoArrayList.get(i).getSearch());
                            return;
                        }
                        RemoteSearchSupportVisitor remoteSearchSupportVisitor = new RemoteSearchSupportVisitor();
                        fshCommandNode.accept(remoteSearchSupportVisitor);
                        if(!remoteSearchSupportVisitor.isFSHSupported()) {
                            error[0] = String.format("FSH remote dataset='%s' with search=%s is not supported in federated execution of DFS.", dataSetInfoArrayList.get(i).getDatasetName(), dataSetInfoArrayList.get(i).getSearch());
                            return;
                        }

                        //set the expanded search to be the regular search string(No AST)
                        SplFormatter splFormatter = new SplFormatter();
                        // Both the list entry and the datasetInfoMap entry looked up by id receive
                        // the formatted search text, so either copy can be read later.
                        dataSetInfoArrayList.get(i).setExpandedSearch(fshCommandNode.accept(splFormatter));
                        datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setExpandedSearch(fshCommandNode.accept(splFormatter));

                        // if the expanded search is not a transforming search return error
                        CursoredSearchVisitor cursoredSearchVisitor = new CursoredSearchVisitor();
                        fshCommandNode.accept(cursoredSearchVisitor);
                        // A cursored search is rejected, and the message quotes the formatted
                        // search rather than the original.
                        if(cursoredSearchVisitor.isCursored()) {
                            error[0] = String.format("FSH remote search='%s' is not a transforming search. DFS only supports transforming searches currently for remote deployments.", fshCommandNode.accept(splFormatter));
                            return;
                        }
                        // From expanded search find initial estimate query
                        GeneratingSearchVisitor detectIndexForEstimation = new GeneratingSearchVisitor();
                        fshCommandNode.accept(detectIndexForEstimation);
                        StringBuilder estimatedSearch = new StringBuilder();

                        // The predicates found by the generating-search visitor drive the
                        // estimation query; with zero predicates no query can be built.
                        int numberOfPredicates = detectIndexForEstimation.getPredicates().size();
                        if(numberOfPredicates == 0) { // no predicate on the index=
                            error[0] = String.format("FSH dataset =%s failed to generate the estimation query", dataSetInfoArrayList.get(i).getDatasetName());
                            return;
                        }

                        SplunkReleaseVersion deploymentVersion =  dInfo.getDeploymentVersion();
                        // For a version from IVORY up to but not including KIMONO, only one
                        // predicate is allowed: "index=a" gives "| tstats count where index=a".
                        // Otherwise "index=a" and "index=b" give "| union [| tstats count where
                        // index=a][| tstats count where index=b]". Versions below IVORY were
                        // already rejected earlier.
                        if(deploymentVersion.compareTo(SplunkReleaseVersion.IVORY) >= 0 && deploymentVersion.compareTo(SplunkReleaseVersion.KIMONO) < 0) {
                            if(numberOfPredicates > 1) {
                                error[0] = String.format("FSH dataset =%s is not supported for Splunk version=%s.", dataSetInfoArrayList.get(i).getDatasetName(), dInfo.getDeploymentVersion().toString());
                                return;
                            }
                            estimatedSearch.append(String.format("| tstats count where %s", detectIndexForEstimation.getPredicates().get(0)));
                        } else { //KIMONO and above
                            estimatedSearch.append("| union ");
                            for (int j = 0; j < detectIndexForEstimation.getPredicates().size(); j++) {
                                estimatedSearch.append(String.format("[| tstats count where %s]", detectIndexForEstimation.getPredicates().get(j)));
                            }
                        }
                        // The estimation query is stored on both copies, and the estimation stage
                        // reads it from the list entries.
                        dataSetInfoArrayList.get(i).setSearchForEstimation(estimatedSearch.toString());
                        datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setSearchForEstimation(estimatedSearch.toString());
                        logger.info(String.format("For Dataset %s the estimation search %s", dataSetInfoArrayList.get(i).getDatasetName(), dataSetInfoArrayList.get(i).getSearchForEstimation()));

                        //get number of required fields
                        RequiredFieldsOrderVisitor requiredFieldsOrderVisitor = new RequiredFieldsOrderVisitor();
                        fshCommandNode.accept(requiredFieldsOrderVisitor);
                        // This field count may later be replaced with 1 by the zero-count
                        // fallback.
                        dataSetInfoArrayList.get(i).setNumFields(requiredFieldsOrderVisitor.getNumberOfRequiredFields());
                        datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setNumFields(requiredFieldsOrderVisitor.getNumberOfRequiredFields());

                        // get columns order
                        ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor();
                        fshCommandNode.accept(columnOrderVisitor);
                        // The column order is written only to datasetInfoMap, not to the
                        // per-deployment list.
                        datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setColumnOrder(columnOrderVisitor.getColumnOrder());
                    }
                    deploymentTodataSet.put(dInfo.getDeploymentName(), dataSetInfoArrayList);
                    } catch (Throwable t) {
                        error[0] = String.format("FSH metaphase failed for deployment=%s, details=%s", dInfo.getDeploymentName(), t.toString());
                    }
                }
            });
            metaPhaseExecutorThreadList.add(metaPhaseParallelizer);
            metaPhaseParallelizer.start();

            // Every thread started so far is joined before the error check, so deployments are
            // handled one at a time. The first error aborts with DFSException, and the join makes
            // the thread's writes visible to this loop.
            for(Thread metaPhaseThread: metaPhaseExecutorThreadList) {
                metaPhaseThread.join();
            }
            if(!error[0].isEmpty())
                throw new DFSException(error[0]);
        }
        // Built from the cached connection records, not from the AST-stage output. The Mapper
        // captures deploymentTodataSet, so it only sees the deployments that passed all checks.
        DistributedDataset metaPhaseEstimationExecutor = metaPhaseExecutorDD.transform(new Mapper() {
            @Override
            public SearchResult map(SearchResult sr) {
                FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
                String connectionId = (String) sr.getFieldValue(ComputeEngineConstants.FSH_CONNECTION_ID);
                ArrayList<FederatedDataSetInfo> updatedDatasetInfo = new ArrayList<>();
                try {
                    // Deployment names are compared case-insensitively, and each dataset costs one
                    // remote count call on that deployment's connection.
                    for(Map.Entry<String, ArrayList< FederatedDataSetInfo>> entry: deploymentTodataSet.entrySet() ) {
                        if(entry.getKey().equalsIgnoreCase(dInfo.getDeploymentName())) {
                            for (int i = 0; i < entry.getValue().size(); i++) {
                                long estimatedCount = FSHSplunkConnectionHandler.getEstimatedEventCount(connectionId, entry.getValue().get(i).getSearchForEstimation());
                                entry.getValue().get(i).setEstimatedEventCount(estimatedCount);
                                logger.info(String.format("For Dataset %s the estimation Count is %d", entry.getValue().get(i).getDatasetName(), entry.getValue().get(i).getEstimatedEventCount()));
                                updatedDatasetInfo.add(entry.getValue().get(i));
                            }
                        }
                    }
                } catch (Throwable t) {
                        // Any failure in counting, including a deployment missing from
                        // deploymentTodataSet, fails the stage with a wrapped message.
                        throw new RuntimeException (String.format("Failure during FSH metaphase execution (event count estimation stage), details=%s", t.toString()));
                }
                // The output record carries no connection id, only the deployment and its updated
                // dataset list.
                SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[2];
                fields[0] = ComputeEngineConstants.FSH_DEPLOYMENT;
                fields[1] = ComputeEngineConstants.FSH_DATASET_LIST;
                Object[] vals = new Object[2];
                vals[0] = dInfo;
                vals[1] = updatedDatasetInfo;
                return SearchResultFactory.getInstance().createSearchResult(fields, vals);
            }
            @Override
            public boolean repartition() {
                return false;
            }
            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return null;
            }
        });

        Iterator<SearchResult> srItr = metaPhaseEstimationExecutor.retrieve();
        long eventCount = 0;
        while(srItr.hasNext()) {
            SearchResult sr = srItr.next();
            // Empty records are skipped, and their datasets keep whatever estimate datasetInfoMap
            // already held.
            if(sr.isEmpty())
                continue;
            FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getDataMap().get(ComputeEngineConstants.FSH_DEPLOYMENT);
            ArrayList<FederatedDataSetInfo> dataSetInfos = (ArrayList<FederatedDataSetInfo>) sr.getDataMap().get(ComputeEngineConstants.FSH_DATASET_LIST);
            for(int i=0; i< dataSetInfos.size(); i++) {
                // The running total is summed over every dataset of every deployment, for example
                // 400 plus 0 gives 400, which is enough to skip the fallback.
                eventCount += dataSetInfos.get(i).getEstimatedEventCount();
                // The count is copied by dataset id into datasetInfoMap, the map the caller keeps.
                datasetInfoMap.get(dataSetInfos.get(i).getId()).setEstimatedEventCount(dataSetInfos.get(i).getEstimatedEventCount());
            }
        }
        // no estimate obtained: fall back to default event count and field number
        if(eventCount == 0) {
            // For example, two datasets that both estimated 0 events each end up with 1000 events
            // and 1 field, replacing the field count computed from the syntax tree.
            for(Map.Entry<Integer, FederatedDataSetInfo> entry: datasetInfoMap.entrySet()) {
                entry.getValue().setEstimatedEventCount(1000L);
                entry.getValue().setNumFields(1);
            }
        }
        // Callers get one cached record per deployment and can read each connection id from
        // FSH_CONNECTION_ID.
        return metaPhaseExecutorDD;
    }
    /**
     * Builds one single-field record per deployment, in the iteration order of the HashMap; an
     * empty map gives an empty list and an empty dataset.
     */
    private List<SearchResult> getMetaPlaceHolders(HashMap<String, FederatedDeploymentInfo> deploymentInfoMap){
        List<SearchResult> metaPlaceHolder = new ArrayList<>();
        SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[1];
        fields[0] = ComputeEngineConstants.FSH_DEPLOYMENT;
        for(FederatedDeploymentInfo deplyInfo: deploymentInfoMap.values()){
            Object[] vals =  new Object[1];
            vals[0] = deplyInfo;
            metaPlaceHolder.add(SearchResultFactory.getInstance().createSearchResult(fields,vals));
        }
        return metaPlaceHolder;
    }
}
