/*
 * Carries connection details for one deployment (address, port, name and service-account
 * credentials), all fixed at construction. It also carries a release version that starts as
 * SplunkReleaseVersion.INVALID and can be replaced later through setDeploymentVersion.
 */
package com.splunk.df.search;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class FederatedDeploymentInfo implements Serializable {
  static final Logger logger = Logger.getLogger(FederatedDeploymentInfo.class);

  private final String ip;
  private final Integer port;
  private final String deploymentName;
  private final String serviceAccount;
  private final String password;
  /**
   * This is the only field that is not final; it keeps the INVALID value from the constructor
   * until setDeploymentVersion is called.
   */
  private SplunkReleaseVersion deploymentVersion;
  public String getIP() {
    return ip;
  }

  public Integer getPort() {
    return port;
  }

  public String getDeploymentName() {
    return deploymentName;
  }

  public String getServiceAccount() {
    return serviceAccount;
  }

  public String getPassword() {
    return password;
  }

  public void setDeploymentVersion(SplunkReleaseVersion version) {
    deploymentVersion = version;
  }

  public SplunkReleaseVersion getDeploymentVersion() {
    return deploymentVersion;
  }

  public FederatedDeploymentInfo(String ip, Integer port, String deploymentName, String serviceAccount, String password) {
    this.ip = ip;
    this.port = port;
    this.deploymentName = deploymentName;
    this.serviceAccount = serviceAccount;
    this.password = password;
    deploymentVersion = SplunkReleaseVersion.INVALID;
  }
}
