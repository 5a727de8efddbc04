/*
 * Splits a parsed search tree into execution phases and hands each phase out as a formatted search
 * string or node. generatePhases runs a partitioning visitor, closes the tree with a trailing
 * partition marker when needed, then extracts remote Splunk jobs, rdin jobs, the DFS job, an
 * optional search head job and federated jobs into fields. Later visitors read those fields to
 * derive column order, ordering info, required fields and validation flags, so the getters are
 * meaningful only after generatePhases. The execution state decides which lists stay null:
 * federated lists under LOCAL_ONLY, internal jobs under FEDERATED_ONLY.
 */
package com.splunk.df.search;

import com.splunk.commons.ast.JsonParser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplFormatter;
import com.splunk.commons.visitors.ValidationVisitor;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.DFSVisitorUtil;
import com.splunk.df.util.DFSVisitorUtil.JobStatus;
import com.splunk.df.visitors.ColumnOrderVisitor;
import com.splunk.df.visitors.FunctionValidationVisitor;
import com.splunk.df.visitors.JobPartitionerVisitor;
import com.splunk.df.visitors.OrderInfoVisitor;
import com.splunk.df.visitors.PartitionExtractionVisitor;
import com.splunk.df.visitors.RequiredFieldsOrderVisitor;
import com.splunk.df.visitors.SortFieldsValidationVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AST is received by Search Head and this is its construct which helps building all the various search Phases.
 */
public class DFSPhaseFacilitator {
	
	static final Logger logger = Logger.getLogger(DFSPhaseFacilitator.class);
    
    /**
     * Input tree, set once by a constructor and read only by generatePhases.
     */
    private CommandNode searchQuery;
    private SplFormatter formatter;
    
    /**
     * Stays null until extraction and may stay null afterwards; isSHSearchPhasePresent reports
     * which.
     */
    private CommandNode splunkSHJob;
    private CommandNode dfsJob;
    /**
     * Paired by position with internalJobs in runReqFieldOrderVisitor, so the two lists must line
     * up.
     */
    private ArrayList<CommandNode> rdinJobs;
    
    private ArrayList<CommandNode> internalJobs;
    private ArrayList<CommandNode> fshJobs;
    
    /**
     * Keys are split at the first ':' to recover the dataset name, so each key must contain one.
     */
    private HashMap<String,List<String>> datasetToRemoteSid;
    
    private ArrayList<CommandOrderInfo> orderInfo;
    private ArrayList<String> columnOrder;
    
    /**
     * Both flags are set only by runValidationVisitor and keep the default false under
     * FEDERATED_ONLY.
     */
    private boolean shouldShortCircuit;
    
    private boolean startPaused;
    
    private DFSExecutionState currentDFSExecutionState;
    /**
     * Set only by the three-argument constructor; while null, no remote-sid column map is built.
     */
    private HashMap<Integer, FederatedDataSetInfo> datasetInfoMap;
    
    public DFSPhaseFacilitator(JSONObject astJsonObj) {
    	// The cast requires the parsed root to be a command node.
    	searchQuery = (CommandNode) new JsonParser(false, false).parse(astJsonObj);
    	init();
    }
	
	public DFSPhaseFacilitator(CommandNode query)
	{
		searchQuery = query;
		init();
	}
	
	public DFSPhaseFacilitator(JSONObject astJsonObj, HashMap<Integer, FederatedDataSetInfo> datasetInfoMap) {
		// The delegated constructor runs init first, so this assignment is not reset by it.
		this(astJsonObj);
		this.datasetInfoMap = datasetInfoMap;
	}
	
	private void init() {
        formatter = new SplFormatter();
        splunkSHJob = null;
        dfsJob = null;
        fshJobs = null;
        internalJobs = null;
        datasetToRemoteSid = null;
        // Start as empty lists so their getters return empty, not null, before generatePhases.
        orderInfo = new ArrayList<CommandOrderInfo>();
        columnOrder = new ArrayList<String>();
        // runValidationVisitor throws if extraction leaves the state at UNKNOWN.
        currentDFSExecutionState = DFSExecutionState.UNKNOWN;
	}
	
	public DFSExecutionState getCurrentDFSExecutionState()
	{
		return currentDFSExecutionState;
	}
	
	public ArrayList<CommandOrderInfo> getOrderForSearchPhases()
	{
		return orderInfo;
	}
	
	public ArrayList<String> getColumnOrder() {
		return columnOrder;
	}
	
	public String[] getRemoteSearchJobs()
	{
		// Under FEDERATED_ONLY there are no internal jobs, so null is returned instead of an
		// array.
		if(currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY) {
			assert internalJobs == null;
			return null;
		}
		
		assert !internalJobs.isEmpty();
		String[] remoteSearches = new String[internalJobs.size()];
		int index = 0;
		for(CommandNode cn : internalJobs)
		{
			remoteSearches[index] = cn.accept(formatter);
			// Formats the node a second time just for the log line.
			logger.debug(String.format("command node: %s, remote search: %s", cn.getCommandName(), cn.accept(formatter)));
			index++;
		}
		return remoteSearches;
	}
	
	public String[] getFederatedJobs(){
		// Under LOCAL_ONLY no federated jobs were extracted, so null is returned.
		if(currentDFSExecutionState == DFSExecutionState.LOCAL_ONLY){
			assert fshJobs == null;
			return null;
		}
		
		String[] fshSearches = new String[fshJobs.size()]; 
		int index = 0;
		for(CommandNode cn : fshJobs){
			fshSearches[index] = cn.accept(formatter);
			index++;
		}
		
		return fshSearches;
	}
	
	public String[] getAllFederatedDataSets(){
		
		if(currentDFSExecutionState == DFSExecutionState.LOCAL_ONLY){
			assert fshJobs == null;
			return null;
		}
		
		ArrayList<String> fshDataSets = new ArrayList<String>();
		for(CommandNode cn : fshJobs){
			// Every federated job must be a FromCommand; the first that is not stops the call with
			// an exception.
			if(!(cn instanceof FromCommand))
			{
				throw new IllegalStateException("Phase Generation Failed, FSH searches missing from command, found "+cn.getCommandName());
			}
			FromCommand fm = (FromCommand) cn;
			// Builds a "kind:name" label, the same form the datasetToRemoteSid keys are split on.
			fshDataSets.add(fm.getDataset().getKind()+":"+fm.getDataset().getName());
		}
		
		String[] fshDataSetArray = new String[fshDataSets.size()];
		// toArray fills the pre-sized array and returns it.
		fshDataSetArray = fshDataSets.toArray(fshDataSetArray);
		return fshDataSetArray;
	}
	
	public HashMap<String,List<String>> getDataSetToRemoteSid(){
		return datasetToRemoteSid;
	}
	
	public int getNumberOfFederatedSearch(){
		if(currentDFSExecutionState == DFSExecutionState.LOCAL_ONLY){
			assert fshJobs == null;
			return 0;
		}
		
		return fshJobs.size();
	}
	
	public int getNumberOfRemoteSearches()
	{
		if(currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY) {
			assert internalJobs == null;
			return 0;
		}
		
		return internalJobs.size();
	}
	
	public String getSHSearchPhase(){
		// Throws if no search head phase was extracted; isSHSearchPhasePresent tells whether one
		// exists.
		return splunkSHJob.accept(formatter);
	}
	
	public boolean	isSHSearchPhasePresent() {
		return splunkSHJob != null;
	}

	/**
	 * This is the DFS phase which should run on distributed nodes.
	 * @return
	 */
	public CommandNode getDFSPhase()
	{
	    assert (dfsJob != null);
		return dfsJob;
	}
	
	/**
	 * When this method returns true then the extractedSearches are not in right parameters to just be executed.
	 * Rearrangement of searches is needed to make it work.
	 *
	 * @return
	 */
	public boolean isSearchStartPaused() 
	{
		return startPaused;
	}
	
	/**
	 * When a DFS search is looking for some running remote tasks instead for creating new one , such tasks can be marked
	 * as short circuited
	 * @return
	 * @see PartitionExtractionVisitor
	 */
	public boolean isShortCircuit() {
		return shouldShortCircuit;
	}
	
	/**
	 * Builds all the query phases by going through various visitors. 
	 * @param dfsSidGenerator
	 */
	public void generatePhases(DFSSidGenerator dfsSidGenerator) {
        // Introduce the tags for various phases
        // 1st pass of Visitor to discover the phases.
        // 1) extract fsh commands: 2) extract splunk commands
        // Check the column alignment of search 

        JobPartitionerVisitor partitionerVisitor = new JobPartitionerVisitor();

        // The partitioner returns a tree with jobpartition marker nodes between phases.
        CommandNode partitionedQuery = (CommandNode) searchQuery.accept(partitionerVisitor);

        logger.debug("After Job Partitioning=" + partitionedQuery.accept(formatter));

        // Status of the outermost marker, or UNDEFINED_STATE when the tree has none.
        JobStatus lastStatus = getLastPartitionStatus(partitionedQuery);

        // Closes the last open phase: GENERATING or FSH gets a DFS marker; DFS asks for a search
        // head marker, which appendJobPartition rejects with a DFSException; SPLUNK_SH is left as
        // is; any other status throws.
        switch (lastStatus) {
            case GENERATING_STATE:
                partitionedQuery = appendJobPartition(partitionedQuery, JobStatus.DFS_STATE);
                break;
            case DFS_STATE:
                partitionedQuery = appendJobPartition(partitionedQuery, JobStatus.SPLUNK_SH_STATE);
                break;
            case FSH_STATE:
                partitionedQuery = appendJobPartition(partitionedQuery, JobStatus.DFS_STATE);
                break;
            case SPLUNK_SH_STATE:
                break;
            default:
                throw new IllegalStateException("Job Partitioner for the search query is in Illegal state:" + JobStatus.UNDEFINED_STATE.toString());
        }

        logger.debug("Query being sent for partitionVisitor==> " + partitionedQuery.accept(formatter));
        // Order matters: extraction fills the fields every later step reads; column and order
        // visitors read dfsJob before the sort validator replaces it; required fields rewrite
        // internalJobs before validation reads its first entry.
        runExtractionPartitionVisitor(partitionedQuery, dfsSidGenerator);
		runColumnVisitor();
        runOrderInfoVisitor();
        runReqFieldOrderVisitor();
        runValidationVisitor();
        runSortFieldsValidationVisitor();
        runFunctionValidationVisitor();

        updateRedistributeOperator(partitionedQuery);
        logger.info("Phase generation completed at this point");
    }
	
    private void runFunctionValidationVisitor() {
        // The visitor's return value is ignored; the DFS job itself is not replaced.
        CommandNode dfsSearchToRun = dfsJob;
        FunctionValidationVisitor functionValidationVisitor = new FunctionValidationVisitor();
        dfsSearchToRun.accept(functionValidationVisitor);
    }
	
	private void runColumnVisitor(){
		
		CommandNode dfsSearchToRun = dfsJob;
		HashMap<String,ArrayList<String>> fshRemoteSidToColumnOrderMap = getFshRemoteSidToColumnOrderMap();
		
		ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor(fshRemoteSidToColumnOrderMap);
		dfsSearchToRun.accept(columnOrderVisitor);
		// Replaces the column order with the visitor's result for the DFS job.
		columnOrder = columnOrderVisitor.getColumnOrder();
	}

	/**
	 * Returns null when there is no dataset info or no federated part, and otherwise maps each
	 * remote sid to the column order of its dataset.
	 */
	private HashMap<String, ArrayList<String>> getFshRemoteSidToColumnOrderMap() {
		// datasetToRemoteSid stays null for LOCAL_ONLY, even when datasetInfoMap was given.
		if(datasetInfoMap == null || datasetToRemoteSid == null)
			return null;
		
		HashMap<String,ArrayList<String>> fshRemoteSidToColumnOrderMap = new HashMap<String,ArrayList<String>>();
		// Runs only when datasetInfoMap was given and the search has federated parts; each remote
		// sid is mapped once, from the first dataset whose name matches the part after the first
		// ':' of the "kind:name" key.
		for(Map.Entry<String,List<String>>entry : datasetToRemoteSid.entrySet()){
		
			List<String> remoteSids = entry.getValue();
			for(String remoteSid : remoteSids){
				
				if(!fshRemoteSidToColumnOrderMap.containsKey(remoteSid)){
					// Limit 2 keeps names that contain ':' whole, for example "kind:a:b" gives
					// "kind" and "a:b".
					String[] kindAndName = entry.getKey().split(":",2);
					String dataSetName = kindAndName[1];
					for(FederatedDataSetInfo dataSetInfo : datasetInfoMap.values()){
						
						if(dataSetInfo.getDatasetName().equals(dataSetName)){
								// Looks the entry up again by its own id; if that id is not a key,
								// the sid stays unmapped.
								FederatedDataSetInfo fshInfo = datasetInfoMap.get(dataSetInfo.getId());
								if(fshInfo != null){
									fshRemoteSidToColumnOrderMap.put(remoteSid,fshInfo.getColumnOrder());
								}
								// Stops at the first name match whether or not a column order was
								// stored.
								break;
							}
						}
					}
				}
			}
		return fshRemoteSidToColumnOrderMap;
	}

	private void runOrderInfoVisitor()
	{
		CommandNode dfsSearchToRun = dfsJob;
		OrderInfoVisitor orderInfoVisitor = new OrderInfoVisitor();
		dfsSearchToRun.accept(orderInfoVisitor);
		
		// Ordering info is taken from the DFS job before the sort validator rewrites it.
		orderInfo = orderInfoVisitor.getPipelineOrderInfo();
	}
	
	private void runSortFieldsValidationVisitor()
	{
		CommandNode dfsSearchToRun = dfsJob;
		SortFieldsValidationVisitor sortFieldsValidationVisitor = new SortFieldsValidationVisitor();
		// The validator may return a rewritten tree, which becomes the DFS job.
		dfsJob = (CommandNode) dfsSearchToRun.accept(sortFieldsValidationVisitor);
	}
	
	private void runReqFieldOrderVisitor()
	{
        // Under FEDERATED_ONLY internalJobs is null, so there is nothing to augment.
        if (currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY)
        {
            return;
        }

        ArrayList<LinkedHashSet<String>> dfsJobReqFieldsList = new ArrayList<LinkedHashSet<String>>(internalJobs.size());

        // Collects the required fields of each rdin job, one set per job, in list order.
        for (CommandNode rdinSearch : rdinJobs)
        {
            logger.debug("rdinSearch : " + rdinSearch.toString());

            LinkedHashSet<String> toAddReqFields = new LinkedHashSet<String>();
            RequiredFieldsOrderVisitor reqFieldsOrderVisitor = new RequiredFieldsOrderVisitor();
            rdinSearch.accept(reqFieldsOrderVisitor);
            toAddReqFields = reqFieldsOrderVisitor.getRequiredFields();

            // Only stream and events command node may fetch some of these fields. For rest of them we should not add req fields.
            if (rdinSearch.getPipeline().ordinal() <= CommandType.SP_EVENTS.ordinal())
            {
            	// Appends a fixed field list, including "*", after the visitor's fields; the
            	// LinkedHashSet drops repeats and keeps first positions.
            	toAddReqFields.addAll(new ArrayList<String>(Arrays.asList("source", "sourcetype", "host", "index", "_bkt", "_cd", "_si", "splunk_server", "_linecount", "*")));
            }
        	logger.debug("Req fields=" + Arrays.toString(toAddReqFields.toArray()));
        	dfsJobReqFieldsList.add(toAddReqFields);
        }

		ArrayList<CommandNode> updatedJobs = new ArrayList<CommandNode>(internalJobs.size());
		for(CommandNode remoteSearch : internalJobs)
		{
		    logger.debug("Remote Search= "+ remoteSearch.toString());
		    RequiredFieldsOrderVisitor reqFieldsOrderVisitor = new RequiredFieldsOrderVisitor(false);
		    remoteSearch.accept(reqFieldsOrderVisitor);
		    LinkedHashSet<String> toAddReqFields = new LinkedHashSet<String>();
		    // Remote fields come first and rdin fields follow, with repeats dropped; remote [a, b]
		    // and rdin [b, c] give [a, b, c].
		    toAddReqFields.addAll(reqFieldsOrderVisitor.getRequiredFields());
            // Pairs remote search N with rdin job N by position, using updatedJobs.size() as the
            // running index, so rdinJobs must hold at least as many entries as internalJobs and in
            // the same order.
            toAddReqFields.addAll(dfsJobReqFieldsList.get(updatedJobs.size()));
		    logger.debug("Req fields=" + Arrays.toString(toAddReqFields.toArray()));
		    updatedJobs.add(updateRemoteSearchWithRequiredFields(remoteSearch, toAddReqFields));
			logger.debug("Added " + updatedJobs.get(updatedJobs.size() - 1));
		}
		// The old list is cleared, then replaced by the rebuilt jobs.
		internalJobs.clear();
		internalJobs = updatedJobs;
	}

    /**
     * Builds a fields command from the set, in set order. If the remote job's source has its own
     * sources and its command type ranks at or after SP_STREAM, the fields command goes beneath
     * that source: remote→S→G becomes remote→S→fields→G. Otherwise it sits directly on top of the
     * source: remote→src becomes remote→fields→src.
     */
    private CommandNode updateRemoteSearchWithRequiredFields(CommandNode remoteSearch, LinkedHashSet<String> toAddReqFields)
    {
    	FieldNode[] reqFields = new FieldNode[toAddReqFields.size()];
    	int i = 0;
    	for(String field : toAddReqFields) 
    	{
    		reqFields[i] = new FieldNode(field);
    		i++;
    	}
    	
    	CommandNode remoteSource = remoteSearch.getSource();
    	if(remoteSource.getSources().length > 0 && (remoteSource.getCommandType().ordinal() >= CommandType.SP_STREAM.ordinal()))
    	{
    		FieldsCommand fieldsCommand = new FieldsCommand(remoteSource.getSource(), reqFields, false, true);
        	CommandNode fieldParent = remoteSource.setSource(DFSVisitorUtil.rebuild(fieldsCommand));
        	return remoteSearch.setSource(DFSVisitorUtil.rebuild(fieldParent));
    	}
    	else
    	{
    		FieldsCommand fieldsCommand = new FieldsCommand(remoteSource, reqFields, false, true);
        	return remoteSearch.setSource(DFSVisitorUtil.rebuild(fieldsCommand));
    	}
    }
	
	private void updateRedistributeOperator(CommandNode partitionedQuery) {

    }

	private void runExtractionPartitionVisitor(CommandNode partitionedQuery,
			DFSSidGenerator dfsSidGenerator) {
		// Each call builds a new extraction visitor from the given sid generator.
		PartitionExtractionVisitor partitioner = new PartitionExtractionVisitor(dfsSidGenerator);
        partitionedQuery.accept(partitioner);

        // Extraction of splunk SH and Splunk JOB

        this.currentDFSExecutionState = partitioner.getCurrentDFSExecutionState();

        if (currentDFSExecutionState != DFSExecutionState.FEDERATED_ONLY)
        {
            // Internal jobs stay null under FEDERATED_ONLY, which the count and search getters
            // depend on.
            internalJobs = partitioner.getSplunkRemoteJobs();
        }

        rdinJobs = partitioner.getRdinJobs();
        dfsJob = partitioner.getDFSJob();
        // A DFS job that is a bare rdin with no sources is wrapped in a NoOpCommand.
        if (dfsJob.getCommandName().equalsIgnoreCase("rdin") && dfsJob.getSources().length == 0)
        {
            dfsJob = new NoOpCommand(dfsJob);
        }
		splunkSHJob = partitioner.getSplunkSHJob();
		
		// Federated jobs and the dataset-to-sid map are taken only when federated parts exist.
		if(currentDFSExecutionState != DFSExecutionState.LOCAL_ONLY)
		{
			fshJobs = partitioner.getFSHJobs();
			datasetToRemoteSid = partitioner.getDataSetToRemoteSid();
		}
		
	}
	
	private void runValidationVisitor() {
		ValidationVisitor vv  = new ValidationVisitor(true); //by default needs search job
		
		// Rejects extraction that could not decide between local and federated execution.
		if(currentDFSExecutionState == DFSExecutionState.UNKNOWN)
		{
			throw new IllegalStateException("DFS Execution state unknown , query building failed.");
		}
		if(currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY)
		{
			return;
		}

			assert internalJobs.size() > 0;
			// Only the first internal job is validated, and its flags stand for the whole search.
			internalJobs.get(0).accept(vv);
			shouldShortCircuit = vv.getShouldShortCircuit();
			startPaused = vv.isStartPaused();
	}
	
	private CommandNode appendJobPartition(CommandNode partitionedQuery, JobStatus toState) {
        logger.debug("Desired State=" + toState.toString());

        // A search head marker cannot be added; this is where such searches end with an error.
        if (JobStatus.SPLUNK_SH_STATE == toState) {
            throw new DFSException(logger, "This search cannot run because it contains unsupported command.");
        }
        // Wraps the whole query, so the new marker becomes the root and its name is the status
        // string.
        JobPartitionerCommand partitionerCommand = new JobPartitionerCommand(partitionedQuery, toState.toString());
        logger.debug("After append=" + partitionerCommand.accept(formatter));
        return partitionerCommand;
    }
	
	/**
	 * Walks down first sources only, returning the status of the first jobpartition node met, root
	 * included. valueOf throws if the stored name is not a JobStatus constant.
	 */
	private JobStatus getLastPartitionStatus(CommandNode partitionedQuery) {
        CommandNode itrNode = partitionedQuery;
        JobStatus jobStatus = JobStatus.UNDEFINED_STATE;

        if (itrNode.getCommandName().equalsIgnoreCase("jobpartition")) {
        	return JobStatus.valueOf(((JobPartitionerCommand) itrNode).getJobPartitionName());
        }

        while (itrNode != null) {
            CommandNode[] sourceNodes = itrNode.getSources();

            //Only take the first source, for join and append jobStatus will stop search on first
            //source only.   
            if (sourceNodes.length >= 1) {
                itrNode = sourceNodes[0];
                if (itrNode.getCommandName().equalsIgnoreCase("jobpartition")) {
                	return JobStatus.valueOf(((JobPartitionerCommand) itrNode).getJobPartitionName());
                }
            } else {
                itrNode = null;
            }
        }
        return jobStatus;
    }
    
    /**
     * This is needed for updating the RdOut command with proper URI so that sender can know exactly where to send
     * the reponse back.
     * @param remoteSearchHPList
     */
    public void updateRDoutWithListeners(List<HostPort> remoteSearchHPList)
    {
        ArrayList<CommandNode> updatedJobs = new ArrayList<CommandNode>();
        // update all the RdOutCommands with HostPort list
        for (int i=0; i<internalJobs.size();i++)
        {
            CommandNode itr = internalJobs.get(i);

            RdOutCommand currentRdout = null;

            if (!(itr instanceof RdOutCommand))
            {
            	throw new IllegalStateException("Remote search should start a rdout processor, actual state:"+itr.accept(new SplFormatter()));
            }

            currentRdout = (RdOutCommand) itr;
            logger.debug("Updating search=" + itr.accept(new SplFormatter()));
            //append the host-port information to rdout. Object is cast to RdOutCommand
            HostPort[] hp = new HostPort[remoteSearchHPList.size()];
            remoteSearchHPList.toArray(hp);
            CommandNode updatedRdout = currentRdout.setSource(currentRdout.getSource(), hp);
            updatedJobs.add(updatedRdout);
        }

        internalJobs.clear();
        internalJobs = updatedJobs;
    }
    
    /**
     * 
     * @param idx Index of the command node in internal Jobs
     * @return The rdOutCommand only if updateRdoutWithListeners was invoked before calling this method
     */
    
    public CommandNode getRdOutCommand(int idx)
    {
    	// Plain index into internalJobs; an index out of range throws.
    	return internalJobs.get(idx);
    }
    
    /**
     * Builds the federated response. Only dfsSearch comes from this object's state; remoteSID,
     * columnOrder and remoteSearches are empty arrays, ordering is a single descending _time
     * entry, and the metainfo flags are constants.
     */
    public JSONObject getResponseForFSH()
    {
    	JSONObject obj = new JSONObject();
    	
    	JSONObject dfsObject = new JSONObject();
    	
    	dfsObject.put("dfsSearch", getDFSPhase().accept(new SplFormatter()));
    	
    	JSONArray sidList = new JSONArray();
    	dfsObject.put("remoteSID", sidList);
    	
    	// A local array that hides the field of the same name; the field's values are not copied
    	// into it.
    	JSONArray columnOrder = new JSONArray();
    	dfsObject.put("columnOrder", columnOrder);
    	
    	
    	JSONArray remoteSearchList = new JSONArray();
    	dfsObject.put("remoteSearches", remoteSearchList);
    	
    	JSONArray orderArray = new JSONArray();
    	JSONObject sortEntry = new JSONObject();
    	sortEntry.put("field", "_time");
    	// The flag is stored as the string "false", not as a boolean.
    	sortEntry.put("ASC","false");
    	orderArray.put(sortEntry);
    	dfsObject.put("orderInfoList", orderArray);
    	
    	JSONObject meta = new JSONObject();
    	meta.put("isStartPaused",false);
    	meta.put("allowRemoteTimeLine",false);
    	meta.put("shouldShortCircuit",false);
    	meta.put("isPrevPhaseOrdered",true);
    	
    	dfsObject.put("metainfo", meta);
    	
    	obj.put("dfsInfo", dfsObject);
    	return obj;
    }
}
