/*
 * Holds the serializable metrics of one remote search run on a federated deployment and renders
 * them as JSON or as a log line. All values come from the constructor; afterwards, only the
 * dataset name and the deployment name can be changed.
 */
package com.splunk.df.search;

import java.io.Serializable;

import org.json.JSONObject;

public class FSHMetricsInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String remoteSid;
    private String query;
    private int scanCount;
    private int eventCount;
    private int resultCount;
    private float duration;

    private String dataSetName;
    private String deploymentName;
    private String serviceAccount;
    private String serviceAccountProvider;
    private boolean success;

    /**
     * The parameter order is eventCount, resultCount, scanCount, duration, which differs from the
     * field order, so callers must pass the counts by position with care.
     */
    public FSHMetricsInfo(String remoteSid, String dataSetName, String deploymentName, String serviceAccount, String serviceAccountProvider, String query, int eventCount, int resultCount, int scanCount, float duration, boolean success) {
        this.remoteSid = remoteSid;
        this.scanCount = scanCount;
        this.eventCount = eventCount;
        this.resultCount = resultCount;
        this.duration = duration;
        this.dataSetName = dataSetName;
        this.deploymentName = deploymentName;
        this.serviceAccount = serviceAccount;
        this.serviceAccountProvider = serviceAccountProvider;
        this.query = query;
        this.success = success;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public void setDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName;
    }


    public String getQuery() {
        return query;
    }

    public int getScanCount() {
        return scanCount;
    }

    public int getEventCount() {
        return eventCount;
    }

    public float getDuration() {
        return duration;
    }

    public int getResultCount() {
        return resultCount;
    }

    public String getRemoteSid() {
        return remoteSid;
    }
    public String getServiceAccount() {
        return serviceAccount;
    }

    public String getServiceAccountProvider() {
        return serviceAccountProvider;
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    /**
     * The JSON keys differ from the field names, for example query becomes remoteFSHSearch and
     * success becomes executionSuccess. org.json drops a key whose put value is null, so null
     * strings are left out.
     */
    public JSONObject toJson() {
        JSONObject fshMetric = new JSONObject();
        fshMetric.put("remoteSid", this.remoteSid);
        fshMetric.put("datasetName", this.dataSetName);
        fshMetric.put("deploymentName", this.deploymentName);
        fshMetric.put("serviceAccount", this.serviceAccount);
        fshMetric.put("serviceAccountProvider", this.serviceAccountProvider);
        fshMetric.put("remoteFSHSearch", this.query);
        fshMetric.put("remoteEventCount", this.eventCount);
        fshMetric.put("remoteResultCount", this.resultCount);
        fshMetric.put("remoteScanCount", this.scanCount);
        fshMetric.put("remoteDuration", this.duration);
        fshMetric.put("executionSuccess", this.success);
        return fshMetric;
    }
    @Override
    public String toString() {
        // The provider and the service account are joined by a dot, so provider "p" and account
        // "a" render as "p.serviceAccount=a". The success flag does not appear in this text.
        String formatter = "Remote Deployment Info: deploymentName=%s datasetName=%s remoteSearch=%s %s.serviceAccount=%s remoteSid=%s remoteEvent=%d remoteScanCount=%d remoteResultCount=%d duration=%f";
        return String.format(formatter, deploymentName, dataSetName, query, serviceAccountProvider, serviceAccount, remoteSid, eventCount, scanCount, resultCount, duration);
    }
}
