/*
 * Holds one dataset's identity (name, search, deployment name and id), fixed at construction,
 * together with results that callers fill in later through setters: expanded search forms, the
 * search used for estimation, an estimated event count, a field count, a column order and an error
 * message. The constructor seeds the count and field number with zero and the error with an empty
 * string, and hasError reports a failure for any other error text.
 */
package com.splunk.df.search;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Maintains the dataset information for Federated Dataset.
 */

public class FederatedDataSetInfo implements Serializable {
  static final Logger logger = Logger.getLogger(FederatedDataSetInfo.class);  
  
  private final String datasetName;
  private final String deploymentName; // deploymentName of Cloud/TH.
  private final String search;
  private final Integer id;
  // These are initialized with default values and set later.
  private Integer numFields;
  private String  expandedSearch;
  private String  searchExpandToAST;
  private String searchForEstimation;
  private String error; 
  private Long   estimatedEventCount;
  
  /**
   * The setter stores the caller's list as-is and the getter returns that same reference, so
   * changes made through either are seen here.
   */
  private ArrayList <String> columnOrder;

  public String getDatasetName() {
    return datasetName;
  }

  public String getDeploymentName() {
    return deploymentName;
  }
  
  public String getSearch() {
    return search;
  }

  public Long getEstimatedEventCount() {
    return estimatedEventCount;
  }

  public void setEstimatedEventCount(Long count) {
    estimatedEventCount=count;
  }
 
  public Integer getNumFields() {
    return numFields;
  }

  public void setNumFields(Integer numFields) {
    this.numFields = numFields;
  }

  public void setSearchExpanedToAST(String search) {
    searchExpandToAST=search;
  } 
  
  public String getSearchExpandToAST() {
    return searchExpandToAST;
  } 

  public String getExpandedSearch() {
    return expandedSearch;
  } 

  public void setExpandedSearch(String expandedSearch) {
    this.expandedSearch = expandedSearch;
  } 
  
  public FederatedDataSetInfo(String datasetName, String search, String deploymentName, Integer id) {
    this.datasetName   = datasetName;
    this.search         = search;
    this.deploymentName = deploymentName;
    estimatedEventCount=0L;
    numFields=0;
    this.id = id; 
    error = "";
  }

  public String getSearchForEstimation(){
    return searchForEstimation;
  }

  public void setSearchForEstimation(String searchForEstimation){
    this.searchForEstimation = searchForEstimation;
  } 

  public Integer getId() {
    return id;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public Boolean hasError() {
    // An empty string, the constructor default, means no error; any other text, even whitespace,
    // makes this return true.
    return !(error.equals(""));
  }
 
  public ArrayList <String> getColumnOrder() {
    return columnOrder;
  }

  public void setColumnOrder(ArrayList<String> columnOrder) {
    this.columnOrder = columnOrder;
  }
}
