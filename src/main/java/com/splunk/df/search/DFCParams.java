/*
 * Holds the fixed settings of one DFC instance (identifiers, ports, core, executor and memory
 * sizes, search limits, Splunk version and configuration) and turns them into JSON text and back.
 * toJson produces the text through toString, and fromJson parses the same key names back into a
 * new instance through the constructor. Every field is final and set once, so an instance does not
 * change after construction.
 */
package com.splunk.df.search;

import org.json.JSONObject;

public class DFCParams {
    private final String dfcTitle;
    private final String dfcId;
    private final int dfcPort;
    private final int dfcReceiverPort;
    private final int dfcReceiverPortCount;
    private final int dfmMasterPort;
    private final String sid;
    private final int dfcNumCores;
    private final int dfcNumExecutors;
    private final int dfcExecutorMemMbs ;
    private final int dfcDriverMemMbs;
    private final int dfcCoresPerExecutor;
    private final int dfcNumConcurrentSearches;
    /**
     * Read with getLong in fromJson, so values beyond the int range survive the round trip.
     */
    private final long maxReducePartitionSize;
    /**
     * Holds the text of a JSON object; toString inserts it unquoted, so the output parses only if
     * this text is valid JSON, and fromJson requires an object under this key.
     */
    private final String splunkConf;
    private final String splunkVersion;
    /**
     * May be null or blank; hasExtraKryoClasses then leaves it out of toString.
     */
    private final String extraKryoClasses;
	
    /**
     * Arguments are positional and their order differs from the field order:
     * maxReducePartitionSize comes fourth, right after dfcPort, and splunkConf comes last;
     * fromJson passes them in this same order.
     */
    public DFCParams(String dfcTitle, String dfcId, int dfcPort,
					 long maxReducePartitionSize, int dfcReceiverPort, int dfcReceiverPortCount,
					 int dfmMasterPort, String sid, int dfcNumCores, int dfcNumExecutors,
					 int dfcExecutorMemMbs, int dfcDriverMemMbs, int dfcCoresPerExecutor,
					 int dfcNumConcurrentSearches, String splunkVersion, String extraKryoClasses,
					 String splunkConf) {
		this.dfcTitle = dfcTitle;
		this.dfcId = dfcId;
		this.dfcPort = dfcPort;
        this.maxReducePartitionSize = maxReducePartitionSize;
        this.dfcReceiverPort = dfcReceiverPort;
        this.dfcReceiverPortCount = dfcReceiverPortCount;
        this.dfmMasterPort = dfmMasterPort;
        this.sid = sid;
        this.dfcNumCores = dfcNumCores;
        this.dfcNumExecutors = dfcNumExecutors;
        this.dfcExecutorMemMbs = dfcExecutorMemMbs;
        this.dfcDriverMemMbs = dfcDriverMemMbs;
        this.dfcCoresPerExecutor = dfcCoresPerExecutor;
        this.dfcNumConcurrentSearches = dfcNumConcurrentSearches;
        this.splunkConf = splunkConf;
        this.splunkVersion = splunkVersion;
        this.extraKryoClasses = extraKryoClasses;
    }
    
    public String getExtraKryoClasses() {
        return extraKryoClasses;
    }

    public String getDfcTitle() {
		return dfcTitle;
	}
	
	public String getDfcId() {
		return dfcId;
	}

	public int getDfcPort() {
		return dfcPort;
	}

    public long getMaxReducePartitionSize() {
        return maxReducePartitionSize;
    }

	public int getDfcReceiverPort() {
		return dfcReceiverPort;
	}
	
	public int getDfcReceiverPortCount() {
	    return dfcReceiverPortCount;
	}

	public int getDfmMasterPort() {
		return dfmMasterPort;
	}

	public String getSid() {
		return sid;
	}

	public int getDfcNumCores() {
		return dfcNumCores;
	}

	public int getDfcNumExecutors() {
		return dfcNumExecutors;
	}

	public int getDfcExecutorMemMbs() {
		return dfcExecutorMemMbs;
	}

	public int getDfcDriverMemMbs() {
		return dfcDriverMemMbs;
	}

    public int getDfcNumConcurrentSearches() {
        return dfcNumConcurrentSearches;
    }

    public String getSplunkConf() {
        return splunkConf;
    }

    public String getSplunkVersion() {
        return splunkVersion;
    }

    public String toString() {
        // The extra-classes placeholder is %s in both branches of the conditional, so the argument
        // list keeps the same length: with classes set it prints a quoted extraKryoClasses entry,
        // and without them the empty string fills a bare %s.
        return String.format("{ " +
                        "dfcTitle:\"%s\", " +
                        "dfcId:\"%s\", " +
                        "dfcPort:%d, " +
                        "maxReducePartitionSize: %d , " +
                        "dfcReceiverPort:%d, " +
                        "dfcReceiverPortCount:%d, " +
                        "dfmMasterPort:%d, "  +
                        "sid:\"%s\", " +
                        "dfcNumCores:%d, " +
                        "dfcNumExecutors:%d, " +
                        "dfcExecutorMemMbs:%d, " +
                        "dfcDriverMemMbs: %d, " +
                        "dfcCoresPerExecutor: %d, " +
                        "dfcNumConcurrentSearches: %d " +
                        ", splunkVersion:%s"+(hasExtraKryoClasses()?", extraKryoClasses:%s":"%s")+", splunkConf: %s }",
				dfcTitle, dfcId, dfcPort, maxReducePartitionSize, dfcReceiverPort, dfcReceiverPortCount,
				dfmMasterPort, sid, dfcNumCores, dfcNumExecutors, dfcExecutorMemMbs,
				dfcDriverMemMbs, dfcCoresPerExecutor, dfcNumConcurrentSearches, splunkVersion,
                (hasExtraKryoClasses()?"\""+extraKryoClasses+"\"":""),
                splunkConf);
    }

	/**
	 * Returns the toString text, which fromJson reads back using the same key names.
	 */
	public String toJson() {
		return toString();
	}
	
	/**
	 * Every key except extraKryoClasses is required: the org.json getters throw JSONException when
	 * a key is missing or has the wrong type, for instance when splunkConf is not an object.
	 */
	public static DFCParams fromJson(String json) {
		JSONObject jsonObj = new JSONObject(json);
		String dfcTitle = jsonObj.getString("dfcTitle");
		String dfcId = jsonObj.getString("dfcId");
		int dfcPort = jsonObj.getInt("dfcPort");
		long maxReducePartitionSize = jsonObj.getLong("maxReducePartitionSize");
		int dfcReceiverPort = jsonObj.getInt("dfcReceiverPort");
		int dfcReceiverPortCount = jsonObj.getInt("dfcReceiverPortCount");
		int dfmMasterPort = jsonObj.getInt("dfmMasterPort");
		String sid = jsonObj.getString("sid"); 
		int dfcNumCores = jsonObj.getInt("dfcNumCores");
		int dfcNumExecutors = jsonObj.getInt("dfcNumExecutors");
		int dfcExecutorMemMbs = jsonObj.getInt("dfcExecutorMemMbs");
		int dfcDriverMemMbs = jsonObj.getInt("dfcDriverMemMbs");
        int dfcCoresPerExecutor = jsonObj.getInt("dfcCoresPerExecutor");
        int dfcNumConcurrentSearches = jsonObj.getInt("dfcNumConcurrentSearches");
        String splunkVersion = jsonObj.getString("splunkVersion");
        // A missing key gives null, which hasExtraKryoClasses treats the same as a blank string.
        String extraKryoClasses = jsonObj.has("extraKryoClasses")? jsonObj.getString("extraKryoClasses"): null;
        // The nested object is stored back as text, matching the String field and its raw
        // insertion in toString.
        String splunkConf = jsonObj.getJSONObject("splunkConf").toString();

		return new DFCParams(dfcTitle, 
							 dfcId, dfcPort, maxReducePartitionSize, dfcReceiverPort, dfcReceiverPortCount,
				             dfmMasterPort, sid, dfcNumCores, dfcNumExecutors, dfcExecutorMemMbs,
				              dfcDriverMemMbs, dfcCoresPerExecutor, dfcNumConcurrentSearches,
                splunkVersion, extraKryoClasses, splunkConf);
	}

    private boolean hasExtraKryoClasses() {
        // True only for a non-null value with at least one non-whitespace character, so a value of
        // only spaces counts as absent.
        return extraKryoClasses!=null && !"".equals(extraKryoClasses.trim());
    }

}
