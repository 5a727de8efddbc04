package com.splunk.df.search;

import java.io.Serializable;

/**
 * Meta information of a federated search; only its type is referenced (the Kryo class list).
 */
public class SplunkFederatedMetaInfo implements Serializable {
  /**
   * Has no fields, so an instance carries no data.
   */
  private static final long serialVersionUID = 1L;
}
