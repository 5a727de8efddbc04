/*
 * Keeps a registry of coordinator records, each holding a port and a coordinator state, keyed by
 * coordinator id. Only the BATCH execution type is stored: lookups for any other type throw, while
 * adds and removes for other types do nothing. Every read or write of the map happens inside a
 * block synchronized on one lock object, so callers on different threads see a consistent map. A
 * caller can drain the whole registry at once into its own id-to-port map.
 */
package com.splunk.df.search;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class DFSResourceManager implements DFSSearchConstants {
	static final Logger logger = Logger.getLogger(DFSResourceManager.class);
    private HashMap<String, DFSResourceInfo> batchInfoMap;
    // synchronize object
    private Object stateLock = null;

    /**
     * Per-coordinator record; of the constructor arguments only the port is kept, and a new record
     * starts in UNKNOWN state.
     */
    public static class DFSResourceInfo {
        private int dfcPort;
        private DFSSearchCoordinatorState coordinatorStateFromHandle; 
        private DFSSearchCoordinatorState coordinatorState;


        public int getDfcPort() {
            return dfcPort;
        }

        public DFSResourceInfo(String sid, DFExecutionType executionType, int dfcExecutionPort) {
            dfcPort = dfcExecutionPort;
            coordinatorState = DFSSearchCoordinatorState.UNKNOWN;
        }

        /**
         * True only in PENDING_SHUTDOWN; any other state, UNKNOWN included, gives false.
         */
        public boolean isCoordinatorReadyToBeShutdown() {
        	return coordinatorState == DFSSearchCoordinatorState.PENDING_SHUTDOWN;
        }

        public void setCoordinatorState(DFSSearchCoordinatorState state) {
        	coordinatorState = state;
        }
        
        public void setCoordinatorPort(int dfcPort) {
            this.dfcPort = dfcPort;
        }

        public void setLauncher(DFCLauncherEmbedded dfcLauncherEmbedded) {
        }

        public DFSSearchCoordinatorState getState() {
        	return coordinatorState;
        }


    }

    public DFSResourceManager() {
    	batchInfoMap = new HashMap<String, DFSResourceInfo>();
        stateLock = new Object();
    }


	public DFSResourceInfo getResourceInfo(String dfcId, DFExecutionType executionType) {
	    if (executionType.equals(DFExecutionType.BATCH)) {
	        synchronized (stateLock) {
	            // Gives null when no record is registered under the id.
	            return batchInfoMap.get(dfcId);
	        }
	    } else {
	        // A null executionType fails earlier, with a NullPointerException on the equals call.
	        throw new RuntimeException(String.format("execution mode: %s not supported", executionType.toString()));
	    }
	}
	
	//this returns all the coordinators and remove them from the internal state
	public void ShutAndGetAllCoordinatorInfo(HashMap<String, Integer> allCoordinator) {

	    synchronized (stateLock) {
	        Iterator<Map.Entry<String, DFSResourceInfo>> iter = batchInfoMap.entrySet().iterator();
	        while (iter.hasNext()) {
	            Map.Entry<String, DFSResourceInfo> entry = iter.next();
	            DFSResourceInfo info = entry.getValue();
	            // A key already in the caller's map is overwritten with this port.
	            allCoordinator.put(entry.getKey(), info.dfcPort);
	            // Removing through the iterator keeps the loop valid; removing through the map
	            // inside this loop would break iteration.
	            iter.remove();
	        }
	    }
	}

    /**
     * Non-BATCH types are ignored without logging. Every access to the map takes stateLock, as
     * the drain does.
     */
    public void removeResourceInfo(String dfcId,  DFExecutionType executionType) {
        if (executionType.equals(DFExecutionType.BATCH)) {
            synchronized (stateLock) {
                batchInfoMap.remove(dfcId);
            }
            // Logged outside the lock, and also when no record existed for the id.
            logger.info(String.format("removed dfc registration since it has shutdown: dfc id: %s", dfcId));
        }
    }
    
    public void addDri(String dfcId, DFExecutionType executionType, DFSResourceInfo dri) {
		if (executionType.equals(DFExecutionType.BATCH)) {
		    synchronized (stateLock) {
		        // A second add with the same id replaces the earlier record.
		        batchInfoMap.put(dfcId, dri);
		    }
		}
	}

	public int numDfcs() {

	    synchronized (stateLock) {
	        return batchInfoMap.size();
	    }

	}
}
